// Stand-in for the Fabric Rendering API's QuadEmitter (renderer.v1): writes a quad and emits it.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    QuadEmitter emit();
}
