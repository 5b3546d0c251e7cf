// Stand-in for the Fabric Rendering API's Renderer (renderer.v1): what a renderer offers the models.
package net.fabricmc.fabric.api.renderer.v1;

import net.fabricmc.fabric.api.renderer.v1.material.MaterialFinder;

public interface Renderer {
    MaterialFinder materialFinder();
}
