// Stand-in for Minecraft's CrossFrameResourcePool: targets kept for some frames, counted in frames.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool implements GraphicsResourceAllocator, AutoCloseable {
    private int frames;

    public CrossFrameResourcePool(int framesToKeep) {}

    public int frames() { return frames; }
    public void endFrame() { frames++; }

    @Override
    public void close() {}
}
