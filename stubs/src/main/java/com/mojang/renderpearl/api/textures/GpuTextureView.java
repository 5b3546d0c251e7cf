// Stand-in for the renderer's GpuTextureView: a texture as bound for drawing or sampling.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {}
