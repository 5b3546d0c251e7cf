// Stand-in for the renderer's CommandEncoder: writes and copies texels and bytes at once.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    /** Writes a width x height region of texels, read row by row from the buffer, at x, y. */
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mip, int layer, int x, int y, int width, int height) {
        // The layer argument is ignored in this stub, so every write lands on the texture's only
        // layer.
        byte[] dst = texture.pixels(mip);
        int stride = texture.getWidth(mip) * 4;
        for (int row = 0; row < height; row++)
            data.get(data.position() + row * width * 4, dst, (y + row) * stride + x * 4, width * 4);
    }

    public void copyTextureToTexture(GpuTexture src, GpuTexture dst, int mip, int dstX, int dstY, int srcX, int srcY,
                                     int width, int height) {
        int from = src.getWidth(mip) * 4, to = dst.getWidth(mip) * 4;
        for (int row = 0; row < height; row++)
            System.arraycopy(src.pixels(mip), (srcY + row) * from + srcX * 4, dst.pixels(mip), (dstY + row) * to + dstX * 4, width * 4);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        data.get(data.position(), slice.buffer().bytes(), (int) slice.offset(), data.remaining());
    }

    /**
     * Only the colour clear is done, at once on mip 0; the depth view and clearDepth are ignored,
     * unlike the renderer, which also clears depth.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        clearColor.ifPresent(c -> {
            byte[] texels = color.texture().pixels(0);
            for (int i = 0; i < texels.length; i += 4) {
                texels[i] = (byte) Math.round(c.x * 255);
                texels[i + 1] = (byte) Math.round(c.y * 255);
                texels[i + 2] = (byte) Math.round(c.z * 255);
                texels[i + 3] = (byte) Math.round(c.w * 255);
            }
        });
        return new RenderPass();
    }
}
