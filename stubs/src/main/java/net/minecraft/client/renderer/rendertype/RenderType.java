// Stand-in for Minecraft's RenderType: a pipeline, vertex format and texture to draw with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public record RenderType(RenderPipeline pipeline, VertexFormat format, Identifier texture) {
    /** Binds the texture and the current transform, ready for a pass. */
    public PreparedRenderType prepare() {
        return new PreparedRenderType(pipeline, RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()),
                List.of(new PreparedRenderType.Texture("Sampler0",
                        Minecraft.getInstance().getTextureManager().getTexture(texture).getTextureView(), new GpuSampler(false))));
    }
}
