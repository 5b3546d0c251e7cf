// Stand-in for Minecraft's RenderTarget: a colour and a depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public class RenderTarget {
    private final String label;
    private final boolean useDepth;
    public int width, height;
    private GpuTextureView color;
    private @Nullable GpuTextureView depth;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
        resize(width, height);
    }

    /**
     * Unlike Minecraft's RenderTarget, which frees its old textures before making new ones on
     * resize, this stub makes new ones and closes none of the old.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        color = RenderSystem.getDevice().createTextureView(texture(" colour", GpuFormat.RGBA8_UNORM));
        depth = useDepth ? RenderSystem.getDevice().createTextureView(texture(" depth", GpuFormat.DEPTH32_FLOAT)) : null;
    }

    private GpuTexture texture(String what, GpuFormat format) {
        return RenderSystem.getDevice().createTexture(label + what, 15, format, width, height, 1, 1);
    }

    public GpuTextureView getColorTextureView() { return color; }
    public @Nullable GpuTextureView getDepthTextureView() { return depth; }

    /** Copies the other target's depth, which must be of the same size. */
    public void copyDepthFrom(RenderTarget other) {
        if (depth == null || other.depth == null) return;
        byte[] from = other.depth.texture().pixels(0);
        System.arraycopy(from, 0, depth.texture().pixels(0), 0, from.length);
    }
}
