// Stand-in for Minecraft's RenderTypes: the render type the mod draws its fog with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /**
     * The outline flag is ignored here; in Minecraft it decides whether the type also draws into
     * the outline pass.
     */
    public static RenderType entityTranslucent(Identifier texture, boolean outline) {
        return new RenderType(new RenderPipeline(Identifier.withDefaultNamespace("pipeline/entity_translucent")),
                DefaultVertexFormat.NEW_ENTITY, texture);
    }
}
