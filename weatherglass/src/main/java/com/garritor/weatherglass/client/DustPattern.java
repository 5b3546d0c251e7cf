package com.garritor.weatherglass.client;

/** Paints the dust texture for a face. */
public final class DustPattern {
    private DustPattern() {}

    /** Five tones each of sand and red sand; the last tone is the darkest. */
    public static final int[][] SAND = {
            {219, 207, 163}, {213, 196, 150}, {227, 218, 176}, {200, 181, 132}, {176, 154, 106}
    };
    public static final int[][] RED_SAND = {
            {191, 103, 33}, {178, 96, 31}, {205, 113, 40}, {160, 84, 30}, {132, 70, 26}
    };

    /**
     * Draws the dust for a face into {@code out} (size*size RGBA, R,G,B,A byte order).
     *
     * <p>{@code mask} is the 4-bit exposed-edge field: bit0 = top, bit1 = bottom, bit2 = the
     * x = 0 side, bit3 = the x = size-1 side. {@code dust} is the dust amount.</p>
     *
     * <p>Textures of 16 px use the fixed 16x16 pattern; other sizes are painted on a 32-unit grid
     * scaled to the texture size.</p>
     */
    public static void draw(final byte[] out, final int size, final int mask, final float dust,
                            final int[][] palette) {
        if (size == 16) {
            drawVanilla(out, mask, dust, palette);
            return;
        }
        // At size 64 k is 2, so each grid unit spans 2 px and the pattern keeps its shape at any
        // resolution.
        final float k = size / 32f; // pixels per 32-unit grid step
        final float reach = 0.10f + 0.90f * dust;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                final int o = (y * size + x) * 4;
                int[] c = null;
                float a = 0f;
                final float fy = (float) y / (size - 1); // 0 at the top row, 1 at the bottom

                if (dust > 0.02f) {
                    // Distance is taken as a fraction of the face. Cover falls by 2.4 per face
                    // width, so before noise the coat fades about 0.42 of the face in at dust 1
                    // and about 0.05 in at dust 0.02.
                    final float edge = edgeDistance(mask, x, y, size) / k / 32f;
                    final float cover = reach - edge * 2.4f + 0.15f * dust * fy * fy
                            + 0.55f * (blotch(x / k, y / k) - 0.5f);
                    // 60% of the threshold comes from 2x2-unit blocks and 40% from single pixels,
                    // which gives clumped edges.
                    final float n = 0.6f * hash((int) (x / (2f * k)), (int) (y / (2f * k)), 13)
                            + 0.4f * hash(x, y, 17);
                    if (n < cover) {
                        // hash can return exactly 1, giving index 4. The & 3 wraps it to 0, which
                        // keeps the darkest tone for the drift's bottom row.
                        c = palette[(int) (hash(x, y, 29) * 4) & 3];
                        a = 0.55f + 0.30f * Math.min(1f, Math.max(0f, cover));
                    }
                    // Scattered motes.
                    if (hash(x, y, 41) < 0.042f * dust
                            || hash(x - 1, y, 41) < 0.042f * dust * 0.25f) {
                        c = palette[(int) (hash(x, y, 53) * 4) & 3];
                        a = 0.90f;
                    }
                    // A drift piles up along an exposed bottom edge.
                    if ((mask & FrostPattern.BOTTOM) != 0) {
                        final float drift = driftHeight(mask, x / k, dust) * k;
                        final float fromBottom = size - 1 - y;
                        if (fromBottom < drift) {
                            // The bottom k pixels take the darkest tone and the top k pixels tone
                            // 2. hash * 3 picks tones 0..2 in between, and 3 only when hash is
                            // exactly 1.
                            c = fromBottom < k ? palette[4]
                                    : fromBottom > drift - k ? palette[2]
                                            : palette[(int) (hash(x, y, 67) * 3)];
                            a = 0.97f;
                        }
                    }
                }

                if (c == null) {
                    out[o]     = (byte) palette[0][0];
                    out[o + 1] = (byte) palette[0][1];
                    out[o + 2] = (byte) palette[0][2];
                    // Uncovered pixels keep the base tone's colour at zero alpha instead of black.
                    out[o + 3] = 0;
                } else {
                    out[o]     = (byte) c[0];
                    out[o + 1] = (byte) c[1];
                    out[o + 2] = (byte) c[2];
                    out[o + 3] = (byte) Math.round(a * 255f);
                }
            }
        }
    }

    /** The 16x16 pattern used for small textures. */
    private static void drawVanilla(final byte[] out, final int mask, final float dust,
                                    final int[][] palette) {
        // This always writes exactly 16x16 pixels; draw passes only 16 px textures here.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                final int o = (y * 16 + x) * 4;
                int[] c = palette[0];
                float a = 0f;
                if (dust > 0.02f) {
                    final float edge = edgeDistance(mask, x, y, 16);
                    // The haze fades with edge distance: at dust 1 it is about 0.22 four pixels in
                    // and 0.17 at eight.
                    a = 0.16f * dust + 0.45f * dust * (float) Math.exp(-edge / 2f);
                    // Band depth wobbles by ±1 px over 2x2 blocks, so at dust 1 the solid band is
                    // 2.5 to 4.5 px deep.
                    final float depth = 1f + 2.5f * dust + (hash(x / 2, y / 2, 13) - 0.5f) * 2f;
                    if (edge < depth) {
                        c = palette[(int) (hash(x, y, 29) * 4) & 3];
                        a = 0.75f;
                    } else if (hash(x, y, 41) < 0.05f * dust) {
                        c = palette[(int) (hash(x, y, 53) * 4) & 3];
                        a = 0.9f;
                    }
                    if ((mask & FrostPattern.BOTTOM) != 0) {
                        // The drift is 2 or 3 px tall, rising to 5 px beside an exposed side and
                        // back to the base height by x = 6. It reaches full height from dust of
                        // about 0.71.
                        int full = 2 + (hash(x / 3, 0, 71) > 0.6f ? 1 : 0);
                        if ((mask & FrostPattern.LEFT) != 0) full = Math.max(full, 5 - x / 2);
                        if ((mask & FrostPattern.RIGHT) != 0) full = Math.max(full, 5 - (15 - x) / 2);
                        final int height = Math.round(full * Math.min(1f, dust * 1.4f));
                        final int fromBottom = 15 - y;
                        if (fromBottom < height) {
                            c = fromBottom == height - 1 ? palette[2]
                                    : fromBottom == 0 && height > 2 ? palette[3]
                                            : palette[(int) (hash(x, fromBottom, 67) * 2)];
                            a = 0.97f;
                        }
                    }
                }
                out[o]     = (byte) c[0];
                out[o + 1] = (byte) c[1];
                out[o + 2] = (byte) c[2];
                out[o + 3] = (byte) Math.round(Math.min(1f, a) * 255f);
            }
        }
    }

    /** Distance to the nearest exposed edge, in pixels; faces without exposed edges read "far from all". */
    private static float edgeDistance(final int mask, final int x, final int y, final int size) {
        // With no exposed edge d stays 2*size. The large path normalises this to 2, so cover goes
        // far below zero and only motes appear.
        float d = 2f * size;
        if ((mask & FrostPattern.TOP) != 0) d = Math.min(d, y);
        // The bottom edge counts at half distance, so dust climbs twice as far up from it as it
        // reaches in from other edges.
        if ((mask & FrostPattern.BOTTOM) != 0) d = Math.min(d, (size - 1 - y) * 0.5f); // bottom edge carries dust
        if ((mask & FrostPattern.LEFT) != 0) d = Math.min(d, x);
        if ((mask & FrostPattern.RIGHT) != 0) d = Math.min(d, size - 1 - x);
        return d;
    }

    /** Drift height in 32-unit grid steps for a column: shallow bands, deeper toward the exposed ends. */
    private static float driftHeight(final int mask, final float x, final float dust) {
        // At dust 1 with no exposed side the height is 4 to 6.5 grid units. Within 10 units of an
        // exposed side it can grow by up to 7 more. Below dust 1/3 the whole height scales by dust
        // * 3.
        float corner = 0f;
        if ((mask & FrostPattern.LEFT) != 0) corner = Math.max(corner, 1f - x / 10f);
        if ((mask & FrostPattern.RIGHT) != 0) corner = Math.max(corner, 1f - (31f - x) / 10f);
        final float bump = 0.5f + 0.5f * (float) Math.sin(x * 0.55f + 1.3f);
        return (1.5f + 2.5f * dust + 1.5f * bump + (2f + 5f * dust) * (float) Math.pow(corner, 1.5)
                + hash((int) x, 0, 71)) * Math.min(1f, dust * 3f);
    }

    /** Value noise in 0..1 on an 8-unit grid. */
    private static float blotch(final float x, final float y) {
        // This is bilinear value noise. Callers pass grid units, so blotches span 8 units, which
        // is 16 px at size 64.
        final int x0 = (int) Math.floor(x / 8f);
        final int y0 = (int) Math.floor(y / 8f);
        final float fx = x / 8f - x0;
        final float fy = y / 8f - y0;
        final float top = hash(x0, y0, 5) * (1f - fx) + hash(x0 + 1, y0, 5) * fx;
        final float bottom = hash(x0, y0 + 1, 5) * (1f - fx) + hash(x0 + 1, y0 + 1, 5) * fx;
        return top * (1f - fy) + bottom * fy;
    }

    /**
     * The result is deterministic per (x, y, salt), so redraws give the same texture, and
     * different salts give independent noise channels. The result lies in 0..1 inclusive.
     */
    private static float hash(final int x, final int y, final int salt) {
        int h = x * 0x27D4EB2D ^ y * 0x165667B1 ^ salt * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535f;
    }
}
