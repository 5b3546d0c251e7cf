// Stand-in for Minecraft's DynamicTexture: a texture the mod draws itself. Its pixels are kept in
// a NativeImage; upload copies them into its GPU texture as RGBA bytes.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    /**
     * The clear flag is ignored here; in Minecraft it makes the image's memory start zeroed.
     */
    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height);
        this.texture = RenderSystem.getDevice().createTexture("Dynamic texture", 5, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() {
        byte[] out = texture.pixels(0);
        for (int y = 0; y < pixels.getHeight(); y++)
            for (int x = 0; x < pixels.getWidth(); x++) {
                int abgr = pixels.getPixelRGBA(x, y), o = (y * pixels.getWidth() + x) * 4;
                out[o] = (byte) abgr;
                out[o + 1] = (byte) (abgr >> 8);
                out[o + 2] = (byte) (abgr >> 16);
                out[o + 3] = (byte) (abgr >>> 24);
            }
    }

    @Override
    public void close() {
        pixels.close();
        super.close();
    }
}
