// Stand-in for Minecraft's ChunkSectionLayer: the layers a chunk section's quads are drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer { SOLID, CUTOUT, TRANSLUCENT }
