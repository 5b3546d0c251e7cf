// Stand-in for Minecraft's Biome: what falls from its sky.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public record Biome(Precipitation precipitation) {
    public enum Precipitation { NONE, RAIN, SNOW }

    /**
     * Ignores position, where Minecraft picks snow or rain by temperature.
     */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) { return precipitation; }
}
