// Stand-in for the Fabric Rendering API's BlendMode (renderer.v1): the pass a quad is drawn on.
package net.fabricmc.fabric.api.renderer.v1.material;

import net.minecraft.client.renderer.RenderType;

public enum BlendMode {
    SOLID, TRANSLUCENT;

    public static BlendMode fromRenderLayer(RenderType layer) {
        // Cutout layers give SOLID here, unlike Fabric's CUTOUT modes.
        return layer == RenderType.translucent() ? TRANSLUCENT : SOLID;
    }
}
