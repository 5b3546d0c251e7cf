/*
 * Draws a live preview of one weather effect onto two textures that the preview owns. The
 * constructor registers a 32-pixel gradient back. tick() sizes a film texture from the detail
 * setting that matches the kind, and draws each of the four quarters into a scratch RGBA buffer.
 * put() then copies or blends that buffer into the film, which is uploaded once at the end. draw()
 * lays out the frame, the back, four glass sprites and the film, and close() releases both
 * textures.
 */
package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.data.AtlasIds;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * A small preview window for the settings: a gradient back, four glass tiles over it, and
 * a film of the chosen effect on top, redrawn each tick from the current settings.
 */
public final class GlassPreview implements AutoCloseable
{
    /** Which effect the preview shows. */
    public enum Kind { RAIN, SNOW, DUST, CONDENSATION, BREATH }

    /**
     * Side length of the square gradient back texture, in pixels.
     */
    private static final int BACK = 32;
    // Ticks per dust cycle; every other cycle peaks at half
    private static final int DUST_CYCLE = 240;

    /**
     * Incremented by every constructor and never decremented, so texture ids stay unique across
     * previews, even after earlier ones are closed.
     */
    private static int created;

    private final Kind kind;
    private final boolean snow;
    private final Identifier backId;
    private final Identifier filmId;
    private final DynamicTexture back;
    /**
     * Made in the first tick(), so it stays null before then; draw() and close() both check for
     * that.
     */
    private DynamicTexture film;
    /**
     * Side of the current film, compared each tick to tell when the detail level has changed.
     */
    private int filmSize;

    // One surface per detail level, kept so that switching back carries on with it
    private final RainSurface[] rains = new RainSurface[FilmSprites.PIXELS.length];
    private final SnowSurface[] snows = new SnowSurface[FilmSprites.PIXELS.length];
    private int ticks;
    /**
     * Scratch RGBA buffers for one quarter, pixels*pixels*4 bytes each. They start empty so the
     * first tick allocates them, and they only ever grow.
     */
    private byte[] layer = new byte[0];
    private byte[] frost = new byte[0];

    /** Registers its own textures, numbered per preview. */
    public GlassPreview(Kind kind)
    {
        this.kind = kind;
        this.snow = kind == Kind.SNOW;
        final int n = ++created;
        this.backId = Identifier.fromNamespaceAndPath("weatherglass", "preview/back_" + n);
        this.filmId = Identifier.fromNamespaceAndPath("weatherglass", "preview/film_" + n);
        this.back = new DynamicTexture(BACK, BACK, true);
        neutral(back.getPixels());
        back.upload();
        Minecraft.getInstance().getTextureManager().register(backId, back);
    }

    /** Advances one tick and redraws the film, remaking its texture when the detail changes. */
    public void tick(WeatherGlassConfig config)
    {
        ticks++;
        // An index into FilmSprites.PIXELS. Dust reads dustPixels, rain reads rainPixels, and
        // snow, condensation and breath all read snowPixels.
        final int res = FilmSprites.res(kind == Kind.DUST ? config.dustPixels
            : (snow || kind == Kind.CONDENSATION || kind == Kind.BREATH) ? config.snowPixels : config.rainPixels);
        final int pixels = FilmSprites.PIXELS[res];
        // The film is a two-by-two grid of quarters, so its side is twice one quarter.
        final int size = pixels * 2;

        if (film == null || filmSize != size)
        {
            // The old texture is released before a new one is registered under the same id.
            if (film != null)
                Minecraft.getInstance().getTextureManager().release(filmId);

            film = new DynamicTexture(size, size, true);
            filmSize = size;
            Minecraft.getInstance().getTextureManager().register(filmId, film);
        }
        if (layer.length < pixels * pixels * 4)
        {
            layer = new byte[pixels * pixels * 4];
            frost = new byte[pixels * pixels * 4];
        }

        final NativeImage image = film.getPixels();

        if (kind == Kind.CONDENSATION || kind == Kind.BREATH)
        {
            // Not tied to the weather: each quarter is drawn on its own, from a clear layer.
            for (int column = 0; column < 2; column++)
                for (int row = 0; row < 2; row++)
                {
                    // Edge flags for this quarter. The index (column + 2 * row) % 4 gives each
                    // quarter its own number; for example column 1, row 1 is 3.
                    final int mask = (row == 0 ? FrostPattern.TOP : FrostPattern.BOTTOM) | (column == 0 ? FrostPattern.LEFT : FrostPattern.RIGHT);
                    Arrays.fill(layer, (byte) 0);

                    // Fog replaces the quarter first, then the rim is blended over it.
                    if (kind == Kind.CONDENSATION && config.condensationOn())
                    {
                        FrostPattern.drawFog(layer, pixels, mask, 1.0F, (column + 2 * row) % 4,
                            config.fogOpacity, config.fogWhite);
                        put(image, layer, pixels, column, row, true);
                        FrostPattern.drawRim(layer, pixels, mask, 1.0F, (column + 2 * row) % 4, 1.0F);
                        put(image, layer, pixels, column, row, false);
                    }
                    else
                    {
                        // Breath at full strength, when it is turned on.
                        if (kind == Kind.BREATH && config.breath)
                            BreathFog.drawPatch(layer, pixels, column, row, 1.0F, 1.0F, 1.0F, 77);

                        // When the effect is off the layer is still all zero, so this clears the
                        // quarter to transparent.
                        put(image, layer, pixels, column, row, true);
                    }
                }
        }
        else if (kind == Kind.DUST)
        {
            // Dust builds up over the first quarter of the cycle, holds, clears, then rests.
            // The peak alternates between half and full from one cycle to the next.
            final float t = (ticks % DUST_CYCLE) / (float) DUST_CYCLE;
            // Even-numbered cycles (ticks / DUST_CYCLE) peak at 0.5 and odd ones at 1.0, times the
            // factor and capped at 1. A factor of 1.5 gives min(1, 0.75) in an even cycle and 1 in
            // an odd one.
            final float peak = config.dustOn() ? Math.min(1.0F,
                (ticks / DUST_CYCLE % 2 == 0 ? 0.5F : 1.0F) * config.dustFactor()) : 0.0F;
            // At t = 0.125 this gives peak * 0.5. At t = 0.625 it gives peak * (1 - 0.205 / 0.41)
            // = peak * 0.5. From 0.83 to the end it is zero.
            final float dust = t < 0.25F ? peak * t / 0.25F
                : t < 0.42F ? peak
                : t < 0.83F ? peak * (1.0F - (t - 0.42F) / 0.41F)
                : 0.0F;

            for (int column = 0; column < 2; column++)
                for (int row = 0; row < 2; row++)
                {
                    final int mask = (row == 0 ? FrostPattern.TOP : FrostPattern.BOTTOM) | (column == 0 ? FrostPattern.LEFT : FrostPattern.RIGHT);
                    DustPattern.draw(layer, pixels, mask, dust, DustPattern.SAND);
                    put(image, layer, pixels, column, row, true);
                }
        }
        else if (!snow)
        {
            // Surfaces are made lazily per detail level. An old one is kept, so going back to its
            // level carries on its state.
            if (rains[res] == null)
                rains[res] = new RainSurface(RainSurface.Detail.of(pixels));

            final RainSurface rain = rains[res];
            rain.tick(1.0F, config.rainFactor(), config.rainStyle);

            for (int column = 0; column < 2; column++)
            {
                // Each column's strip holds both rows' quarters one after the other; blockOf cuts
                // out one of them.
                final byte[] strip = rain.pixels(column);

                for (int row = 0; row < 2; row++)
                {
                    blockOf(strip, row, pixels, layer);
                    put(image, layer, pixels, column, row, true);
                }
            }
        }
        else
        {
            if (snows[res] == null)
                snows[res] = new SnowSurface(pixels);

            final SnowSurface flakes = snows[res];
            // Ticks even when snow is off, at strength zero.
            flakes.tick(config.snowOn() ? 1.0F : 0.0F, config.snowFactor());

            // The breath fog over snow rises over the first 8 per cent of a 120-tick cycle,
            // fades over the next 62 per cent, then rests.
            final float t = (ticks % 120) / 120.0F;
            // At t = 0.04 the fog is 0.5. At t = 0.39 it is 1 - 0.31 / 0.62 = 0.5. From t = 0.70
            // it is clamped to zero.
            final float fog = config.breath && config.snowOn()
                ? (t < 0.08F ? t / 0.08F : Math.max(0.0F, 1.0F - (t - 0.08F) / 0.62F))
                : 0.0F;

            for (int column = 0; column < 2; column++)
            {
                final byte[] strip = flakes.pixels(column);

                for (int row = 0; row < 2; row++)
                {
                    final int mask = (row == 0 ? FrostPattern.TOP : FrostPattern.BOTTOM) | (column == 0 ? FrostPattern.LEFT : FrostPattern.RIGHT);

                    // Frost strength grows with the snow factor; a factor of 1.7 gives 0.55 + 0.25
                    // = 0.8.
                    if (config.snowOn())
                        FrostPattern.draw(frost, pixels, mask, 0.55F + 0.25F * config.snowFactor() / 1.7F, 1.0F);
                    else
                        Arrays.fill(frost, (byte) 0);

                    // The order of layers is frost replacing the quarter, then flakes, then breath
                    // fog, each blended over what is below.
                    put(image, frost, pixels, column, row, true);

                    blockOf(strip, row, pixels, layer);
                    put(image, layer, pixels, column, row, false);

                    if (fog > 0.0F)
                    {
                        BreathFog.drawPatch(layer, pixels, column, row, 1.0F, 1.0F, fog, 77);
                        put(image, layer, pixels, column, row, false);
                    }
                }
            }
        }

        // Sent once, after all four quarters are written.
        film.upload();
    }

    private static void blockOf(byte[] strip, int row, int pixels, byte[] out)
    {
        // Quarter row begins at byte row * pixels * pixels * 4 of the strip; exactly one quarter's
        // bytes are copied.
        System.arraycopy(strip, row * pixels * pixels * 4, out, 0, pixels * pixels * 4);
    }

    // Writes one quarter's pixels onto the film, replacing what is there when first,
    // otherwise blending over it
    private static void put(NativeImage image, byte[] rgba, int pixels, int column, int row, boolean first)
    {
        for (int y = 0; y < pixels; y++)
            for (int x = 0; x < pixels; x++)
            {
                // Byte offset of this pixel in the quarter buffer, whose channels are in R, G, B,
                // A order.
                final int o = (y * pixels + x) * 4;
                final int a = rgba[o + 3] & 255;
                final int ix = column * pixels + x;
                final int iy = row * pixels + y;

                // A replacing write copies the pixel even when its alpha is zero, so it clears
                // what was there.
                if (first)
                    set(image, ix, iy, a << 24 | (rgba[o] & 255) << 16 | (rgba[o + 1] & 255) << 8 | (rgba[o + 2] & 255));
                else if (a > 0)
                {
                    final int under = get(image, ix, iy);
                    final int ua = under >>> 24;
                    // Standard "over" alpha. For example a = 128 over ua = 255 gives 128 + 127 *
                    // 255 / 255 = 255.
                    final int outA = a + ua * (255 - a) / 255;
                    final int r = blend(rgba[o] & 255, under >> 16 & 255, a, ua, outA);
                    final int g = blend(rgba[o + 1] & 255, under >> 8 & 255, a, ua, outA);
                    final int b = blend(rgba[o + 2] & 255, under & 255, a, ua, outA);
                    set(image, ix, iy, outA << 24 | r << 16 | g << 8 | b);
                }
            }
    }

    private static int blend(int top, int under, int a, int ua, int outA)
    {
        // Each colour is weighted by its share of the output alpha, then divided by outA. Zero
        // output alpha gives zero rather than dividing by zero.
        return outA == 0 ? 0 : (top * a + under * ua * (255 - a) / 255) / outA;
    }

    /** Draw it at the given place and size. */
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int size)
    {
        // A little frame against whatever it is standing on
        graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF141414);
        // Together with the fill above, this makes a one-pixel dark outer border and a one-pixel
        // light inner border.
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFFC8DCE6);

        // The gradient back behind the glass
        graphics.blit(backId, x, y, size, size, 0.0F, 0.0F, BACK, BACK, BACK, BACK);

        final Minecraft mc = Minecraft.getInstance();
        final TextureAtlasSprite glass = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
            .getSprite(Identifier.withDefaultNamespace("block/glass"));

        // Integer half, so an odd size leaves the last row and column without glass, though the
        // back and film still cover them.
        final int half = size / 2;

        // i % 2 picks the column and i / 2 picks the row, giving four tiles in a two-by-two grid.
        for (int i = 0; i < 4; i++)
            graphics.blit(x + (i % 2) * half, y + (i / 2) * half, 0, half, half, glass);

        if (film != null)
            graphics.blit(filmId, x, y, size, size, 0.0F, 0.0F, filmSize, filmSize, filmSize, filmSize);
    }

    @Override
    public void close()
    {
        final TextureManager textures = Minecraft.getInstance().getTextureManager();

        textures.release(backId);

        if (film != null)
            textures.release(filmId);
    }

    // A dark vertical gradient for the back
    private static void neutral(NativeImage image)
    {
        for (int y = 0; y < BACK; y++)
        {
            // t runs from 0 on the top row to 1 on the bottom row because it divides by BACK - 1.
            final int sky = mix(0x3C3F46, 0x2A2C31, y / (float) (BACK - 1));

            for (int x = 0; x < BACK; x++)
                set(image, x, y, 0xFF000000 | sky);
        }
    }

    private static void set(NativeImage image, int x, int y, int argb)
    {
        // Swaps the red and blue bytes, turning the ARGB used here into the ABGR layout that
        // setPixelRGBA takes. For example 0xFF112233 is stored as 0xFF332211.
        image.setPixelRGBA(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
    }

    private static int get(NativeImage image, int x, int y)
    {
        final int abgr = image.getPixelRGBA(x, y);
        // The same swap in reverse, so get() returns ARGB.
        return (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF;
    }

    private static int mix(int a, int b, float t)
    {
        // Linear blend per channel, truncated toward zero; t = 0 gives a and t = 1 gives b.
        final int r = (int) ((a >> 16 & 255) * (1.0F - t) + (b >> 16 & 255) * t);
        final int g = (int) ((a >> 8 & 255) * (1.0F - t) + (b >> 8 & 255) * t);
        final int bl = (int) ((a & 255) * (1.0F - t) + (b & 255) * t);
        return r << 16 | g << 8 | bl;
    }
}
