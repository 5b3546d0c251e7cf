// Stand-in for the renderer's GpuBuffer: its bytes kept in memory.
package com.mojang.renderpearl.api.buffers;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.function.Consumer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final byte[] bytes;
    private final Consumer<GpuBuffer> onClose;

    public GpuBuffer(String label, long size, Consumer<GpuBuffer> onClose) {
        this.label = label;
        // Sizes past the int range throw ArithmeticException here, since the bytes sit in one Java
        // array.
        this.bytes = new byte[Math.toIntExact(size)];
        this.onClose = onClose;
    }

    public String label() { return label; }
    public long size() { return bytes.length; }
    public byte[] bytes() { return bytes; }
    public GpuBufferSlice slice() { return slice(0, bytes.length); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    @Override
    public void close() { onClose.accept(this); }
}
