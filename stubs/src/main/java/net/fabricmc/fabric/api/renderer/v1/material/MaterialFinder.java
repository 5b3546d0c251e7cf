// Stand-in for the Fabric Rendering API's MaterialFinder (renderer.v1): builds a material.
package net.fabricmc.fabric.api.renderer.v1.material;

import net.fabricmc.fabric.api.util.TriState;

public interface MaterialFinder {
    MaterialFinder blendMode(BlendMode blendMode);

    MaterialFinder ambientOcclusion(TriState mode);

    RenderMaterial find();
}
