// Stand-in for Minecraft's LevelResource: a place inside a world's folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
