// Stand-in for the OpenGL backend's texture: a texture with a GL name. The stand-in device makes
// none, so the mod copies between textures through the command encoder.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(int id, String label, int width, int height, int mips) {
        super(label, GpuFormat.RGBA8_UNORM, width, height, mips);
        this.id = id;
    }

    public int glId() { return id; }
}
