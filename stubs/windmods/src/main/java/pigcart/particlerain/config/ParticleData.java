// Stand-in for Particle Rain's settings of one kind of particle: its wind strengths and the blocks
// it is drawn on.
package pigcart.particlerain.config;

public final class ParticleData {
    public Float windStrength;
    public Float stormWindStrength;
    public Whitelist blockList;

    public ParticleData(Float windStrength, Float stormWindStrength, Whitelist blockList) {
        this.windStrength = windStrength;
        this.stormWindStrength = stormWindStrength;
        this.blockList = blockList;
    }
}
