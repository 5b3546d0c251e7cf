// Stand-in for Minecraft's NativeImage: an image in memory, one ABGR int per pixel (red lowest).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /**
     * Frees nothing in this stub, unlike Minecraft, whose close frees the image's native memory.
     */
    @Override
    public void close() {}
}
