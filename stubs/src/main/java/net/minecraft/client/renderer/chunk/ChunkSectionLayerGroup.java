// Stand-in for Minecraft's ChunkSectionLayerGroup: the groups of section layers, drawn in this order.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup { OPAQUE, TRANSLUCENT }
