// Stand-in for Minecraft's DimensionType: whether the sky has a day (the overworld) or a fixed time.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasFixedTime) {}
