// Stand-in for Minecraft's BooleanProperty: a yes/no property of a block state.
package net.minecraft.world.level.block.state.properties;

public record BooleanProperty(String name) {}
