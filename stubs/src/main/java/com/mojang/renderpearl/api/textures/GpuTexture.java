// Stand-in for the renderer's GpuTexture: its texels kept in memory, four bytes each, per mip level.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public class GpuTexture implements AutoCloseable {
    private final int width, height;
    private final byte[][] levels;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height, int mips) {
        this.width = width;
        this.height = height;
        this.levels = new byte[mips][];
        for (int m = 0; m < mips; m++) levels[m] = new byte[getWidth(m) * getHeight(m) * 4];
    }

    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public int getMipLevels() { return levels.length; }
    /** The texels of one mip level, row by row. */
    public byte[] pixels(int mip) { return levels[mip]; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
