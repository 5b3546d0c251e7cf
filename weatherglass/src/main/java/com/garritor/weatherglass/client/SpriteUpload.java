package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

/**
 * Uploads square sprites, with their mip levels, into the block atlas.
 *
 * <p>Where the GPU can copy between textures, a batch of sprites is first laid out in a
 * system-memory pyramid, one array per mip level, written to a staging texture in one go on
 * {@link #flush}, and then copied level by level into each sprite's place in the atlas.
 * Otherwise every level of every sprite is written straight into the atlas.
 */
public final class SpriteUpload {
    /**
     * There is one batch object, so a batch must be flushed before the next begin, which resets
     * its fields and count.
     */
    private static final SpriteUpload BATCH = new SpriteUpload();
    /**
     * Native upload buffers, one per mip level, so no level may go past index 7. Each buffer is
     * grown by freeing it and allocating a larger one.
     */
    private static final ByteBuffer[] LEVELS = new ByteBuffer[8];
    /** Scratch arrays for each mip level, grown as needed. */
    private static final byte[][] MIPS = new byte[8][];
    /**
     * The staging texture for each kind outlives the batch. It is only replaced when it is too
     * small, built for another sprite size or mip count, or has been closed.
     */
    private static final Map<Object, Staging> STAGING = new IdentityHashMap<>();
    /** Atlas position of the last placed sprite. */
    private static final int[] PLACE = new int[2];
    /**
     * Whether glCopyImageSubData exists: 0 not yet checked, 1 present, -1 absent.
     */
    private static int glCopy;
    private static boolean warned;

    /** Whether sprites may be staged and copied into the atlas on the GPU. */
    public static boolean gpuCopies = true;
    /** Maps a texture to the backend texture behind it. */
    public static UnaryOperator<GpuTexture> real = texture -> texture;

    private TextureAtlas atlas;
    private GpuTexture gpu;
    private @Nullable Staging staging;
    private @Nullable CommandEncoder encoder;
    private int size0;
    private int levels;
    private int count;

    private SpriteUpload() {}

    /** The block atlas, if it has a picture to write into. */
    public static @Nullable TextureAtlas atlas(Minecraft mc) {
        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        GpuTexture gpu = atlas.getTexture();
        // Null when the atlas has no texture or its texture has been closed.
        return gpu != null && !gpu.isClosed() ? atlas : null;
    }

    /** Identifies the atlas's current texture. */
    public static Object atlasToken(TextureAtlas atlas) {
        return atlas.getTexture();
    }

    /**
     * Starts a batch of uploads into the atlas. There is only one batch, reused each time.
     *
     * @param kind what the staging texture is kept under between batches
     */
    public static SpriteUpload begin(Object kind, TextureAtlas atlas, int size0, int sprites, int levels) {
        SpriteUpload b = BATCH;
        b.atlas = atlas;
        b.gpu = atlas.getTexture();
        // Without GPU copies every sprite is written straight into the atlas.
        b.staging = canCopy(b.gpu) ? staging(kind, b.gpu, size0, sprites) : null;
        // A new encoder is made on the first write of each batch.
        b.encoder = null;
        b.size0 = size0;
        b.levels = levels;
        b.count = 0;
        return b;
    }

    /** Created on first use. */
    private CommandEncoder encoder() {
        if (encoder == null) encoder = RenderSystem.getDevice().createCommandEncoder();
        return encoder;
    }

    /**
     * Adds one sprite's pixels: into the staging pyramid, to be moved on {@link #flush}, or
     * straight into the atlas when there is no staging.
     */
    public void add(Identifier id, byte[] pixels) {
        // A sprite of the wrong size is skipped and takes no cell, so the cells stay packed.
        if (!place(atlas, gpu, id, size0)) return;
        Staging s = this.staging;
        if (s == null) {
            writeEach(pixels);
            return;
        }
        // Each level is halved from the one above and put into this sprite's cell.
        int n = count++;
        // n must stay below the capacity given to begin, or these arrays overflow.
        s.x[n] = PLACE[0];
        s.y[n] = PLACE[1];
        // With 8 columns, the eleventh sprite (n = 10) goes to column 2 of row 1.
        int cellX = n % Staging.COLUMNS;
        int cellY = n / Staging.COLUMNS;
        // Never more levels than the staging texture holds or the caller asks for.
        int mips = Math.min(s.mips, levels);
        byte[] level = pixels;
        for (int m = 0, size = size0; m < mips; m++, size /= 2) {
            if (m > 0) {
                byte[] half = mip(m, size);
                // The source is the level above, twice this size, so a 16-pixel sprite gives
                // levels of 16, 8, 4, 2 and 1.
                halve(level, size * 2, half);
                level = half;
            }
            s.put(m, cellX, cellY, size, level);
        }
    }

    /**
     * Writes the accumulated tiles to the GPU and copies them into the atlas.
     */
    public void flush() {
        Staging s = this.staging;
        if (s == null || count == 0) return;

        CommandEncoder encoder = encoder();
        int mips = Math.min(s.mips, levels);
        // Rounded up to whole rows: 10 sprites fill 2 rows, the second only partly.
        int rows = (count + Staging.COLUMNS - 1) / Staging.COLUMNS;
        for (int m = 0, size = size0; m < mips; m++, size /= 2) {
            // Only the rows in use are uploaded. Level rows are packed, so those rows come first
            // in the array.
            ByteBuffer buf = buffer(m, s.width >> m, rows * size);
            buf.put(s.levels[m], 0, (s.width >> m) * rows * size * 4);
            buf.flip();
            encoder.writeToTexture(s.texture, buf, m, 0, 0, 0, s.width >> m, rows * size);
        }
        for (int i = 0; i < count; i++) {
            // Cell corners are in level-0 pixels and shifted down for each level, as are the atlas
            // positions.
            int cellX = (i % Staging.COLUMNS) * size0;
            int cellY = (i / Staging.COLUMNS) * size0;
            for (int m = 0, size = size0; m < mips; m++, size /= 2)
                copy(encoder, s.texture, gpu, m, cellX >> m, cellY >> m, s.x[i] >> m, s.y[i] >> m, size);
        }
        // The staged arrays are not cleared; later sprites overwrite their cells.
        count = 0;
    }

    /** Writes every level of a sprite straight into the atlas. */
    private void writeEach(byte[] pixels) {
        int x = PLACE[0], y = PLACE[1];
        // Stops at the atlas's mip count, the caller's level count or a 1-pixel level, whichever
        // comes first.
        int mips = gpu.getMipLevels();
        write(encoder(), gpu, 0, x, y, size0, pixels);
        byte[] level = pixels;
        for (int m = 1, size = size0 / 2; m < mips && m < levels && size >= 1; m++, size /= 2) {
            byte[] half = mip(m, size);
            halve(level, size * 2, half);
            write(encoder(), gpu, m, x >> m, y >> m, size, half);
            level = half;
        }
    }

    private static boolean canCopy(GpuTexture gpu) {
        if (!gpuCopies || Boolean.getBoolean("weatherglass.dev.nocopy")) return false;
        // Other backends copy through the encoder; OpenGL needs glCopyImageSubData.
        if (!(real.apply(gpu) instanceof GlTexture)) return true;
        // Checked once and remembered.
        if (glCopy == 0) glCopy = GL.getCapabilities().glCopyImageSubData != 0 ? 1 : -1;
        return glCopy > 0;
    }

    private static void copy(
        CommandEncoder encoder,
        GpuTexture src, GpuTexture dst, int mip,
        int srcX, int srcY, int dstX, int dstY, int size
    ) {
        if (!(real.apply(src) instanceof GlTexture glSrc) || !(real.apply(dst) instanceof GlTexture glDst)) {
            encoder.copyTextureToTexture(src, dst, mip, dstX, dstY, srcX, srcY, size, size);
            return;
        }
        // Copies one mip level as a single-layer 2D region between the two GL textures.
        GL43C.glCopyImageSubData(glSrc.glId(), GL43C.GL_TEXTURE_2D, mip, srcX, srcY, 0, glDst.glId(), GL43C.GL_TEXTURE_2D, mip, dstX, dstY, 0, size, size, 1);
    }

    /**
     * A staging texture and its system-memory levels, with sprites laid out in cells of
     * {@link #COLUMNS} per row.
     */
    private static final class Staging {
        /** Sprite cells per row. */
        static final int COLUMNS = 8;

        final GpuTexture texture;
        /** The size of a sprite at level 0. */
        final int size0;
        /** The width of level 0. */
        final int width;
        /** The levels staged: the atlas's, but no more than the sprite size allows. */
        final int mips;
        /** The atlas's mip count this was built for. */
        final int atlasMips;
        /** System-memory copy of each level, rows packed with no padding. */
        final byte[][] levels;
        final int[] x;
        final int[] y;

        Staging(int capacity, int size0, int atlasMips) {
            this.size0 = size0;
            this.atlasMips = atlasMips;
            this.width = COLUMNS * size0;
            // Height is whole rows of cells: 20 sprites of 16 pixels give 3 rows, 48 pixels.
            int height = (capacity + COLUMNS - 1) / COLUMNS * size0;
            // Levels stop where the size no longer halves evenly: size 16 allows 5 (16 down to 1),
            // size 12 allows 3 (12, 6, 3).
            this.mips = Math.min(atlasMips, Integer.numberOfTrailingZeros(size0) + 1);
            this.texture = RenderSystem.getDevice().createTexture(
                "Weather Glass films", 3,
                GpuFormat.RGBA8_UNORM, width, height, 1, mips
            );
            this.levels = new byte[mips][];
            for (int m = 0; m < mips; m++)
                this.levels[m] = new byte[(width >> m) * (height >> m) * 4];
            this.x = new int[capacity];
            this.y = new int[capacity];
        }

        /** Copies a sprite's level into its cell. */
        void put(int mip, int cellX, int cellY, int tile, byte[] pixels) {
            // Example: at level 0 with 16-pixel sprites the width is 128, so a row is 512 bytes
            // and cell (2, 1) starts at 1 * 16 * 512 + 2 * 16 * 4 = 8320.
            int stride = (width >> mip) * 4;
            int at = cellY * tile * stride + cellX * tile * 4;
            for (int row = 0; row < tile; row++)
                System.arraycopy(pixels, row * tile * 4, levels[mip], at + row * stride, tile * 4);
        }
    }

    private static Staging staging(Object kind, GpuTexture gpu, int size0, int capacity) {
        Staging current = STAGING.get(kind);
        // Rebuilt when the sprite size or the atlas mip count changes, when the texture was
        // closed, or when it holds too few sprites. The old texture is closed first.
        if (current == null
            || current.size0 != size0
            || current.atlasMips != gpu.getMipLevels()
            || current.texture.isClosed()
            || current.x.length < capacity) {
            if (current != null) current.texture.close();
            current = new Staging(capacity, size0, gpu.getMipLevels());
            STAGING.put(kind, current);
        }
        return current;
    }

    /** Asks the atlas where this sprite lives, and logs it once if it is not the expected size. */
    private static boolean place(TextureAtlas atlas, GpuTexture gpu, Identifier id, int size0) {
        TextureAtlasSprite sprite = atlas.getSprite(id);
        int width = gpu.getWidth(0), height = gpu.getHeight(0);
        // Corners are rounded from UV to whole atlas pixels.
        PLACE[0] = Math.round(sprite.getU0() * width);
        PLACE[1] = Math.round(sprite.getV0() * height);
        if (Math.round((sprite.getU1() - sprite.getU0()) * width) == size0
            && Math.round((sprite.getV1() - sprite.getV0()) * height) == size0) return true;
        // Only the first mismatch of the session is logged.
        if (!warned) {
            warned = true;
            WeatherGlass.LOG.warn(
                "Film sprite {} is not {}x{} in the block atlas (resource pack?), it will not show",
                id, size0, size0
            );
        }
        return false;
    }

    private static void write(CommandEncoder encoder, GpuTexture gpu, int mip, int x, int y, int size, byte[] pixels) {
        ByteBuffer buf = buffer(mip, size, size);
        buf.put(pixels, 0, size * size * 4);
        buf.flip();
        encoder.writeToTexture(gpu, buf, mip, 0, x, y, size, size);
    }

    private static byte[] mip(int level, int size) {
        byte[] buf = MIPS[level];
        // Arrays are reused and may be longer than size * size * 4; callers read only that many
        // bytes.
        if (buf == null || buf.length < size * size * 4) MIPS[level] = buf = new byte[size * size * 4];
        return buf;
    }

    private static ByteBuffer buffer(int level, int width, int height) {
        ByteBuffer buf = LEVELS[level];
        // This is off-heap memory, so the old buffer is freed by hand before a larger one replaces
        // it.
        if (buf == null || buf.capacity() < width * height * 4) {
            if (buf != null) MemoryUtil.memFree(buf);
            LEVELS[level] = buf = MemoryUtil.memAlloc(width * height * 4);
        }
        // Resets position and limit before the caller puts and flips.
        buf.clear();
        return buf;
    }

    /**
     * Halves a square RGBA image: each pixel averages the four beneath it, colour weighted by
     * alpha, and alpha is kept at no less than four fifths of the most opaque of them.
     */
    static void halve(byte[] src, int size, byte[] dst) {
        // An odd size drops its last row and column.
        int half = size / 2;
        for (int y = 0, o = 0; y < half; y++)
            for (int x = 0; x < half; x++, o += 4) {
                int red = 0, green = 0, blue = 0, alpha = 0, top = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int p = ((y * 2 + dy) * size + x * 2) * 4, dx = 0; dx < 2; dx++, p += 4) {
                        int a = src[p + 3] & 0xFF;
                        red += (src[p] & 0xFF) * a;
                        green += (src[p + 1] & 0xFF) * a;
                        blue += (src[p + 2] & 0xFF) * a;
                        alpha += a;
                        top = Math.max(top, a);
                    }
                }
                // Example: red 200 and 100 at alpha 255 beside two fully clear pixels gives (76500
                // + 255) / 510 = 150.
                if (alpha > 0) {
                    dst[o] = (byte) ((red + alpha / 2) / alpha);
                    dst[o + 1] = (byte) ((green + alpha / 2) / alpha);
                    dst[o + 2] = (byte) ((blue + alpha / 2) / alpha);
                } else {
                    // A fully clear block has no weighted colour, so it takes the colour of its
                    // own first pixel.
                    int first = (y * 2 * size + x * 2) * 4;
                    dst[o] = src[first];
                    dst[o + 1] = src[first + 1];
                    dst[o + 2] = src[first + 2];
                }
                // In the example above alpha becomes max(128, 204) = 204.
                dst[o + 3] = (byte) Math.max((alpha + 2) / 4, top * 4 / 5);
            }
    }
}
