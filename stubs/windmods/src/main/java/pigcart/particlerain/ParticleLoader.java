// Stand-in for Particle Rain's particle table: the settings of each kind of particle, by id
// ("rain", "dust", "streak"), as the run configures them.
package pigcart.particlerain;

import java.util.HashMap;
import java.util.Map;

import pigcart.particlerain.config.ParticleData;

public final class ParticleLoader {
    public static final Map<String, ParticleData> particles = new HashMap<>();

    private ParticleLoader() {}
}
