package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * Uploads pixel buffers straight into sprites of the block atlas with glTexSubImage2D.
 * Sprites that are not of the expected size are skipped with a single warning. The mip
 * levels are made here with a 2x2 box filter, up to the highest level the atlas holds.
 */
public final class SpriteUpload {
    /**
     * begin hands out this same object each time, so a new begin replaces the previous job's
     * state.
     */
    private static final SpriteUpload BATCH = new SpriteUpload();

    /**
     * Indexed by mip level, so only levels 0 to 7 can be written.
     */
    private static final ByteBuffer[] LEVELS = new ByteBuffer[8]; //native upload buffers per mip level, regrown when too small
    private static final byte[][] MIPS = new byte[8][]; //scratch images per mip level

    /** A sprite of ours whose identity changes when the atlas is reloaded. */
    private static final ResourceLocation PROBE =
            ResourceLocation.fromNamespaceAndPath("weatherglass", "block/rain_0_0");
    @Nullable
    private static TextureAtlasSprite lastProbe;
    private static int maxLevel; //highest mip level the atlas holds
    private static boolean warned;

    private TextureAtlas atlas;
    private int size0; //base width and height of the sprites in this job
    private int levels; //mip chain length to write
    private boolean bound;

    private SpriteUpload() {}

    /** The block atlas the sprites live in. */
    @Nullable
    public static TextureAtlas atlas(Minecraft mc) {
        return mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
    }

    /** A token that changes when the atlas is reloaded. */
    public static Object atlasToken(TextureAtlas atlas) {
        TextureAtlasSprite probe = atlas.getSprite(PROBE);
        // Compared by identity: a reload replaces the sprite object.
        if (probe != lastProbe) {
            lastProbe = probe;
            //highest mip level, read again whenever the atlas changes
            GlStateManager._bindTexture(atlas.getId());
            // This leaves the atlas bound as a side effect, and add binds again before writing
            // anyway.
            maxLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
        }
        return probe;
    }

    /** size0 = base width (= height) of the sprites in the atlas. */
    public static SpriteUpload begin(Object atlasToken, TextureAtlas atlas,
                                     int size0, int capacity, int levels) {
        SpriteUpload batch = BATCH;
        batch.atlas = atlas;
        batch.size0 = size0;
        batch.levels = levels;
        // Reset so the first add of each job binds again.
        batch.bound = false;
        return batch;
    }

    /** pixels: size0 * size0 RGBA bytes of the base level, the mip levels are made here. */
    public void add(ResourceLocation id, byte[] pixels) {
        TextureAtlasSprite sprite = this.atlas.getSprite(id);
        // warned is static, so one warning covers every sprite for the whole session.
        if (sprite.contents().width() != this.size0 || sprite.contents().height() != this.size0) {
            if (!warned) {
                warned = true;
                WeatherGlass.LOG.warn("Film sprite {} is not {}x{} in the block atlas (resource pack?), it will not show", id, this.size0, this.size0);
            }
            return;
        }
        if (!this.bound) {
            bind(this.atlas); //once before the first write, the bound texture could have changed
            this.bound = true;
        }
        int x = sprite.getX();
        int y = sprite.getY();
        write(0, x, y, this.size0, pixels);
        byte[] level = pixels;
        int size = this.size0 / 2;
        // Level l has size size0 >> l. The loop stops at the atlas's top level, the requested
        // length or size 0. Example: size0 32, levels 4 and maxLevel 4 write 32, 16, 8 and 4 at
        // levels 0 to 3.
        for (int l = 1; l <= maxLevel && l < this.levels && size >= 1; l++, size /= 2) {
            byte[] half = mip(l, size);
            halve(level, size * 2, half);
            // Atlas coordinates halve per level; x >> l is exact when the sprite's position is a
            // multiple of 2^l.
            write(l, x >> l, y >> l, size, half);
            level = half;
        }
    }

    /** Nothing to do, uploads are direct GL calls. */
    public void flush() {}

    private static void bind(TextureAtlas atlas) {
        GlStateManager._bindTexture(atlas.getId());
        // Row length 0 means tightly packed rows of the upload width. Alignment 4 fits because
        // every RGBA row is a multiple of 4 bytes.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    private static void write(int level, int x, int y, int size, byte[] pixels) {
        ByteBuffer buffer = buffer(level, size * size * 4);
        buffer.put(pixels, 0, size * size * 4);
        // Position goes back to 0, and memAddress reads the address at the buffer's current
        // position.
        buffer.flip();
        GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, level, x, y, size, size,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(buffer));
    }

    private static byte[] mip(int level, int size) {
        byte[] pixels = MIPS[level];
        if (pixels == null || pixels.length < size * size * 4) {
            pixels = new byte[size * size * 4];
            MIPS[level] = pixels;
        }
        return pixels;
    }

    private static ByteBuffer buffer(int level, int bytes) {
        ByteBuffer buffer = LEVELS[level];
        if (buffer == null || buffer.capacity() < bytes) {
            // The old native block is freed before it is replaced, since the GC does not release
            // memAlloc memory.
            if (buffer != null) MemoryUtil.memFree(buffer);
            buffer = MemoryUtil.memAlloc(bytes);
            LEVELS[level] = buffer;
        }
        buffer.clear();
        return buffer;
    }

    /** 2x2 box filter, colours weighted by alpha so the clear pixels do not bleed into the edges. */
    static void halve(byte[] src, int srcSize, byte[] dst) {
        int size = srcSize / 2;
        int out = 0;
        for (int y = 0; y < size; y++)
        for (int x = 0; x < size; x++) {
            int r = 0, g = 0, b = 0, a = 0, max = 0;
            for (int dy = 0; dy < 2; dy++) {
                int o = ((y * 2 + dy) * srcSize + x * 2) * 4;
                for (int dx = 0; dx < 2; dx++, o += 4) {
                    int pa = src[o + 3] & 0xFF;
                    r += (src[o] & 0xFF) * pa;
                    g += (src[o + 1] & 0xFF) * pa;
                    b += (src[o + 2] & 0xFF) * pa;
                    a += pa;
                    max = Math.max(max, pa);
                }
            }
            if (a > 0) {
                // Example: two opaque white and two clear black pixels give (255*255*2 + 255) /
                // 510 = 255, so the edge stays white instead of grey.
                dst[out] = (byte) ((r + a / 2) / a);
                dst[out + 1] = (byte) ((g + a / 2) / a);
                dst[out + 2] = (byte) ((b + a / 2) / a);
            }
            else {
                // A fully clear block keeps the colour of its own first pixel.
                int first = (y * 2 * srcSize + x * 2) * 4;
                dst[out] = src[first];
                dst[out + 1] = src[first + 1];
                dst[out + 2] = src[first + 2];
            }
            //Alpha is the average, but at least 4/5 of the strongest pixel,
            //so thin features stay visible further down the mip chain.
            dst[out + 3] = (byte) Math.max((a + 2) / 4, max * 4 / 5);
            out += 4;
        }
    }
}
