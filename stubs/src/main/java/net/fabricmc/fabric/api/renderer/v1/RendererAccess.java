// Stand-in for the Fabric Rendering API's RendererAccess (renderer.v1, as the Forge port carries it):
// holds the renderer that registered itself, if any.
package net.fabricmc.fabric.api.renderer.v1;

public final class RendererAccess {
    public static final RendererAccess INSTANCE = new RendererAccess();
    private Renderer renderer;

    private RendererAccess() {}

    /**
     * Fabric API throws on a null or repeated registration.
     */
    public void registerRenderer(Renderer renderer) { this.renderer = renderer; }
    public Renderer getRenderer() { return renderer; }
    public boolean hasRenderer() { return renderer != null; }
}
