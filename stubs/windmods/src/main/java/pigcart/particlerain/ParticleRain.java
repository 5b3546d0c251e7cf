// Stand-in for Particle Rain's mod class: one wind, the same everywhere, that the run sets.
package pigcart.particlerain;

import org.joml.Vector3f;

public final class ParticleRain {
    /** The wind blowing now, in blocks a tick. */
    public static final Vector3f WIND = new Vector3f();

    private ParticleRain() {}

    /** The wind at this place. */
    public static Vector3f getWind(double x, double y, double z) {
        return new Vector3f(WIND);
    }
}
