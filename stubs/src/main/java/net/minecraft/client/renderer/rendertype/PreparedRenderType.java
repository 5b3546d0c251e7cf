// Stand-in for Minecraft's PreparedRenderType: a render type with its uniforms and textures bound.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

public record PreparedRenderType(RenderPipeline pipeline, GpuBufferSlice dynamicTransforms, List<Texture> textures) {
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {}
}
