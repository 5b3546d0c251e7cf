package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Rain on a glass surface: resting drops, runners and trickles simulated on four wrapping panels and rasterized into
 * RGBA strips. Each panel is {@link #SLICES} strips wide, so the surface uploads {@link #STRIPS} strips in total.
 * {@link Detail} selects the tuning for the texture width.
 */
public final class RainSurface {
    public static final int SLICES = 4;
    public static final int PER_SIDE = 4;
    public static final int STRIPS = 4 * SLICES;
    /** Strip count simulated by the three-argument {@link #tick}. */
    public static final int SHARED = 8;
    private static final float CATCH_UP = 6.0f;

    /** Equal share for every panel. */
    private static final float[] EVEN = {1, 1, 1, 1};
    /** Runner speed factor on flat surfaces. */
    private float slide = 1.0f;
    /** No lean on any panel. */
    private static final float[] STILL = new float[4];

    /** Seconds per tick. */
    private static final float DT = 0.05f;
    /** Width of a collision-grid cell in pixels. */
    private static final int CELL = 16;
    // Drop colours: body, highlight and shadow.
    private static final int BODY = rgb(109, 133, 189);
    private static final int LIGHT = rgb(232, 240, 255);
    private static final int DARK = rgb(60, 88, 166);

    /** Resting bead drawings by size: L = highlight, B = body, D = shadow, '.' = empty. */
    private static final String[][] DRAWINGS = {
            null,
            {"B"},
            {"LB", "DD"},
            {".L.", "LBB", ".D."},
            {".LB.", "LBBB", "BBBB", ".DD."},
            {".LBB.", "LBBBB", "BBBBB", "BBBBB", ".DDD."},
            {"..LB..", ".LBBB.", "LBBBBB", "BBBBBB", ".BBBD.", "..DD.."},
            {"..LBB..", ".LBBBB.", "LBBBBBB", "BBBBBBB", "BBBBBBD", ".BBBBD.", "..DDD.."},
            {"..LLBB..", ".LBBBBB.", "LBBBBBBB", "BBBBBBBB", "BBBBBBBB", "BBBBBBBD", ".BBBBBD.", "..DDDD.."},
    };
    /** Per-size cell sets compiled from the drawings: {x, y, color role}. */
    private static final int[][][] SHAPES = new int[DRAWINGS.length][][];
    /** The size-2 bead used at 16px detail. */
    private static final int[][] SMALL_16 = shape(new String[]{"LB", "BD"});

    /** Per-resolution tuning of drop sizes, run thresholds and spawn rates. */
    public record Detail(
            int width, float[] sizes, int maxSize, int runSize, int runStart, int runMax, int runStop,
            float dropsPerSecond, int maxDrops
    ) {
        /**
         * sizes[i] is the chance that a new drop has size i + 1; each list sums to 1.
         */
        public static final Detail PIXELS_16 = new Detail(16, new float[]{0.62f, 0.38f}, 2, 2, 1, 2, 1, 6.0f, 50);
        public static final Detail PIXELS_32 = new Detail(32, new float[]{0.45f, 0.35f, 0.15f, 0.05f}, 5, 5, 2, 4, 2, 12.0f, 110);
        public static final Detail PIXELS_64 = new Detail(64, new float[]{0.30f, 0.28f, 0.22f, 0.12f, 0.06f, 0.02f}, 7, 7, 3, 6, 3, 26.0f, 240);

        /** Picks the tuning for a texture width. */
        public static Detail of(final int pixels) {
            // Widths 17 to 63 use the 32px tuning.
            return pixels >= 64 ? PIXELS_64 : pixels <= 16 ? PIXELS_16 : PIXELS_32;
        }

        /** Length scale: lengths and rates are authored for a 32px grid. */
        float k() {
            // Example: 16px gives 0.5 and 64px gives 2.
            return this.width / 32.0f;
        }
    }

    private final Detail detail;
    private final boolean flat;
    private final int width;
    private final int height;
    private final Panel[] panels = new Panel[SLICES];
    private final byte[][] stripPixels = new byte[STRIPS][];
    private int style = -1;
    private boolean empty = true;
    private int evening;

    public RainSurface(final Detail detail) {
        this(detail, false);
    }

    /** {@code flat} makes runners start slowly and scales their movement by {@link #setSlide}. */
    public RainSurface(final Detail detail, final boolean flat) {
        this.detail = detail;
        this.flat = flat;
        this.width = detail.width();
        // Strips are width × 4·width, and each panel raster is square, 4·width on a side. Example:
        // at 32px, strips are 32×128 and panels 128×128.
        this.height = this.width * SLICES;
        for (int i = 0; i < SLICES; i++) {
            // Panel i owns strips i·SLICES to i·SLICES + 3. A seeded Random makes each panel's
            // rain repeat for a given width.
            this.panels[i] = new Panel(i * SLICES, new Random(24301L + 7919L * i + this.width));
        }
        for (int strip = 0; strip < STRIPS; strip++) {
            this.stripPixels[strip] = new byte[this.width * this.height * 4];
        }
    }

    public int width() {
        return this.width;
    }

    /** Runner speed factor used on flat surfaces. */
    public void setSlide(final float slide) {
        this.slide = slide;
    }

    public boolean tick(final float rain, final float amount, final int style) {
        return this.tick(rain, amount, style, EVEN, STILL, SHARED);
    }

    /** Advances the simulation by one tick and redraws the panels that changed. Returns whether the strips need
     * uploading; false means nothing was drawn this tick or the last. */
    public boolean tick(final float rain, final float amount, final int style, final float[] shares, final float[] leans, final int slices) {
        // A style switch wipes everything, because each style's tick ignores the other style's
        // trickles and drawing rules.
        if (style != this.style) {
            this.clear();
            this.style = style;
        }
        // No rain amount: wipe the glass once, then stay idle.
        if (amount <= 0.0f) {
            if (this.empty) {
                return false;
            }
            // All four panels are wiped and redrawn transparent, including any the shared tick
            // never simulates.
            for (final Panel panel : this.panels) {
                panel.clear();
                panel.render(style);
                panel.changed = true;
            }
            this.empty = true;
            return true;
        }
        // While evening out, panels well below the average drop count spawn CATCH_UP times faster.
        float average = 0.0f;
        // Taken before the count goes down, so the last of the 100 ticks still boosts.
        final boolean evening = this.evening > 0;
        if (evening) {
            this.evening--;
            // Only the first slices / SLICES panels are simulated, and shares and leans need at
            // least that many entries. With SHARED = 8 these are panels 0 and 1; the others are
            // not advanced here.
            for (int i = 0; i < slices / SLICES; i++) {
                average += this.panels[i].drops.size();
            }
            // Example: panels with 50 and 10 drops average 30. While evening out, the 10-drop
            // panel (below 24) spawns CATCH_UP times faster. The drop cap is unaffected.
            average /= slices / SLICES;
        }
        boolean drawn = false;
        for (int i = 0; i < slices / SLICES; i++) {
            final Panel panel = this.panels[i];
            panel.share = shares[i];
            panel.lean = leans[i];
            panel.catchUp = evening && panel.drops.size() < average * 0.8f ? CATCH_UP : 1.0f;
            panel.changed = false;
            if (style == 1) {
                panel.tickStreaks(rain, amount);
            } else {
                panel.tickDrops(rain, amount);
            }
            if (panel.idle()) {
                if (!panel.renderedEmpty) {
                    panel.render(style); // one transparent pass over the stale pixels, then skip silently
                    panel.renderedEmpty = true;
                    panel.changed = true;
                }
                continue;
            }
            panel.renderedEmpty = false;
            panel.changed = true;
            drawn |= panel.render(style);
        }
        // Stays true for one more tick after drawing stops, so the strips cleared by the
        // transparent pass still get uploaded. After that it returns false until something draws.
        final boolean wet = drawn || !this.empty;
        this.empty = !drawn;
        return wet;
    }

    /** Boosts spawning on sparse panels for the next 100 ticks. */
    public void evenOut() {
        this.evening = 100;
    }

    /** Whether the last tick drew nothing. */
    public boolean dry() {
        return this.empty;
    }

    public void clear() {
        for (final Panel panel : this.panels) {
            panel.clear();
        }
    }

    /** Whether the panel holding {@code strip} was redrawn by the last tick. */
    public boolean changed(final int strip) {
        // Strips map to panels in blocks of SLICES: 0–3 is panel 0, 4–7 is panel 1.
        return this.panels[strip / SLICES].changed;
    }

    public int count(final int panel) {
        return this.panels[panel].drops.size() + this.panels[panel].trickles.size();
    }

    public byte[] pixels(final int strip) {
        return this.stripPixels[strip];
    }

    public int count() {
        int count = 0;
        for (final Panel panel : this.panels) {
            count += panel.drops.size() + panel.trickles.size();
        }
        return count;
    }

    public int running() {
        int count = 0;
        for (final Panel panel : this.panels) {
            for (final Drop drop : panel.drops) {
                count += drop.running ? 1 : 0;
            }
        }
        return count;
    }

    private static int rgb(final int r, final int g, final int b) {
        return r << 16 | g << 8 | b;
    }

    /** Compiles a drawing into {x, y, color role} triples: L = highlight role, B = body, D = shadow. */
    private static int[][] shape(final String[] rows) {
        final List<int[]> cells = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                switch (rows[y].charAt(x)) {
                    case 'L' -> cells.add(new int[]{x, y, 1});
                    case 'B' -> cells.add(new int[]{x, y, 0});
                    case 'D' -> cells.add(new int[]{x, y, 2});
                    default -> { }
                }
            }
        }
        return cells.toArray(new int[0][]);
    }

    static {
        // SHAPES[0] stays null, since size 0 has no drawing.
        for (int size = 1; size < DRAWINGS.length; size++) {
            SHAPES[size] = shape(DRAWINGS[size]);
        }
    }

    private static final class Drop {
        float x;
        float y;
        int size;
        float water; // area gathered through merges
        boolean running;
        float speed;
        float budget;
        boolean bright;
        int life = -1;
        int seed;
        int runAt;
        float pace = 1;
        int paceTicks;
        float lean;
        float leanLeft;
        int jitter;
        int jitterLeft;
        boolean gone;
        int dryTicks = -1;
        int dryTotal;
    }

    private static final class Trickle {
        int x;
        float y;
        int width;
        float speed;
        float left;
        float nextStep;
    }

    /** One side of the surface: {@link #SLICES} strips side by side with their own drops, trickles, trail and random
     * source, plus a column grid that limits collision checks to neighbouring cells. */
    private final class Panel {
        final Random random;
        /**
         * trail, alpha, color and rgba share the row-major index y·w + x, with rgba using four
         * bytes per pixel.
         */
        final float[] trail = new float[RainSurface.this.width * SLICES * RainSurface.this.height];
        final float[] alpha = new float[this.trail.length];
        // Colour of the strongest mark on each pixel.
        final int[] color = new int[this.trail.length];
        final byte[] rgba = new byte[this.trail.length * 4];
        final List<Drop> drops = new ArrayList<>();
        final List<Trickle> trickles = new ArrayList<>();
        final int w = RainSurface.this.width * SLICES;
        final int px = RainSurface.this.width;
        final int h = RainSurface.this.height;
        final int first;
        final List<List<Drop>> cells = new ArrayList<>();
        final Detail d = RainSurface.this.detail;
        final float k = RainSurface.this.detail.k();
        float dropCarry;
        float trickleCarry;
        float beadCarry;
        boolean trailLeft;
        boolean renderedEmpty;
        boolean changed;
        float share = 1.0f;
        float lean;
        float catchUp = 1.0f;

        Panel(final int first, final Random random) {
            this.first = first;
            this.random = random;
            // One column per CELL pixels, e.g. 8 columns at 32px (128 / 16).
            for (int i = 0; i < this.w / CELL; i++) {
                this.cells.add(new ArrayList<>());
            }
        }

        void sortCells() {
            for (final List<Drop> cell : this.cells) {
                cell.clear();
            }
            for (final Drop drop : this.drops) {
                if (!drop.running) {
                    this.cells.get(this.cell(drop.x)).add(drop);
                }
            }
        }

        int cell(final float x) {
            // The min puts x values at or past the last full column into the final cell.
            return Math.min(this.cells.size() - 1, (int) (x / CELL));
        }

        void clear() {
            this.drops.clear();
            this.trickles.clear();
            Arrays.fill(this.trail, 0.0f);
            this.trailLeft = false;
            // Resetting this makes the next tick draw one transparent pass over the emptied panel.
            this.renderedEmpty = false;
        }

        boolean idle() {
            return this.drops.isEmpty() && this.trickles.isEmpty() && !this.trailLeft;
        }

        float range(final float min, final float max) {
            return min + this.random.nextFloat() * (max - min);
        }

        /**
         * Java's % keeps the sign of the dividend, so negative results are shifted up by h.
         */
        float wrapY(float y) {
            y %= this.h;
            return y < 0.0f ? y + this.h : y;
        }

        /** Shortest signed distance across the vertical wrap. */
        float deltaY(final float from, final float to) {
            // Example with h = 128: from 120 to 4 gives −116, corrected to 12.
            float d = to - from;
            if (d > this.h / 2.0f) {
                d -= this.h;
            } else if (d < -this.h / 2.0f) {
                d += this.h;
            }

            return d;
        }

        float wrapX(float x) {
            x %= this.w;
            return x < 0.0f ? x + this.w : x;
        }

        /** Shortest signed distance across the horizontal wrap. */
        float deltaX(final float from, final float to) {
            float d = to - from;
            if (d > this.w / 2.0f) {
                d -= this.w;
            } else if (d < -this.w / 2.0f) {
                d += this.w;
            }

            return d;
        }

        void wet(final int x, final int y, final float strength) {
            // floorMod wraps both axes. A pixel keeps its strongest mark rather than a sum.
            final int i = Math.floorMod(y, this.h) * this.w + Math.floorMod(x, this.w);
            this.trail[i] = Math.max(this.trail[i], strength);
            this.trailLeft = true;
        }

        // -- drops: generate, collide, run, dry --

        void tickDrops(final float rain, final float amount) {
            final boolean raining = rain > 0.05f;
            final float strength = Math.min(rain, 1.4f);
            // The grid holds only drops resting at the start of the tick. Drops that land, are
            // shed or stop during this tick join it on the next call.
            this.sortCells();
            if (raining) {
                // Spawn rate scales with amount, rain strength, the panel's share and catch-up; past the cap new
                // drops can still merge into resting ones but are not added.
                this.dropCarry += this.d.dropsPerSecond() * SLICES * amount * strength * this.share * this.catchUp * DT;
                final int cap = (int) (this.d.maxDrops() * SLICES * amount * strength * this.share);
                while (this.dropCarry >= 1.0f) {
                    this.dropCarry -= 1.0f;
                    this.land(this.drops.size() < cap);
                }
            }
            // Indexed loop rather than for-each, because run() appends shed beads to drops during
            // the loop and an iterator would reject that. The appended beads are visited too, but
            // they are resting and get skipped.
            for (int i = 0; i < this.drops.size(); i++) {
                final Drop drop = this.drops.get(i);
                if (drop.running) {
                    if (!raining) {
                        // Once rain stops, a runner has at most 6·k rows of distance left.
                        drop.budget = Math.min(drop.budget, 6 * this.k);
                    }
                    this.run(drop, raining);
                }
            }
            this.drops.removeIf(drop -> drop.gone);
            this.dry(raining);
            this.fadeTrail(1.6f);
        }

        void land(final boolean room) {
            final float r = this.random.nextFloat();
            int size = 1;
            final float[] sizes = this.d.sizes();
            float sum = sizes[0];
            // Walks the cumulative chances and stops at sizes.length even if float rounding leaves
            // r above the total. Example at 32px: r = 0.7 passes 0.45 but not 0.80, so size 2.
            while (size < sizes.length && r >= sum) {
                sum += sizes[size++];
            }
            final Drop drop = new Drop();
            drop.size = size;
            drop.x = this.range(0, this.w);
            drop.y = this.range(0, this.h);
            drop.bright = this.random.nextBoolean();
            drop.seed = this.random.nextInt();
            // runSize, or one less 10% of the time, never above maxSize.
            drop.runAt = Math.min(this.d.maxSize(), this.d.runSize() - (this.random.nextFloat() < 0.1f ? 1 : 0));
            // A new drop landing on a resting one merges into it.
            final int cell = this.cell(drop.x);
            // Sizes never exceed 7, so the overlap reach is at most 5.95 px, under one 16 px cell.
            // The home column and its two wrapped neighbours therefore hold every candidate. Only
            // the first overlapping drop takes the new one.
            for (int dc = -1; dc <= 1; dc++) {
                for (final Drop existing : this.cells.get(Math.floorMod(cell + dc, this.cells.size()))) {
                    if (!existing.running && !existing.gone && this.overlap(existing, drop)) {
                        this.merge(existing, drop);
                        return;
                    }
                }
            }
            if (room) {
                this.drops.add(drop);
            }
        }

        boolean overlap(final Drop a, final Drop b) {
            final float dx = this.deltaX(a.x, b.x);
            final float dy = this.deltaY(a.y, b.y);
            // Drops overlap when their centres are closer than 85% of their mean size. Example:
            // two size-2 drops within 1.7 px.
            final float reach = (a.size + b.size) * 0.5f * 0.85f;
            return dx * dx + dy * dy < reach * reach;
        }

        void merge(final Drop into, final Drop other) {
            // water is area, and a drop that never merged counts as size². The centre moves toward
            // the other drop by its area share, and the new size is the square root of the total.
            // Example: two size-2 drops give 4 + 4 = 8, size round(2.83) = 3, centred halfway.
            final float a = into.water > 0 ? into.water : into.size * into.size;
            final float b = other.water > 0 ? other.water : other.size * other.size;
            final float share = b / (a + b);
            into.x = this.wrapX(into.x + this.deltaX(into.x, other.x) * share);
            into.y = this.wrapY(into.y + this.deltaY(into.y, other.y) * share);
            into.water = a + b;
            final int merged = Math.round((float) Math.sqrt(into.water));
            // Fresh water restarts drying.
            into.dryTicks = -1;
            // A drop with runAt 0 would count as grown on any merge, so it gets the normal
            // threshold first.
            if (into.runAt == 0) {
                into.runAt = this.d.runSize();
            }
            if (into.running) {
                // A runner that picks up water grows, gains distance and speeds up.
                into.size = Math.min(this.d.runMax(), merged);
                into.budget += 10 * this.k;
                // Each pickup adds 8% speed, capped at 45·k px/s, or 4·k on flat surfaces.
                into.speed = Math.min(into.speed * 1.08f, (RainSurface.this.flat ? 4.0f : 45.0f) * this.k);
            } else {
                into.size = Math.min(this.d.maxSize(), merged);
                if (into.size >= into.runAt && RainSurface.this.flat) {
                    // On a flat surface a grown drop starts as a slow runner and keeps its size.
                    into.running = true;
                    into.speed = this.range(1.2f, 2.4f) * this.k;
                    into.budget = this.range(40, 100) * this.k;
                    into.pace = 1;
                    into.paceTicks = 0;
                    into.leanLeft = 0;
                } else if (into.size >= into.runAt) {
                    into.running = true;
                    // A non-flat drop that reaches runAt sheds most of its water and starts at
                    // runStart or runStart + 1. water is reset to match.
                    into.size = this.d.runStart() + (this.random.nextFloat() < 0.4f ? 1 : 0);
                    into.water = into.size * into.size;
                    into.speed = this.range(14, 30) * this.k;
                    into.budget = this.range(20, 60) * this.k;
                    into.pace = 1;
                    into.paceTicks = 0;
                    into.leanLeft = 0;
                }
            }
        }

        void run(final Drop drop, final boolean raining) {
            if (--drop.paceTicks <= 0) {
                // Runners hesitate: sometimes they stop for a while, otherwise they pick a new pace.
                if (this.random.nextFloat() < 0.22f) {
                    drop.pace = 0;
                    drop.paceTicks = 3 + this.random.nextInt(10);
                } else {
                    drop.pace = this.range(0.45f, 1.5f);
                    drop.paceTicks = 4 + this.random.nextInt(12);
                }
            }
            // Pixels moved this tick. Example: 20 px/s at pace 1 gives 20 × 0.05 = 1 px. Without
            // rain this is 0.8×, and on flat surfaces it is scaled by slide.
            final float move = drop.speed * drop.pace * DT * (raining ? 1 : 0.8f) * (RainSurface.this.flat ? RainSurface.this.slide : 1);
            final int fromRow = (int) Math.floor(drop.y);
            drop.y += move;
            final int toRow = (int) Math.floor(drop.y);
            // The work runs once per pixel row crossed, so budget, wander, beads and trail do not
            // depend on how far a tick moves. y stays unwrapped until after the loop, and wet()
            // wraps rows itself.
            for (int row = fromRow + 1; row <= toRow; row++) {
                // Sideways wander that follows the panel's lean.
                drop.leanLeft -= 1;
                if (drop.leanLeft <= 0) {
                    // Lean in px per row, clamped to ±0.9. It is 70% of the panel lean plus noise,
                    // renewed every 6–20·k rows.
                    drop.lean = Math.max(-0.9f, Math.min(0.9f, this.range(-0.3f, 0.3f) + 0.7f * this.lean));
                    drop.leanLeft = this.range(6, 20) * this.k;
                }
                drop.x = this.wrapX(drop.x + drop.lean);

                this.leaveTrail(drop, row);

                // Now and then a runner leaves a small bead beside its path.
                if (this.random.nextFloat() < (0.02f + 0.01f * drop.size) / this.k) {
                    final Drop tiny = new Drop();
                    tiny.size = 1;
                    final int half = Math.max(1, Math.round(drop.size * 0.3f));
                    tiny.x = this.wrapX(Math.round(drop.x) + (this.random.nextBoolean() ? half : -half));
                    // One runner height above the crossed row, behind the head.
                    tiny.y = this.wrapY(row - (float) this.runnerHeight(drop));
                    tiny.bright = this.random.nextBoolean();
                    tiny.runAt = this.d.runSize();
                    this.drops.add(tiny);
                }

                // Each row costs budget; when it runs out the runner shrinks, and below runStop it comes to rest.
                drop.budget -= 1;
                if (drop.budget <= 0) {
                    drop.size--;
                    drop.water = drop.size * drop.size;
                    drop.budget = this.range(20, 60) * this.k;
                    if (drop.size < this.d.runStop()) {
                        drop.running = false;
                        drop.size = Math.max(1, drop.size);
                        drop.water = drop.size * drop.size;
                        // Stops stepping rows for this tick, while y keeps the full move.
                        break;
                    }
                }
            }
            drop.y = this.wrapY(drop.y);

            // Resting drops the runner touches are absorbed.
            final int cell = this.cell(drop.x);
            for (int dc = -1; dc <= 1; dc++) {
                for (final Drop other : this.cells.get(Math.floorMod(cell + dc, this.cells.size()))) {
                    if (other != drop && !other.running && !other.gone && this.overlap(drop, other)) {
                        other.gone = true;
                        this.merge(drop, other);
                    }
                }
            }
        }

        int runnerHeight(final Drop drop) {
            // Stopped runners draw shorter. Example: size 4 is 5 rows at pace 1 and 4 rows at pace
            // 0.
            return drop.size + Math.round(drop.size * 0.25f * Math.min(1, drop.pace));
        }

        // -- trail: the fading wet path behind runners and trickles --
        // Marks the row a runner crosses, about as wide as the runner with a little random jitter.
        void leaveTrail(final Drop drop, final int row) {
            if (--drop.jitterLeft <= 0) {
                drop.jitter = this.random.nextInt(3) - 1;
                drop.jitterLeft = Math.round((4 + this.random.nextInt(8)) * this.k);
            }
            // About 55% of the runner width, ±1 from jitter, never below 1. Example: size 5 gives
            // 3 before jitter.
            final int width = Math.max(1, Math.round(drop.size * 0.55f) + drop.jitter);
            // Wider trails start above 1 and so last longer. At the drop-style fade of 0.03125 per
            // tick, a width-3 trail at 1.24 lasts about 40 ticks.
            final float wetness = 1 + 0.12f * (width - 1);
            final int left = Math.round(drop.x - (width - 1) / 2.0f);
            final int y = row - drop.size / 2;
            for (int i = 0; i < width; i++) {
                // The outer cells of a wide trail are fainter.
                final boolean edge = width >= 3 && (i == 0 || i == width - 1);
                this.wet(left + i, y, edge ? wetness * 0.6f : wetness);
            }
        }

        // -- evaporation: drops with a life expire; without rain, resting drops dry up over time --

        void dry(final boolean raining) {
            // Backward, so remove(i) does not skip the next drop.
            for (int i = this.drops.size() - 1; i >= 0; i--) {
                final Drop drop = this.drops.get(i);
                // Drops with a life count down in any weather and are removed on reaching 0.
                if (drop.life >= 0 && --drop.life <= 0) {
                    this.drops.remove(i);
                } else if (raining) {
                    drop.dryTicks = -1;
                } else if (!drop.running) {
                    if (drop.dryTicks < 0) {
                        // Drying time in ticks, at 20 per second. Example: size equal to maxSize
                        // with factor 1 gives 20 × 26 = 520 ticks; size 1 of 5 at 0.7 gives 176.
                        // The first dry tick only sets the timer.
                        drop.dryTotal = (int) (20 * (6 + 20 * drop.size / (float) this.d.maxSize() * this.range(0.7f, 1.0f)));
                        drop.dryTicks = drop.dryTotal;
                    } else if (--drop.dryTicks <= 0) {
                        this.drops.remove(i);
                    }
                }
            }
        }

        void fadeTrail(final float seconds) {
            if (!this.trailLeft) {
                return;
            }
            // A mark of 1 fades out in the given seconds. trailLeft clears when no mark remains,
            // which lets the panel go idle.
            final float step = DT / seconds;
            boolean left = false;
            for (int i = 0; i < this.trail.length; i++) {
                if (this.trail[i] > 0) {
                    this.trail[i] = Math.max(0, this.trail[i] - step);
                    left |= this.trail[i] > 0;
                }
            }
            this.trailLeft = left;
        }

        // -- streaks: rain style -- thin trickles plus small beads --

        void tickStreaks(final float rain, final float amount) {
            final boolean raining = rain > 0.05f;
            final float strength = Math.min(rain, 1.4f);
            if (raining) {
                // Fractional spawns carry over to the next tick.
                this.trickleCarry += 20.0f * this.k * amount * strength * this.share * DT;
                while (this.trickleCarry >= 1.0f) {
                    this.trickleCarry -= 1.0f;
                    if (this.trickles.size() < 120.0f * this.k * amount) {
                        this.startTrickle();
                    }
                }
                // Beads scale with area (k²): 0.48 per tick at 32px and 1.92 at 64px.
                this.beadCarry += 9.6f * this.k * this.k * amount * strength * this.share * DT;
                while (this.beadCarry >= 1.0f) {
                    this.beadCarry -= 1.0f;
                    if (this.drops.size() < 96.0f * this.k * this.k * amount * strength) {
                        final Drop bead = new Drop();
                        // Size-2 beads appear only when k > 1, that is at 64px.
                        bead.size = this.k > 1.0f && this.random.nextFloat() < 0.3f ? 2 : 1;
                        bead.x = this.range(0, this.w);
                        bead.y = this.range(0, this.h);
                        bead.bright = true;
                        this.drops.add(bead);
                    }
                }
            }
            // Backward, because spent trickles are removed inside the loop.
            for (int i = this.trickles.size() - 1; i >= 0; i--) {
                final Trickle trickle = this.trickles.get(i);
                final int fromRow = (int) Math.floor(trickle.y);
                trickle.y += trickle.speed * DT;
                final int toRow = (int) Math.floor(trickle.y);
                // Painting stops once the trickle's length is used up, even if it moved further.
                for (int row = fromRow + 1; row <= toRow && trickle.left > 0; row++) {
                    for (int dx = 0; dx < trickle.width; dx++) {
                        this.wet(trickle.x + dx, row, 1);
                    }
                    trickle.left -= 1;
                    trickle.nextStep -= 1;
                    if (trickle.nextStep <= 0) {
                        // Trickles step sideways now and then, biased toward the lean.
                        final float wind = Math.abs(this.lean);
                        if (this.random.nextFloat() < 0.45f + 0.5f * wind) {
                            // Example: with lean 0.4 a step happens on 65% of checks, to the right
                            // 80% of the time. A lean of 1 or more steps on every check.
                            final boolean right = this.random.nextFloat() < 0.5f + 0.5f * Math.signum(this.lean) * Math.min(1, wind * 1.5f);
                            trickle.x = Math.floorMod(trickle.x + (right ? 1 : -1), this.w);
                        }
                        // A stronger lean makes the steps more frequent.
                        trickle.nextStep = this.range(10, 18) * this.k * (1 - 0.7f * Math.min(1, wind));
                    }
                }
                trickle.y = this.wrapY(trickle.y);
                if (trickle.left <= 0) {
                    // A spent trickle leaves a short-lived bead.
                    this.trickles.remove(i);
                    final Drop bead = new Drop();
                    bead.size = trickle.width;
                    bead.x = this.wrapX(trickle.x + (trickle.width - 1) / 2.0f);
                    bead.y = trickle.y;
                    bead.bright = true;
                    // The bead lasts 40–99 ticks, 2–5 seconds.
                    bead.life = (int) this.range(40, 100);
                    this.drops.add(bead);
                }
            }
            this.dry(raining);
            this.fadeTrail(2.4f);
        }

        void startTrickle() {
            final Trickle trickle = new Trickle();
            trickle.width = this.random.nextFloat() < 0.85f ? 1 : 2;
            trickle.x = this.random.nextInt(this.w);
            trickle.y = this.range(0, this.h);
            // 30–80·k px/s, 25% faster when two pixels wide.
            trickle.speed = this.range(30, 80) * this.k * (1 + 0.25f * (trickle.width - 1));
            trickle.left = this.range(10, 44) * this.k;
            trickle.nextStep = this.range(10, 18) * this.k;
            this.trickles.add(trickle);
        }

        // -- render: keep the strongest mark per pixel, then pack RGBA --

        void put(final int x, final int y, final int color, final float alpha) {
            final int i = Math.floorMod(y, this.h) * this.w + Math.floorMod(x, this.w);
            // The test is strictly greater: at equal alpha the earlier mark keeps the pixel, so
            // draw order settles ties.
            if (alpha > this.alpha[i]) {
                this.alpha[i] = alpha;
                this.color[i] = color;
            }
        }

        /** Draws a running drop as an elongated teardrop: highlight on the left, shadow on the right and on the
         * leading row. */
        void drawRunner(final Drop drop) {
            final int width = drop.size;
            final int height = this.runnerHeight(drop);
            // The head's lowest row sits at round(seam), and the body extends up height − 1 rows.
            final float seam = drop.y + (width - 1) / 2.0f;
            final int top = Math.round(seam) - height + 1;
            for (int row = 0; row < height; row++) {
                final float v = (row + 0.5f) / height;
                // Narrow tail widening toward a rounded head.
                final float u = (v - 0.65f) / 0.35f;
                final float factor = v < 0.65f
                        ? 0.35f + 0.65f * (float) Math.sin((v / 0.65f) * Math.PI / 2.0)
                        : (float) Math.sqrt(1.0f - u * u * 0.64f);
                final float half = (width / 2.0f) * factor;
                // Small per-row offsets taken from the seed make the edges uneven.
                final float shift = (((drop.seed >>> row % 16 * 2) & 3) - 1.5f) * 0.22f;
                final int left = Math.round(drop.x - half + shift);
                // Every row gets at least one pixel.
                final int right = Math.max(left, Math.round(drop.x + half + shift) - 1);
                for (int xx = left; xx <= right; xx++) {
                    final int y = top + row;
                    // Above 16px the whole leading row is shadow; at 16px only its right cell.
                    if (row == height - 1 && (this.px > 16 || xx == right) || v > 0.7f && xx == right && right > left) {
                        this.put(xx, y, RainSurface.DARK, 0.9f);
                    } else if (xx == left && right > left && v > 0.2f && v < 0.62f) {
                        this.put(xx, y, RainSurface.LIGHT, 0.95f);
                    } else {
                        this.put(xx, y, RainSurface.BODY, 0.6f);
                    }
                }
            }
        }

        /** Rasterizes trail, drops and trickles, packs them into RGBA and copies them into this panel's strips.
         * Returns whether any pixel is visible. */
        boolean render(final int style) {
            // Alpha is rebuilt on every render but colour is not; packing ignores colour wherever
            // alpha is 0.
            Arrays.fill(this.alpha, 0);
            final boolean streaks = style == 1;
            // The trail goes first so drops draw over it.
            for (int i = 0; i < this.trail.length; i++) {
                final float t = this.trail[i];
                if (t > 0.02f) {
                    final float wet = Math.min(1, t);
                    // Trail alpha tops out at 0.36 in drop style and 0.62 in rain style, so later
                    // marks replace it only where their alpha is higher.
                    this.alpha[i] = streaks ? 0.22f + 0.4f * wet : 0.12f + 0.24f * wet;
                    this.color[i] = RainSurface.BODY;
                }
            }
            for (final Drop drop : this.drops) {
                int size = drop.size;
                if (drop.dryTicks >= 0) {
                    // Full size for the first 40% of drying, then shrinking with the ticks left,
                    // never below 1. Example: size 5, dryTotal 200, dryTicks 60 gives 60 / 120 =
                    // 0.5, so ceil(2.5) = 3.
                    size = Math.max(1, (int) Math.ceil(size * Math.min(1.0f, drop.dryTicks / (drop.dryTotal * 0.6f))));
                }

                // Rain style: beads are short bars with a shadow row below.
                if (streaks) {
                    // In rain style every drop is drawn as a bar, runners included.
                    final int x = Math.round(drop.x - (size - 1) / 2.0f);
                    final int y = (int) Math.floor(drop.y);
                    for (int dx = 0; dx < size; dx++) {
                        this.put(x + dx, y, dx == 0 ? RainSurface.LIGHT : RainSurface.BODY, 0.8f);
                        this.put(x + dx, y + 1, RainSurface.DARK, 0.6f);
                    }

                    continue;
                }

                if (drop.running) {
                    this.drawRunner(drop);
                } else if (size == 1) {
                    this.put(Math.round(drop.x), (int) Math.floor(drop.y), drop.bright ? RainSurface.LIGHT : RainSurface.BODY, drop.bright ? 0.85f : 0.65f);
                } else {
                    // This branch sees only sizes 2 and up, so the null SHAPES[0] is never read.
                    size = Math.min(size, RainSurface.SHAPES.length - 1);
                    final int left = Math.round(drop.x - (size - 1) / 2.0f);
                    final int top = Math.round(drop.y - (size - 1) / 2.0f);
                    // At 16px the size-2 bead uses its own drawing.
                    for (final int[] cell : size == 2 && this.px <= 16 ? RainSurface.SMALL_16 : RainSurface.SHAPES[size]) {
                        switch (cell[2]) {
                            case 1 -> this.put(left + cell[0], top + cell[1], RainSurface.LIGHT, 0.95f);
                            case 2 -> this.put(left + cell[0], top + cell[1], RainSurface.DARK, 0.9f);
                            default -> this.put(left + cell[0], top + cell[1], RainSurface.BODY, 0.6f);
                        }
                    }
                }
            }
            for (final Trickle trickle : this.trickles) {
                final int y = (int) Math.floor(trickle.y);
                for (int dx = 0; dx < trickle.width; dx++) {
                    this.put(trickle.x + dx, y, dx == 0 ? RainSurface.LIGHT : RainSurface.BODY, 0.9f);
                    this.put(trickle.x + dx, y + 1, RainSurface.DARK, 0.75f);
                }
            }
            boolean any = false;
            for (int i = 0; i < this.alpha.length; i++) {
                final float a = this.alpha[i];
                // Transparent pixels get the body colour instead of stale colour from earlier
                // frames.
                final int c = a > 0 ? this.color[i] : RainSurface.BODY;
                final int o = i * 4;
                this.rgba[o] = (byte) (c >> 16);
                this.rgba[o + 1] = (byte) (c >> 8);
                this.rgba[o + 2] = (byte) c;
                this.rgba[o + 3] = (byte) Math.round(a * 255);
                any |= a > 0;
            }
            for (int s = 0; s < SLICES; s++) {
                final byte[] strip = RainSurface.this.stripPixels[this.first + s];
                for (int y = 0; y < this.h; y++) {
                    // Strip s takes columns s·px through (s + 1)·px − 1 of every row, giving a
                    // strip px wide and h tall.
                    System.arraycopy(this.rgba, (y * this.w + s * this.px) * 4, strip, y * this.px * 4, this.px * 4);
                }
            }

            return any;
        }
    }
}
