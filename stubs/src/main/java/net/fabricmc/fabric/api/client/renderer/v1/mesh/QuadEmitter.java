// Stand-in for Fabric API's QuadEmitter: builds quads one at a time, through the pushed transforms.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    /** Passes the quad built through the transforms, keeps it unless one drops it, and starts anew. */
    QuadEmitter emit();

    void pushTransform(QuadTransform transform);

    void popTransform();
}
