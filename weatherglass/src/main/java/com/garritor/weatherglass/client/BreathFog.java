package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

/**
 * Draws the breath fog: a near-white, low-opacity cloud with a ragged edge, composited
 * into a sprite one patch at a time.
 */
public final class BreathFog {

    /** Radius of a patch's cloud, as a fraction of the patch. */
    private static final float RX = 0.30f;
    private static final float RY = 0.24f;

    /**
     * The colour of breath: a near-white with a faint cool cast, whitened further by the
     * breath whiteness setting.
     */
    private static final int[] BREATH_COLOUR = { 232, 240, 246 };

    private BreathFog() {}

    /**
     * Composite one breath spot into {@code out}.
     *
     * @param growth how far the fog has built up; a higher value makes the cloud larger
     *               and stronger.
     * @param seed   seeds the edge noise, so the same seed gives the same ragged rim.
     */
    public static void drawPatch(byte[] out, int size, int du, int dv, float u, float v,
                                 float growth, int seed) {
        WeatherGlassConfig cfg = WeatherGlassConfig.get();

        // The cloud grows with the fog amount.
        float spread = 0.55f + 0.45f * growth;
        // Growth 0 gives spread 0.55 and radii of 0.165 by 0.132 of a patch; growth 1 gives the
        // full 0.30 by 0.24.
        float baseRx = RX * spread;
        float baseRy = RY * spread;
        // Full strength from growth 1 / 1.3, about 0.77, upward.
        float alphaScale = Math.min(1f, growth * 1.3f);
        float opacity = cfg.breathOpacity / 100f;

        // Whiten the breath colour once per spot, outside the pixel loop.
        int[] colour = FrostPattern.whitened(BREATH_COLOUR, cfg.breathWhite);

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixel centre in patch units, shifted by the patch's place (du, dv) and measured
                // from the spot centre (u, v), so one spot can spread over neighbouring patches.
                float fu = (x + 0.5f) / size + du - u;
                float fv = (y + 0.5f) / size + dv - v;

                // Whole-sprite pixel coordinates keep the rim lined up across patch borders.
                float n = noise(x + du * size, y + dv * size, seed);
                float d = (float) Math.sqrt(fu / baseRx * (fu / baseRx) + fv / baseRy * (fv / baseRy)) + n;
                // Pixels outside the ragged ellipse are left as they were.
                if (d >= 1f) {
                    continue;
                }

                // A cloud thin at its edge and a touch more solid towards its centre.
                float smooth = 1f - d * d;
                // Full where d is under about 0.61.
                float cloud = Math.min(1f, smooth * 1.6f);

                // At most 56 of 255 even at full opacity and build-up; breathOpacity 50 gives 28.
                int alpha = Math.round(56f * opacity * cloud * alphaScale);
                if (alpha <= 0) {
                    continue;
                }
                // Four bytes per pixel, colour then alpha; a drawn pixel overwrites what was
                // there.
                int o = (y * size + x) * 4;
                out[o] = (byte) colour[0];
                out[o + 1] = (byte) colour[1];
                out[o + 2] = (byte) colour[2];
                out[o + 3] = (byte) Math.min(255, alpha);
            }
        }
    }

    /**
     * Returns -0.12 to 0.12: 16 bits scaled to 0..0.24, then shifted down.
     */
    private static float noise(int x, int y, int seed) {
        int h = x * 668265261 ^ y * 374761393 ^ seed;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        // Ragged but gentle, so the cloud has a soft edge rather than a hard circle.
        return ((h >>> 8) & 0xFFFF) / 65535f * 0.24f - 0.12f;
    }
}
