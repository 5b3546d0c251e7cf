// Stand-in for the Fabric Rendering API's RenderMaterial (renderer.v1): how a quad is drawn.
package net.fabricmc.fabric.api.renderer.v1.material;

public interface RenderMaterial {}
