// Stand-in for the renderer's RenderPass: takes the pipeline, uniforms, buffers and draws; nothing
// is drawn.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * Every call discards its arguments, so nothing bound here can be read back.
 */
public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {}
    public void setUniform(String name, GpuBufferSlice value) {}
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {}
    public void setVertexBuffer(int slot, GpuBufferSlice vertices) {}
    public void setIndexBuffer(GpuBuffer indices, VertexFormat.IndexType type) {}
    public void drawIndexed(int indexCount, int instances, int firstIndex, int baseVertex, int firstInstance) {}

    @Override
    public void close() {}
}
