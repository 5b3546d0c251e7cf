// Stand-in for the Fabric Rendering API's QuadView (renderer.v1): reads a quad's corners.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface QuadView {
    float x(int vertexIndex);

    float y(int vertexIndex);

    float z(int vertexIndex);
}
