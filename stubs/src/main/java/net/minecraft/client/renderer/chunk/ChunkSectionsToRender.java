// Stand-in for Minecraft's ChunkSectionsToRender: the chunk sections of a frame, drawn a layer
// group at a time (nothing is drawn).
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.textures.GpuSampler;

public class ChunkSectionsToRender {
    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler atlasSampler) {}
}
