// Stand-in for Minecraft's ParticleTypes: the particle the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions() {};

    private ParticleTypes() {}
}
