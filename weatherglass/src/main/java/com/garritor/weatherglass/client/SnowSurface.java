package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Pixel snow for the glass faces, painted flake by flake into RGBA buffers, one per strip.
 * Every flake is one of the shapes below. Flakes melt away 20 to 60 seconds after the snow
 * lets up, and all of them are wiped when the precipitation ends.
 */
public final class SnowSurface {
    /**
     * 20 ticks per second.
     */
    private static final float DT = 0.05F; //one tick in seconds

    private static final int WHITE = 0xFFFFFF;
    private static final int POWDER = 0xECFBFB;
    private static final int ICE = 0xBCD4FF;
    /** Chance of each flake size, by buffer width: mostly tiny, large ones rare. */
    private static final float[] KINDS_FULL = {0.45F, 0.25F, 0.20F, 0.10F}; //64 and above
    private static final float[] KINDS_SMALL = {0.60F, 0.25F, 0.12F, 0.03F}; //between 16 and 64
    private static final float[] KINDS_TINY = {0.80F, 0.15F, 0.05F, 0.00F}; //16 and below: mostly powder

    /** Dot offsets, colour and opacity in percent per flake size. */
    private static final int[][][] SHAPES = {
        { {0, 0, WHITE, 90} }, //powder: one dot
        { {0, 0, WHITE, 90}, {1, 1, POWDER, 75} }, //speck: two dots
        { //wisp: a small plus
            {0, 0, WHITE, 95},
            {-1, 0, POWDER, 80}, {1, 0, POWDER, 80}, {0, -1, POWDER, 80}, {0, 1, POWDER, 80} },
        { //flake: a star with a pale icy rim
            {0, 0, WHITE, 95},
            {-1, 0, WHITE, 85}, {1, 0, WHITE, 85}, {0, -1, WHITE, 85}, {0, 1, WHITE, 85},
            {-2, 0, ICE, 70}, {2, 0, ICE, 70}, {0, -2, ICE, 70}, {0, 2, ICE, 70},
            {-1, -1, ICE, 60}, {1, -1, ICE, 60}, {-1, 1, ICE, 60}, {1, 1, ICE, 60} }
    };

    /** Buffers per surface, each with its own seed. */
    public static final int STRIPS = 8;
    private final Strip[] strips = new Strip[STRIPS];

    private final int width;
    private final int height;
    private final float k; //width scale relative to the 32 reference texture
    private final float[] kinds; //chance per size
    private boolean empty = true; //no flake on any strip, the buffers already read all clear

    public SnowSurface(int width) {
        this.width = width;
        // Example: width 32 gives a 32x128 buffer, 4096 pixels, 16384 RGBA bytes per strip.
        this.height = width * 4;
        // Rates and caps scale with k squared, that is with area. Width 64 gives k 2 and four
        // times the flakes; width 16 gives k 0.5 and a quarter.
        this.k = width / 32.0F;
        // Exactly 64 uses the full table; exactly 16 uses the tiny one.
        this.kinds = width >= 64 ? KINDS_FULL : width <= 16 ? KINDS_TINY : KINDS_SMALL;
        for (int i = 0; i < this.strips.length; i++) { //own seed per strip, or the faces would look tiled
            // The seed depends only on index and width, so surfaces of the same width get the same
            // flake sequence.
            this.strips[i] = new Strip(new Random(23055L + 104729L * i + width));
        }
    }

    public int width() {
        return this.width;
    }

    /** Accumulates and melts the snow for one tick, true when any strip was repainted. */
    public boolean tick(float snow, float amount) {
        if (amount <= 0.0F) {
            if (this.empty) return false; //already all clear, nothing to melt away
            // The loop still runs after clear, so each fresh strip paints its empty buffer once
            // and empty is updated.
            clear(); //without precipitation the snow is wiped at once
        }
        boolean any = false;
        boolean flakes = false;
        for (Strip strip : this.strips) {
            any |= strip.tick(snow, amount);
            flakes |= !strip.flakes.isEmpty();
        }
        this.empty = !flakes;
        return any;
    }

    /** Whether a strip was repainted this tick. */
    public boolean changed(int strip) {
        return this.strips[strip].changed;
    }

    /** Wipes all strips, each repaints on its next tick. */
    public void clear() {
        for (Strip strip : this.strips) {
            strip.flakes.clear();
            strip.fresh = true;
        }
    }

    public byte[] pixels(int strip) {
        return this.strips[strip].rgba;
    }

    /** Flakes lying on all strips. */
    public int count() {
        int n = 0;
        for (Strip strip : this.strips) n += strip.flakes.size();
        return n;
    }

    /** A flake lying on the glass. */
    private static final class Flake {
        int x;
        int y;
        int kind; //index into SHAPES, the large ones rare
        int life = -1; //-1 while it snows; afterwards ticks left until it has melted
        int lifeTotal; //melting time in ticks
    }

    private final class Strip {
        final Random random;
        final List<Flake> flakes = new ArrayList<>();
        final float[] alpha;
        final int[] color;
        final byte[] rgba;
        float carry;
        boolean renderedEmpty; //the all-transparent buffer already shown, uploads paused
        boolean changed; //painted a new image this tick

        boolean fresh = true; //nothing was drawn yet, paint even without pending changes
        Strip(Random random) {
            this.random = random;
            this.alpha = new float[SnowSurface.this.width * SnowSurface.this.height];
            this.color = new int[this.alpha.length];
            this.rgba = new byte[this.alpha.length * 4];
        }

        /** Spawns and melts this strip's flakes, true when the buffer was painted. */
        boolean tick(float snow, float amount) {
            this.changed = false;
            boolean dirty = this.fresh; //first paint, or it would never reach the GPU once clear
            boolean snowing = snow > 0.05F; //barely any snow counts as none
            if (snowing) {
                //landing rate per area and second, capped by a flake count that grows with the snowfall
                float strength = Math.min(snow, 1.4F);
                // Example: k 1, amount 1 and snow 1 add 0.3 per tick, about one flake every 3.3
                // ticks or 6 per second. The cap is 140 flakes, and 196 at the strength limit of
                // 1.4.
                this.carry += 6.0F * SnowSurface.this.k * SnowSurface.this.k * amount * strength * DT;
                int cap = (int) (140.0F * SnowSurface.this.k * SnowSurface.this.k * amount * strength);
                // Carry is spent even at the cap, so flakes do not rush in all at once when the
                // cap rises.
                while (this.carry >= 1.0F) {
                    this.carry -= 1.0F;
                    if (this.flakes.size() < cap) {
                        land();
                        dirty = true;
                    }
                }
            }
            // Runs backwards so that remove(i) skips no flake.
            for (int i = this.flakes.size() - 1; i >= 0; i--) {
                Flake flake = this.flakes.get(i);
                dirty |= fading(flake);
                if (snowing) {
                    flake.life = -1; //snowing again, nothing melts
                }
                else if (flake.life < 0) {
                    // 400 to 1200 ticks.
                    flake.lifeTotal = 20 * (20 + this.random.nextInt(41)); //melts away 20 to 60 seconds after the snow lets up
                    flake.life = flake.lifeTotal;
                }
                else {
                    if (--flake.life <= 0) {
                        this.flakes.remove(i);
                        dirty = true;
                        continue;
                    }
                }
                dirty |= fading(flake);
            }

            if (this.flakes.isEmpty()) {
                // Once the empty buffer has been painted, later ticks return false and changed
                // stays false, so uploads stop.
                if (this.renderedEmpty) return false; //already the empty buffer, nothing to upload
                this.renderedEmpty = true;
                dirty = true;
            }
            else {
                this.renderedEmpty = false;
            }
            if (!dirty) return false;
            this.fresh = false;
            render();
            this.changed = true;
            return true;
        }

        /** A flake in the fading phase (final 40% of its life) changed its look. */
        private static boolean fading(Flake flake) {
            // Example: with lifeTotal 400, a flake fades once fewer than 160 ticks are left, and
            // the strip repaints on every one of those ticks.
            return flake.life >= 0 && flake.life < flake.lifeTotal * 0.4F;
        }

        void land() {
            float r = this.random.nextFloat();
            int kind = 0;
            float sum = SnowSurface.this.kinds[0];
            while (kind < SnowSurface.this.kinds.length - 1 && r >= sum) {
                kind++;
                sum += SnowSurface.this.kinds[kind];
            }
            Flake flake = new Flake();
            flake.kind = kind;
            // Flake arms reach two dots out, so margin 3 keeps them inside. Example: width 16
            // gives x = 3 + nextInt(10), that is 3 to 12. The width must exceed twice the margin,
            // or nextInt gets a non-positive bound.
            int margin = kind >= 3 ? 3 : 2; //keeps the arms of the largest flakes inside the buffer
            flake.x = margin + this.random.nextInt(SnowSurface.this.width - 2 * margin); //snow never piles up on the frame
            // Any y is allowed because render wraps rows with floorMod.
            flake.y = this.random.nextInt(SnowSurface.this.height); //any height, rows wrap around
            this.flakes.add(flake);
        }

        /** Rasterizes the flakes into this strip's image, true when anything is painted at all. */
        boolean render() {
            Arrays.fill(this.alpha, 0.0F);

            int w = SnowSurface.this.width;
            int h = SnowSurface.this.height;
            for (Flake flake : this.flakes) {
                float fade = 1.0F;
                int kind = flake.kind;
                if (flake.life >= 0) { //melting flake fades, in its last quarter only specks
                    float left = (float) flake.life / flake.lifeTotal;
                    // Full opacity until 40% of the life is left, then linear down to 0. Example:
                    // left 0.2 gives fade 0.5.
                    fade = Math.min(1.0F, left / 0.4F);
                    if (left < 0.25F) kind = Math.min(kind, 1);
                }
                for (int[] cell : SHAPES[kind]) {
                    int x = flake.x + cell[0];
                    if (x < 0 || x >= w) continue; //no wrapping across the frame line
                    int i = Math.floorMod(flake.y + cell[1], h) * w + x;
                    float a = cell[3] / 100.0F * fade;
                    // Where dots overlap, the strongest alpha wins and brings its colour.
                    if (a > this.alpha[i]) {
                        this.alpha[i] = a;
                        this.color[i] = cell[2];
                    }
                }
            }

            boolean any = false;
            for (int i = 0; i < this.alpha.length; i++) {
                float a = this.alpha[i];
                int c = a > 0.0F ? this.color[i] : WHITE; //transparent pixels stay white, no coloured halos at the gaps
                int o = i * 4;
                this.rgba[o] = (byte) (c >> 16);
                this.rgba[o + 1] = (byte) (c >> 8);
                this.rgba[o + 2] = (byte) c;
                this.rgba[o + 3] = (byte) Math.round(a * 255.0F);
                any |= a > 0.0F;
            }
            return any;
        }
    }

}
