package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Procedurally draws the frost, snow and fog that cover a glass pane, straight into an
 * unpacked RGBA texture buffer.
 *
 * <p>Frost grows in from the exposed edges: a per-pixel noise field scaled by the frost
 * intensity decides where ice forms, and its colour steps from a faint blue-white rime
 * to dense packed ice, with scattered bright glints. Snow drifts rest on the bottom edge.
 *
 * <p>Panes of 16px or smaller use blockier noise and a stepped snow drift so they don't
 * look like a shrunken full-size pane.
 *
 * <p>Pure and render-free: buffers in, RGBA out.
 */
public final class FrostPattern {

    // Bitmask of which pane edges have an exposed neighbour.
    public static final int TOP = 1, BOTTOM = 2, LEFT = 4, RIGHT = 8;

    /** Number of distinct rim variants per side (see {@link #rimVariant}). */
    public static final int RIM_VARIANTS = 4;

    /** Number of possible edge masks. */
    public static final int MASKS = 16;

    /** Render one side at frost {@code intensity} in [0,1] (1 = a fully covered pane). */
    public static void draw(byte[] out, int size, int mask, float intensity, float bottomFrost) {
        draw(out, size, mask, intensity, bottomFrost, 0, false);
    }

    /**
     * @param intensity  frost amount in [0,1]; the extent of growth is a function of this.
     * @param seed       per-side variant so panes don't grow identically.
     * @param wavy       when true the growth front is an irregular seeded wave; when false
     *                   the front is a uniform smooth band.
     */
    private static void draw(byte[] out, int size, int mask, float intensity, float bottomFrost, int seed, boolean wavy) {
        float k = size / 32.0F;
        // The 0.5 floor keeps falloff from dividing by zero at intensity 0. At intensity 1, a 32px
        // pane gets reach 6 and a 16px pane gets 3.
        float reach = Math.max(0.5F, intensity * 6.0F * k);  // ice margin
        float snowReach = bottomFrost * 3.0F * k;            // snow depth

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Buffer layout is row-major RGBA, 4 bytes per texel; out must hold at least
                // size²·4 bytes.
                int o = (y * size + x) * 4;
                int[] c = null;
                float a = 0F;
                // Summed falloff from every exposed edge. Outward growth is then shaped by
                // the per-side noise, so the wet region emerges from the noise rather than
                // a straight band.
                float dist = 0F;
                float tu = (x + 0.5F) / size, tv = (y + 0.5F) / size;
                if ((mask & TOP) != 0) dist += falloff(y, reach * wave(wavy, seed, TOP, tu));
                if ((mask & BOTTOM) != 0) dist += falloff(size - 1 - y, reach * wave(wavy, seed, BOTTOM, tu));
                if ((mask & LEFT) != 0) dist += falloff(x, reach * wave(wavy, seed, LEFT, tv));
                if ((mask & RIGHT) != 0) dist += falloff(size - 1 - x, reach * wave(wavy, seed, RIGHT, tv));

                // Without this cutoff the 0.5 reach floor would still grow frost along exposed
                // edges at zero intensity.
                if (intensity > 0.02F && dist > 0F) {
                    // Panes of 16px or less sample the low noise per texel; larger panes sample it
                    // per 2×2 block.
                    int clump = size <= 16 ? 1 : 2;
                    float low = hash(x / clump, y / clump, 17 + 131 * seed);
                    float fine = hash(x, y, 91 + 57 * seed);
                    float field = low * 0.6F + fine * 0.4F;
                    // The field scales dist by 0.55..1.45. A texel on one exposed edge has dist 1
                    // and can land in any tier; corners sum two edges, so they reach dense ice
                    // sooner.
                    float v = dist * (0.55F + 0.9F * field);
                    // Where the noise field clears the threshold, frost FORMS. Its density
                    // grows with the storm (v scales with reach): a faint blue-white ice at
                    // the frontier -> brighter crystalline ice -> dense packed ice on the
                    // established growth, with scattered bright glints.
                    if (v > 0.6F) {
                        if (v > 1.25F) {
                            c = DENSE;
                            a = 0.85F;
                        } else if (v > 0.85F) {
                            c = CRYSTAL;
                            a = 0.65F;
                        } else {
                            c = ICE;
                            a = 0.45F;
                        }
                        // About 4% of frosted texels become glints, and a glint overrides the tier
                        // chosen above.
                        if (hash(x, y, 7 + 13 * seed) > 0.96F) { // scattered spark
                            c = SPARKLE;
                            a = 0.95F;
                        }
                    }
                }

                // Snow: an irregular drift resting on the bottom, built out of noise lumps
                // so it has peaks and hollows rather than a flat ledge. The small-pane path
                // keeps a discrete stepped drift so a 16px pane doesn't blur into a band.
                if ((mask & BOTTOM) != 0) {
                    if (size <= 16) {
                        // The base height is 2 or 3 per 3-column group. Near an exposed side the
                        // drift piles up: x = 0 gives 5, x = 2 gives 4.
                        int h = 2 + (hash(x / 3, 0, 33) > 0.6F ? 1 : 0);
                        if ((mask & LEFT) != 0) h = Math.max(h, 5 - x / 2);
                        if ((mask & RIGHT) != 0) h = Math.max(h, 5 - (size - 1 - x) / 2);
                        // Scaling by bottomFrost means 0 gives no snow at all; snow drawn here
                        // overrides any frost already chosen for the texel.
                        h = Math.round(h * bottomFrost);
                        int up = size - 1 - y;
                        if (up < h) {
                            // With h = 1 only the cap row is drawn. SNOW_LOW appears only when h >
                            // 2, so a two-row drift is just cap and body.
                            c = (up == h - 1) ? SNOW_TOP : (up == 0 && h > 2 ? SNOW_LOW : SNOW_BODY);
                            a = 0.96F;
                        }
                    } else if (snowReach > 0.3F) {
                        // Lumpy drift: the surface height wobbles (noise) about the snowbank
                        // depth, so snow billows up into drifts and dips into hollows.
                        float drift = (hash(x / 2, 0, 33) - 0.5F) * 1.6F * k;
                        float topY = snowReach + drift;
                        float up = size - 1 - y;
                        if (up < topY) {
                            c = (up > topY - 1.0F) ? SNOW_SHADE : SNOW;
                            a = 0.95F;
                        }
                    }
                }

                // The initial (cleared) state: a fully transparent cold-white texel.
                if (c == null) {
                    // The colour equals DENSE but alpha is 0, so the texel is fully transparent.
                    out[o] = (byte) 236;     // R — almost neutral white
                    out[o + 1] = (byte) 246; // G
                    out[o + 2] = (byte) 255; // B — cool
                    out[o + 3] = 0;
                } else {
                    out[o] = (byte) c[0];
                    out[o + 1] = (byte) c[1];
                    out[o + 2] = (byte) c[2];
                    out[o + 3] = (byte) Math.round(a * 255.0F);
                }
            }
        }
    }

    // Snow colours.
    private static final int[] SNOW = {244, 252, 252};        // snow mid (bright)
    private static final int[] SNOW_SHADE = {220, 236, 246};  // slightly shaded surface row
    private static final int[] SNOW_TOP = {255, 255, 255};     // snow cap tip (pure white)
    private static final int[] SNOW_BODY = {247, 254, 254};    // snow body
    private static final int[] SNOW_LOW = {240, 253, 253};     // lowest snow row
    // Packed-ice palette, built from cold blue-whites so the pane visibly frosts up.
    private static final int[] DENSE = {236, 246, 255};      // largely opaque packed ice
    private static final int[] CRYSTAL = {200, 220, 255};    // bright blue-white ice
    private static final int[] ICE = {161, 195, 255};        // cold blue-white growth
    private static final int[] SPARKLE = {255, 255, 255};     // pure-white glint

    /** Base colour of the fog wash. */
    private static final int[] FOG = {232, 240, 246};
    /** How strongly the seeded wave bends the frosted rim band. */
    private static final float BAND_WAVE = 0.35F;
    public static final float RIM = 0.20F;

    public static void drawFog(byte[] out, int size, int mask, float strength, int seed) {
        drawFog(out, size, mask, strength, seed, 100, 0);
    }

    /** Fills the whole face with a faint, softly mottled fog wash. */
    public static void drawFog(byte[] out, int size, int mask, float strength, int seed, int opacity, int milk) {
        // Opacity is a percentage; 100 leaves strength untouched.
        float op = opacity / 100F;
        int[] f = whitened(FOG, milk);
        int r = f[0], g = f[1], b = f[2];
        // Strength is boosted by 1.25 and capped, so 0.8 already gives full fog before opacity is
        // applied.
        float s = Math.min(1F, strength * 1.25F);
        s *= op;
        // Grain blocks grow with the pane: a 64px pane uses 4×4-texel blocks.
        int clump = size <= 16 ? 1 : size / 16;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int o = (y * size + x) * 4;
                float tu = (x + 0.5F) / size;
                float tv = (y + 0.5F) / size;
                // Base alpha is about 0.22 ± 0.025; with ±0.015 grain, a full-strength fog peaks
                // near alpha 66 of 255.
                float base = 0.22F + 0.05F * (smooth(tu, tv, 3, 11) - 0.5F);
                float grain = 0.03F * (hash(x / clump, y / clump, 5) - 0.5F);
                float a = (base + grain) * s;
                out[o] = (byte) r;
                out[o + 1] = (byte) g;
                out[o + 2] = (byte) b;
                out[o + 3] = (byte) Math.round(Math.min(1F, Math.max(0F, a)) * 255F);
            }
        }
    }

    /** Writes one texel, but only if it would be more opaque than what is already there. */
    private static void plot(byte[] out, int size, int x, int y, int[] c, float alpha) {
        if (x >= 0 && y >= 0 && x < size && y < size) {
            int o = (y * size + x) * 4;
            int a = Math.round(Math.clamp(alpha, 0F, 1F) * 255F);
            // Only a more opaque write lands. After the clear in frosted, any alpha above 0
            // writes, and a 0.95 glint always beats the 0.82 top band.
            if (a > (out[o + 3] & 0xff)) {
                out[o] = (byte) c[0];
                out[o + 1] = (byte) c[1];
                out[o + 2] = (byte) c[2];
                out[o + 3] = (byte) a;
            }
        }
    }

    /** Start point {x, y} and inward direction {dx, dy} at fraction {@code t} along an edge. */
    private static float[] edgeStart(int edge, float t, int size) {
        float far = size - 0.5F;
        switch (edge) {
            case TOP:
                return new float[] {t * size, 0.5F, 0F, 1F};
            case BOTTOM:
                return new float[] {t * size, far, 0F, -1F};
            case LEFT:
                return new float[] {0.5F, t * size, 1F, 0F};
            default:
                return new float[] {far, t * size, -1F, 0F};
        }
    }

    private static float bandWave(int variant, int edge, float t) {
        return 1F + (wave(true, variant, edge, t) - 1F) * BAND_WAVE;
    }

    /** Rim style 1: stepped bands fading from dense ice at the edge to thin ice inward. */
    private static void frosted(byte[] out, int size, int mask, float frost, int variant) {
        Arrays.fill(out, (byte) 0);
        float k = size / 32.0F;
        // The 1.5 floor keeps thin frost visible. At frost 1 on a 32px pane the reach is 8 × 1.35
        // = 10.8 texels.
        float reach = Math.max(1.5F, frost * 8.0F * k) * 1.35F;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float tu = (x + 0.5F) / size, tv = (y + 0.5F) / size;
                float d = 99F;
                // Dividing by bandWave bends the band. bandWave never drops below 0.755 (from the
                // 0.3 wave floor), so this never divides by zero.
                if ((mask & TOP) != 0) d = Math.min(d, y / bandWave(variant, TOP, tu));
                if ((mask & BOTTOM) != 0) d = Math.min(d, (size - 1 - y) / bandWave(variant, BOTTOM, tu));
                if ((mask & LEFT) != 0) d = Math.min(d, x / bandWave(variant, LEFT, tv));
                if ((mask & RIGHT) != 0) d = Math.min(d, (size - 1 - x) / bandWave(variant, RIGHT, tv));
                float t = d / reach;
                if (t < 1F) {
                    // Because t < 1, band runs from 0 to 6. Colour goes from DENSE to ICE, and
                    // alpha falls from 0.82 to 0.13.
                    int band = (int) (t * 7F);
                    float f = band / 6F;
                    float alpha = 0.82F - band * 0.115F;
                    int[] c = {
                            Math.round(DENSE[0] + (ICE[0] - DENSE[0]) * f),
                            Math.round(DENSE[1] + (ICE[1] - DENSE[1]) * f),
                            Math.round(DENSE[2] + (ICE[2] - DENSE[2]) * f)};
                    plot(out, size, x, y, c, alpha);
                    if (hash(x, y, 77 + variant) > 0.985F) {
                        plot(out, size, x, y, SPARKLE, 0.95F);
                    }
                }
            }
        }
    }

    /** Lerps a colour toward pure white by {@code milk} percent (clamped to 0..100). */
    public static int[] whitened(int[] colour, int milk) {
        // For example, milk 50 moves a channel of 232 to 244.
        float f = Math.clamp(milk / 100F, 0F, 1F);
        return new int[] {
                Math.round(colour[0] + (255 - colour[0]) * f),
                Math.round(colour[1] + (255 - colour[1]) * f),
                Math.round(colour[2] + (255 - colour[2]) * f)};
    }

    /**
     * Draws the frost rim for the exposed edges in {@code mask} in the configured rim style
     * (0 = wavy ice, 1 = stepped bands, 2 = none), fading its alpha by {@code visibility}.
     */
    public static void drawRim(byte[] out, int size, int mask, float frost, int variant, float visibility) {
        // Only the first size²·4 bytes are cleared. This happens before the early return, so a
        // skipped rim still leaves a transparent face.
        Arrays.fill(out, 0, size * size * 4, (byte) 0);
        int style = WeatherGlassConfig.get().rimStyle;
        if (mask == 0 || visibility <= 0F || style == 2) {
            return;
        }
        if (style == 1) {
            frosted(out, size, mask, frost * 0.9F, variant);
        } else {
            // Passing bottomFrost 0 means no snow is drawn in the rim, including the stepped
            // small-pane drift.
            draw(out, size, mask, frost * 0.9F, 0F, variant, true);
        }
        for (int i = 3; i < size * size * 4; i += 4) {
            // Visibility is capped at 1, so it can fade the rim but never strengthen it.
            out[i] = (byte) Math.round((out[i] & 0xff) * Math.min(1F, visibility));
        }
    }

    /** Distance in texels to the nearest exposed edge (99 if none). */
    private static float edgePixels(int mask, int x, int y, int size) {
        float d = 99F;
        if ((mask & TOP) != 0) d = Math.min(d, y);
        if ((mask & BOTTOM) != 0) d = Math.min(d, size - 1 - y);
        if ((mask & LEFT) != 0) d = Math.min(d, x);
        if ((mask & RIGHT) != 0) d = Math.min(d, size - 1 - x);
        return d;
    }

    /** Tileable value noise over a {@code cells} x {@code cells} grid with smoothstep blending. */
    private static float smooth(float fx, float fy, int cells, int salt) {
        float gx = fx * cells;
        float gy = fy * cells;
        int x0 = (int) Math.floor(gx);
        int y0 = (int) Math.floor(gy);
        float tx = gx - x0;
        float ty = gy - y0;
        tx = tx * tx * (3F - 2F * tx);
        ty = ty * ty * (3F - 2F * ty);
        // floorMod wraps the lattice at cells, so the noise tiles across the face.
        float a = hash(Math.floorMod(x0, cells), Math.floorMod(y0, cells), salt);
        float b = hash(Math.floorMod(x0 + 1, cells), Math.floorMod(y0, cells), salt);
        float c = hash(Math.floorMod(x0, cells), Math.floorMod(y0 + 1, cells), salt);
        float d = hash(Math.floorMod(x0 + 1, cells), Math.floorMod(y0 + 1, cells), salt);
        float top = a + (b - a) * tx;
        float bottom = c + (d - c) * tx;
        return top + (bottom - top) * ty;
    }

    /** Seeded multiplier on the growth reach along an edge; 1 when not wavy, never below 0.3. */
    private static float wave(boolean wavy, int variant, int edge, float t) {
        if (!wavy) return 1F;
        // The coefficients depend only on variant and edge, so one edge keeps a single shape.
        // Every sine is 0 at t = 0 and t = 1, so the wave is exactly 1 at the corners and
        // neighbouring edges meet at the base reach.
        float a = -0.35F + 0.9F * hash(variant, edge, 201);
        float b = -0.3F + 0.6F * hash(variant, edge, 202);
        float c = -0.2F + 0.4F * hash(variant, edge, 203);
        float pi = (float) Math.PI;
        // The 0.3 floor keeps the product with reach positive, so falloff never divides by zero or
        // by a negative.
        return Math.max(0.3F, 1F + a * (float) Math.sin(pi * t)
                + b * (float) Math.sin(2F * pi * t)
                + c * (float) Math.sin(3F * pi * t));
    }

    /** Stable per-block, per-side rim variant in [0, {@link #RIM_VARIANTS}). */
    public static int rimVariant(BlockPos pos, Direction side) {
        // The hash can return exactly 1.0, which gives 4 after scaling; the modulo folds that back
        // to variant 0.
        return (int) (hash(pos.getX() * 31 + pos.getZ(), pos.getY(), 300 + side.get2DDataValue()) * RIM_VARIANTS)
                % RIM_VARIANTS;
    }

    private static float falloff(int distance, float reach) {
        return (float) Math.exp(-distance / reach);
    }

    /** Integer hash of a texel and salt, mapped to [0,1]. */
    private static float hash(int x, int y, int salt) {
        // Int multiplication wraps silently in Java, so the mixing never overflows into an error;
        // only the low 16 bits are kept afterwards.
        int h = x * 668265261 ^ y * 374761393 ^ salt * -1640531527;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        // Divides by 65535, not 65536, so both 0 and exactly 1.0 are possible results.
        return (h & 0xffff) / 65535F;
    }
}
