// Stand-in for Minecraft's IntegratedServer: the world a single player plays, in its folder.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

public class IntegratedServer {
    private final Path world;

    public IntegratedServer(Path world) { this.world = world; }

    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()); }
}
