// Stand-in for Minecraft's CrossFrameResourcePool: where post chains take their targets, frame after frame.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool implements GraphicsResourceAllocator, AutoCloseable {
    public CrossFrameResourcePool(int framesToKeep) {}

    /**
     * Frees nothing here, unlike Minecraft's pool.
     */
    public void endFrame() {}

    @Override
    public void close() {}
}
