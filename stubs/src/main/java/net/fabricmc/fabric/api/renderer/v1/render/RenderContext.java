// Stand-in for the Fabric Rendering API's RenderContext (renderer.v1): where a model emits its quads.
package net.fabricmc.fabric.api.renderer.v1.render;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.core.Direction;

public interface RenderContext {
    QuadEmitter getEmitter();

    boolean isFaceCulled(Direction face);

    void pushTransform(QuadTransform transform);

    void popTransform();

    @FunctionalInterface
    interface QuadTransform {
        boolean transform(MutableQuadView quad);
    }
}
