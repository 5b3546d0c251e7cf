/*
 * Builds the atlas sprite ids for weather films on glass at three detail slots (16, 32 and 64
 * pixels), maps block positions and faces to sprite indices, and on each client tick eases the
 * frost, snow ledge and dust levels, steps the rain and snow surfaces and uploads changed sprite
 * images in capped batches. Render code registers sections through exposed, moving, frosty and
 * topWay; tick prunes those sets by distance to the player and marks them dirty when a kind's
 * visibility, the fog cover or the shared top way changes. All state is static: pending flag
 * arrays queue sprites, drawn-level fields record what was last drawn, and a new atlas token
 * resets everything to a full redraw.
 */
package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Animated film sprites for weather on glass: rain, rain on top faces, snow,
 * frost, inside fog, rims, fog runs and dust. They are redrawn on the client
 * tick and uploaded to the block atlas in budgeted batches.
 */
public final class FilmSprites {

    /**
     * Sixteen strips of four frames each: strips() names entry i by strip i / 4 and frame i % 4,
     * and rainIndex yields strip * 4 + frame with strip at most 15.
     */
    public static final int RAIN_COUNT = 64;
    /**
     * Four strips of four frames; rainTopIndex yields at most 3 * 4 + 3 = 15.
     */
    public static final int TOP_COUNT = 16;
    /**
     * Eight strips of four frames; snowIndex masks the strip with 7.
     */
    public static final int SNOW_COUNT = 32;
    /**
     * Four groups of 16 patterns, one group per horizontal side: uploadDust queues side s at s *
     * 16 and draws entry i at the level of side i / 16.
     */
    public static final int DUST_COUNT = 64;
    /**
     * One frost sprite per mask value 0..15, used directly as the index in frostId and
     * uploadFrost.
     */
    private static final int FROST_COUNT = 16;
    /**
     * Four variants of 16 masks each; insides() names entry i by mask i % 16 and variant i / 16.
     */
    public static final int INSIDE_COUNT = 64;
    /** Lowest rim visibility for rim style 1. */
    private static final float DAY_RIM = 0.45f;
    /**
     * Number of fog run frames; uploadRuns scans this many.
     */
    private static final int RUN_FRAMES = 24;
    /**
     * Sprite edge length for each detail slot, indexed by res(); a configured size is snapped
     * through PIXELS[res(size)].
     */
    public static final int[] PIXELS = {16, 32, 64};

    /**
     * Each table holds one id row per detail slot in PIXELS order: the prefix with 16 is slot 0,
     * the bare prefix is slot 1 (32 pixels) and the prefix with 64 is slot 2.
     */
    private static final ResourceLocation[][] RAIN = {
        strips("rain16_", RAIN_COUNT), strips("rain_", RAIN_COUNT),
        strips("rain64_", RAIN_COUNT)};
    private static final ResourceLocation[][] RAIN_TOP = {
        strips("raintop16_", TOP_COUNT), strips("raintop_", TOP_COUNT),
        strips("raintop64_", TOP_COUNT)};
    private static final ResourceLocation[][] SNOW = {
        strips("snow16_", SNOW_COUNT), strips("snow_", SNOW_COUNT),
        strips("snow64_", SNOW_COUNT)};
    private static final ResourceLocation[][] FROST = {
        frosts("frost16_"), frosts("frost_"), frosts("frost64_")};
    private static final ResourceLocation[][] FROST_INSIDE = {
        insides("frostin16_"), insides("frostin_"), insides("frostin64_")};
    private static final ResourceLocation[][] RIM = {
        insides("frostrim16_"), insides("frostrim_"), insides("frostrim64_")};
    private static final ResourceLocation[][] DUST = {
        dusts("dust16_"), dusts("dust_"), dusts("dust64_")};
    private static final ResourceLocation[][] RED_DUST = {
        dusts("reddust16_"), dusts("reddust_"), dusts("reddust64_")};
    private static final ResourceLocation[][] FOG_RUN = {
        numbered("fogrun16_", RUN_FRAMES), numbered("fogrun_", RUN_FRAMES),
        numbered("fogrun64_", RUN_FRAMES)};
    /**
     * Sixty-four levels per slot, matching the loop bound in uploadDustClean.
     */
    private static final ResourceLocation[][] DUST_CLEAN = {
        numbered("dustclean16_", 64), numbered("dustclean_", 64),
        numbered("dustclean64_", 64)};

    /**
     * Plain numbering, e.g. prefix fogrun16_ and i = 5 give weatherglass:block/fogrun16_5.
     */
    private static ResourceLocation[] numbered(String prefix, int count) {
        ResourceLocation[] ids = new ResourceLocation[count];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ResourceLocation.fromNamespaceAndPath(
                "weatherglass", "block/" + prefix + i);
        }
        return ids;
    }

    /**
     * The index must lie in 0..RUN_FRAMES - 1, or the array access throws.
     */
    public static ResourceLocation fogRunId(int pixels, int index) {
        return FOG_RUN[res(pixels)][index];
    }

    public static ResourceLocation dustCleanId(int pixels, int level) {
        return DUST_CLEAN[res(pixels)][level];
    }

    /** The weather-and-thunder target the dust eases toward. */
    public static float dustTarget() {
        // Holds the value set by the most recent updateDust call, which runs only while dust is on
        // and a dust film is in use; it stays 0 before that.
        return dustTarget;
    }

    /** The detail slot (0, 1 or 2) for a pixel size. */
    public static int res(int pixels) {
        // Any size not at an end falls into the middle slot: 8 gives 0, 20 or 48 give 1, 128 gives
        // 2.
        return pixels >= 64 ? 2 : pixels <= 16 ? 0 : 1;
    }

    public static ResourceLocation rainId(int pixels, int index) {
        return RAIN[res(pixels)][index];
    }

    public static ResourceLocation snowId(int pixels, int index) {
        return SNOW[res(pixels)][index];
    }

    public static ResourceLocation frostId(int pixels, int mask) {
        return FROST[res(pixels)][mask];
    }

    private FilmSprites() {
    }

    /**
     * Entry i becomes prefix + strip + "_" + frame, e.g. i = 13 gives rain_3_1, strip 3 frame 1,
     * the same layout rainIndex computes.
     */
    private static ResourceLocation[] strips(String prefix, int count) {
        ResourceLocation[] ids =
            new ResourceLocation[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ResourceLocation.fromNamespaceAndPath(
                "weatherglass", "block/" + prefix + (i / 4) + "_" + (i % 4));
        }
        return ids;
    }

    private static ResourceLocation[] frosts(String prefix) {
        ResourceLocation[] ids =
            new ResourceLocation[FROST_COUNT];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ResourceLocation.fromNamespaceAndPath(
                "weatherglass", "block/" + prefix + i);
        }
        return ids;
    }

    private static ResourceLocation[] insides(String prefix) {
        ResourceLocation[] ids =
            new ResourceLocation[INSIDE_COUNT];
        for (int i = 0; i < ids.length; i++) {
            // Variant 0 gets no suffix; i = 37 gives mask 5 and variant 2, named frostin5v2.
            int variant = i / 16;
            ids[i] = ResourceLocation.fromNamespaceAndPath(
                "weatherglass", "block/" + prefix + (i % 16)
                    + (variant == 0 ? "" : "v" + variant));
        }
        return ids;
    }

    private static ResourceLocation[] dusts(String prefix) {
        ResourceLocation[] ids =
            new ResourceLocation[DUST_COUNT];
        for (int i = 0; i < ids.length; i++) {
            // Entry i is named by group i / 16 and pattern i % 16, e.g. i = 37 gives dust2_5.
            ids[i] = ResourceLocation.fromNamespaceAndPath(
                "weatherglass", "block/" + prefix + (i / 16) + "_" + (i % 16));
        }
        return ids;
    }

    public static ResourceLocation dustId(int pixels, boolean red, int index) {
        return (red ? RED_DUST : DUST)[res(pixels)][index];
    }

    /** The eased frost level. */
    private static float frost;
    /** The eased snow ledge level. */
    private static float snowLedge;

    /** Frost and ledge levels the frost sprites were last drawn at. */
    private static float drawnFrost = -1.0f;
    private static float drawnLedge = -1.0f;
    /**
     * Scratch pixel buffer shared by the frost, dust, fog run and dust clean uploads, four bytes
     * per pixel; it is grown to fit the largest size asked for and never shrunk.
     */
    private static byte[] frostPixels;

    /** The eased dust level. */
    private static float dust;

    /** The dust level each side was last drawn at; -1 forces a redraw. */
    private static final float[] DRAWN_DUST = {-1f, -1f, -1f, -1f};

    /**
     * The level updateDust last ran on; a different level makes the next update jump straight to
     * its target.
     */
    private static ClientLevel dustLevel;
    /**
     * Whether the sand and red sand sprites have had a forced full draw since the last atlas or
     * dust size change; uploadDust sets them and tick reads them to force the first draw.
     */
    private static boolean sandDrawn;
    private static boolean redSandDrawn;

    public static float dust() {
        return dust;
    }

    /**
     * Frost and ledge take the same value, and every frost sprite is queued at once at that level.
     */
    public static void setFrost(float value) {
        frost = value;
        snowLedge = value;
        redrawFrost();
    }

    /**
     * Resetting each drawn level to -1 makes any non-negative side amount differ by more than
     * 1/64, so the next uploadDust queues all four sides.
     */
    public static void setDust(float value) {
        dust = value;
        java.util.Arrays.fill(DRAWN_DUST, -1f);
    }

    public static ResourceLocation insideFrostId(int pixels, int index) {
        return FROST_INSIDE[res(pixels)][index];
    }

    public static ResourceLocation rimId(int pixels, int index) {
        return RIM[res(pixels)][index];
    }

    /** How visible the frost rim is, by rim style and fog cover. */
    public static float rimVisibility() {
        // Inside frost off or rim style 2 hides the rim; style 1 keeps a floor, so cover 0.2 gives
        // 0.45 and cover 0.8 gives 0.8; any other style follows the cover exactly.
        WeatherGlassConfig cfg = WeatherGlassConfig.get();
        if (!cfg.insideFrost || cfg.rimStyle == 2) {
            return 0f;
        }
        float cover = FogCover.cover();
        if (cfg.rimStyle == 1) {
            return Math.max(DAY_RIM, cover);
        }
        return cover;
    }

    /**
     * The rain sprite index for a side face: a hash of the wall picks the
     * strip and its offsets, the height picks the frame.
     */
    public static int rainIndex(int x, int y, int z, Direction side) {
        // along is the block's coordinate running across the face, and the hash uses the plane
        // coordinate (x for east and west faces, z for north and south), so all faces on one plane
        // and side share one hash.
        Direction right = side.getCounterClockWise();
        int along = x * right.getStepX() + z * right.getStepZ();
        int wall = wall(side.getAxis() == Direction.Axis.X ? x : z, side);
        // Without wind sources two hashed panels are used; with them, one panel per side.
        int panel = WindSource.found().isEmpty() ? (wall & 1) : side.get2DDataValue();
        // Neighbouring blocks along a wall step through the panel's four strips in turn, shifted
        // by hash bits so separate walls don't line up.
        int strip = panel * 4 + Math.floorMod(along + (wall >>> 1), 4);
        // Each block lower advances the frame by one. For panel 1, along plus offset 2 and y = 5
        // with zero offset: strip 6, frame floorMod(-5, 4) = 3, index 27.
        return strip * 4 + Math.floorMod(-y + (wall >>> 3), 4);
    }

    /** A hash of a wall plane and its side. */
    private static int wall(int plane, Direction side) {
        // The final unsigned shift by 8 leaves a non-negative value below 2^24, so bit masks and
        // shifts of the result never see a sign bit.
        int h = plane * 0x1f1f1f1f ^ (side.get3DDataValue() + 1) * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return h >>> 8;
    }

    /**
     * The snow sprite index for a side face: a hashed column picks the strip,
     * the height picks the frame.
     */
    public static int snowIndex(int x, int y, int z, Direction side) {
        // For example a column hash ending in 5 and y = 2 give strip 5, frame floorMod(-2, 4) = 2,
        // index 22.
        int strip = column(x, z, side) & 7;
        return strip * 4 + Math.floorMod(-y, 4);
    }

    /** A hash of a block column and side. */
    private static int column(int x, int z, Direction side) {
        // Unlike wall(), this mixes both x and z, so each column on a face hashes differently.
        int h = x * 0x1f1f1f1f ^ z * 0x5bd1e995 ^ (side.get3DDataValue() + 1) * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return h >>> 8;
    }

    // ── Top faces ──

    private static final RainSurface[] TOP_SURFACES = {
        new RainSurface(RainSurface.Detail.PIXELS_16, true),
        new RainSurface(RainSurface.Detail.PIXELS_32, true),
        new RainSurface(RainSurface.Detail.PIXELS_64, true),
    };
    /**
     * Top faces get the same share and lean on every side; only FLAT_LEAN[0] is rewritten each
     * tick, the other entries stay 0.
     */
    private static final float[] FLAT_SHARE = {1f, 1f, 1f, 1f};
    private static final float[] FLAT_LEAN = {0f, 0f, 0f, 0f};

    public static RainSurface topSurface() {
        return TOP_SURFACES[res(WeatherGlassConfig.get().rainPixels)];
    }

    /**
     * The top-rain sprite index: the row across the way picks the strip, the
     * position along the way picks the frame.
     */
    public static int rainTopIndex(net.minecraft.core.BlockPos pos,
            Direction way) {
        // across is the row direction; e.g. x = 5, z = 2 and way SOUTH give along = 2 and row = 5,
        // so strip floorMod(5, 4) = 1.
        Direction across = way.getCounterClockWise();
        int along = pos.getX() * way.getStepX() + pos.getZ() * way.getStepZ();
        int row = pos.getX() * across.getStepX() + pos.getZ() * across.getStepZ();
        int h = row * 0x27d4eb2d;
        h ^= h >>> 15;
        // A per-row hash shifts the frame so the rows don't line up.
        return Math.floorMod(row, 4) * 4 + Math.floorMod(along + h, 4);
    }

    /** Sections with top-face rain, dirtied when the shared way changes. */
    private static final java.util.Set<Long> TOPS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The way rain runs on a top face: the wind's way when there is one,
     * otherwise toward the nearest edge of the glass.
     */
    public static Direction topWay(net.minecraft.world.level.BlockAndTintGetter view,
            net.minecraft.core.BlockPos pos) {
        // Each call registers the section, so tick can dirty it when the shared way changes.
        TOPS.add(net.minecraft.core.SectionPos.asLong(pos));
        // A shared way from WindSource overrides the edge search below.
        Direction shared = WindSource.topWay();
        if (shared != null) {
            return shared;
        }
        // The hash rotates which direction is tried first; since only a strictly smaller count
        // replaces the best, ties go to the first direction tried and differ from block to block.
        int h = pos.getX() * 0x1f1f1f1f ^ pos.getZ() * 0x5bd1e995;
        h ^= h >>> 13;
        Direction best = Direction.SOUTH;
        int nearest = Integer.MAX_VALUE;
        net.minecraft.core.BlockPos.MutableBlockPos at =
            new net.minecraft.core.BlockPos.MutableBlockPos();
        // Counts how many full glass blocks with a visible top face follow in each direction; a
        // non-glass block, a pane or a hidden top ends the run, and the shortest run marks the
        // nearest edge.
        for (int i = 0; i < 4; i++) {
            Direction way = Direction.from2DDataValue((i + h) & 3);
            int steps = 0;
            at.set(pos);
            // Runs are capped at 8, so edges 8 or more blocks away all tie.
            while (steps < 8) {
                at.move(way);
                net.minecraft.world.level.block.state.BlockState state = view.getBlockState(at);
                if (!GlassBlocks.is(state)
                        || GlassBlocks.isPane(state)
                        || !net.minecraft.world.level.block.Block.shouldRenderFace(
                            state, view, at, Direction.UP, at.above())) {
                    break;
                }
                steps++;
            }
            // Example: glass runs 3 blocks east but the next block north is open, giving steps 0
            // for north, which is chosen.
            if (steps < nearest) {
                nearest = steps;
                best = way;
            }
        }
        return best;
    }

    public static ResourceLocation rainTopId(int pixels, int index) {
        return RAIN_TOP[res(pixels)][index];
    }

    private static final RainSurface[] RAIN_SURFACES = {
        new RainSurface(RainSurface.Detail.PIXELS_16),
        new RainSurface(RainSurface.Detail.PIXELS_32),
        new RainSurface(RainSurface.Detail.PIXELS_64),
    };
    private static final SnowSurface[] SNOW_SURFACES = {
        new SnowSurface(16), new SnowSurface(32), new SnowSurface(64),
    };

    public static RainSurface surface() {
        return RAIN_SURFACES[res(WeatherGlassConfig.get().rainPixels)];
    }

    public static SnowSurface snowSurface() {
        return SNOW_SURFACES[res(WeatherGlassConfig.get().snowPixels)];
    }

    // Kind indices: rain, snow, dust.
    public static final int SHOW_RAIN = 0;
    public static final int SHOW_SNOW = 1;
    public static final int SHOW_DUST = 2;

    public static float frost() {
        return frost;
    }

    // Sections with storm-exposed glass per kind, dirtied when that kind's
    // visibility changes.
    private static final java.util.List<java.util.Set<Long>> EXPOSED = java.util.List.of(
            java.util.concurrent.ConcurrentHashMap.newKeySet(),
            java.util.concurrent.ConcurrentHashMap.newKeySet(),
            java.util.concurrent.ConcurrentHashMap.newKeySet());

    public static void exposed(int kind, net.minecraft.core.BlockPos pos) {
        EXPOSED.get(kind).add(net.minecraft.core.SectionPos.asLong(pos));
    }

    /**
     * SHOWN is read and written under a lock on the array itself; REMARK counts the ticks left
     * until a kind's sections are marked again.
     */
    private static final boolean[] SHOWN = new boolean[3];
    private static final int[] REMARK = new int[3];

    public static boolean shown(int kind) {
        synchronized (SHOWN) {
            return SHOWN[kind];
        }
    }

    /**
     * Called once per tick per kind from tick. A change stores the value, arms a 20-tick countdown
     * and marks the sections now; while the value holds, the countdown runs and marks them once
     * more when it reaches 0.
     */
    private static void show(net.minecraft.client.Minecraft mc, int kind, boolean value) {
        synchronized (SHOWN) {
            if (SHOWN[kind] == value) {
                // The sections are marked once more 20 ticks after a change.
                if (REMARK[kind] > 0 && --REMARK[kind] == 0) {
                    markExposed(mc, kind);
                }
                return;
            }
            SHOWN[kind] = value;
        }
        REMARK[kind] = 20;
        markExposed(mc, kind);
    }

    /** Marks a kind's sections for a rebuild. */
    private static void markExposed(net.minecraft.client.Minecraft mc, int kind) {
        // Unpacks each section key into its coordinates for setSectionDirty.
        for (long key : EXPOSED.get(kind)) {
            mc.levelRenderer.setSectionDirty(
                net.minecraft.core.SectionPos.x(key),
                net.minecraft.core.SectionPos.y(key),
                net.minecraft.core.SectionPos.z(key));
        }
    }

    /** Sections with moving films; the films only animate while one is near the player. */
    private static final java.util.Set<Long> MOVING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void moving(net.minecraft.core.BlockPos pos) {
        MOVING.add(net.minecraft.core.SectionPos.asLong(pos));
    }

    /** Sections with frosted glass. */
    private static final java.util.Set<Long> FROSTY =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void frosty(net.minecraft.core.BlockPos pos) {
        FROSTY.add(net.minecraft.core.SectionPos.asLong(pos));
    }

    /** Whether moving, frosted or dusty glass is within NEAR sections of the player. */
    private static boolean near;
    /**
     * near is filmsNear's return value; nearFrost and nearDust are set inside it.
     */
    private static boolean nearFrost;
    private static boolean nearDust;

    /**
     * Distances are in sections: films within NEAR count as near, and registered sections beyond
     * FORGET are dropped.
     */
    private static final int NEAR = 4;
    private static final int FORGET = 40;

    public static boolean near() {
        return near;
    }

    /**
     * Chebyshev distance in sections, e.g. section (3, 4, -2) from player section (0, 4, 0) gives
     * max(3, 0, 2) = 3.
     */
    private static int distance(long key, int x, int y, int z) {
        return Math.max(Math.abs(net.minecraft.core.SectionPos.x(key) - x),
            Math.max(Math.abs(net.minecraft.core.SectionPos.y(key) - y),
                Math.abs(net.minecraft.core.SectionPos.z(key) - z)));
    }

    private static boolean filmsNear(net.minecraft.client.Minecraft mc) {
        // With no player the sets are left unpruned and nearFrost and nearDust keep their old
        // values.
        if (mc.player == null) {
            return false;
        }
        int x = net.minecraft.core.SectionPos.blockToSectionCoord(
            mc.player.getBlockX());
        int y = net.minecraft.core.SectionPos.blockToSectionCoord(
            mc.player.getBlockY());
        int z = net.minecraft.core.SectionPos.blockToSectionCoord(
            mc.player.getBlockZ());
        boolean found = false;
        // Sections farther than FORGET are dropped so the sets stay small.
        java.util.Iterator<Long> it = MOVING.iterator();
        while (it.hasNext()) {
            int d = distance(it.next(), x, y, z);
            if (d > FORGET) {
                it.remove();
            } else if (d <= NEAR) {
                found = true;
            }
        }
        for (java.util.Set<Long> sections : EXPOSED) {
            sections.removeIf(key -> distance(key, x, y, z) > FORGET);
        }
        FROSTY.removeIf(key -> distance(key, x, y, z) > FORGET);
        TOPS.removeIf(key -> distance(key, x, y, z) > FORGET);
        // Frosted and dusty glass are tracked on their own, so frost and dust sprites update even
        // when no moving film is near.
        nearFrost = FROSTY.stream().anyMatch(key -> distance(key, x, y, z) <= NEAR);
        nearDust = EXPOSED.get(SHOW_DUST).stream()
            .anyMatch(key -> distance(key, x, y, z) <= NEAR);
        return found;
    }

    /** Which films are in use. */
    public static volatile boolean rainFilms;
    public static volatile boolean rainTopFilms;
    public static volatile boolean snowFilms;
    public static volatile boolean frostFilms;
    public static volatile boolean dustFilms;
    public static volatile boolean redDustFilms;

    /**
     * Per-side rain share and lean, indexed by the side's 2D data value and refilled each tick
     * rain runs.
     */
    private static final float[] SHARE = new float[4];
    private static final float[] LEAN = new float[4];
    /** Sprites uploaded with fewer levels than all, per id set. */
    private static final Map<ResourceLocation[], boolean[]> STALE = new IdentityHashMap<>();
    /**
     * Advanced once per tick that gets past the early returns; uploadStrips uses it to choose how
     * many levels to upload.
     */
    private static int frame;
    /**
     * Zero is never a snapped size, so resetting these after a new atlas forces a redraw unless
     * the configured value is itself 0.
     */
    private static int lastRainPixels;
    private static int lastSnowPixels;
    private static int lastDustPixels;
    /**
     * Compared by reference with the current atlas token.
     */
    private static Object lastAtlas;
    /**
     * Forces the near check on the next pass after an atlas change.
     */
    private static boolean atlasChanged;
    private static byte[] stripPixels;
    /**
     * The level frost last ran on; a new level makes frost jump to its target.
     */
    private static ClientLevel frostLevel;
    /** Time spent in tick, in nanoseconds, and the number of ticks run. */
    public static long nanos;
    public static int ticks;

    /**
     * Advances the weather fields and uploads the sprites that changed.
     * A new atlas or a detail change redraws everything.
     */
    public static void tick(net.minecraft.client.Minecraft mc) {
        // Runs before the level and pause checks, so it is called even while paused or with no
        // level.
        GlassBlocks.tick(mc);
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            return;
        }
        long start = System.nanoTime();
        WeatherGlassConfig config = WeatherGlassConfig.get();
        net.minecraft.client.renderer.texture.TextureAtlas atlas =
            SpriteUpload.atlas(mc);
        // Without an atlas nothing is timed and frame does not advance.
        if (atlas == null) {
            return;
        }
        // A different token means the atlas was rebuilt and every sprite must be redrawn.
        Object gpu = SpriteUpload.atlasToken(atlas);
        boolean forceRain = false;
        boolean forceSnow = false;
        // A new token queues every frost sprite, marks all dust clean and fog run sprites stale,
        // and zeroes the remembered sizes so the checks below force full rain and snow uploads.
        if (gpu != lastAtlas) {
            lastAtlas = gpu;
            atlasChanged = true;
            redrawFrost();
            DustBrush.markAllStale();
            FogRuns.markAllStale();
            lastRainPixels = 0;
            lastSnowPixels = 0;
            lastDustPixels = 0;
            sandDrawn = false;
            redSandDrawn = false;
        }
        // A rain size change clears all three rain surfaces and forces every rain strip to upload.
        if (config.rainPixels != lastRainPixels) {
            for (RainSurface surface : RAIN_SURFACES) {
                surface.clear();
            }
            lastRainPixels = config.rainPixels;
            forceRain = true;
        }
        if (config.snowPixels != lastSnowPixels) {
            for (SnowSurface surface : SNOW_SURFACES) {
                surface.clear();
            }
            lastSnowPixels = config.snowPixels;
            forceSnow = true;
        }

        int rainPixels = PIXELS[res(config.rainPixels)];
        int snowPixels = PIXELS[res(config.snowPixels)];
        // Rain level raised by up to 40% under thunder: rain 1 with thunder 0.5 gives 1.2, rain
        // 0.5 with no thunder gives 0.5.
        float weather = level.getRainLevel(1f)
            * (1f + 0.4f * level.getThunderLevel(1f));

        WindSource.tick(mc, config);
        // The near scan runs every 20 ticks, or at once after a forced size change or an atlas
        // change.
        if (ticks % 20 == 0 || forceRain || forceSnow || atlasChanged) {
            near = filmsNear(mc);
            atlasChanged = false;
        }
        // Rain is only stepped while rain films are in use, rain is on and moving films are near.
        if (rainFilms && config.rainOn() && near) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                SHARE[side.get2DDataValue()] = WindSource.rainShare(side);
                LEAN[side.get2DDataValue()] = WindSource.rainLean(side);
            }
            RainSurface rain = surface();
            if (WindSource.calmed()) {
                rain.evenOut();
            }
            int used = WindSource.found().isEmpty() ? 8 : 16;
            if (rain.tick(weather, config.rainFactor(), config.rainStyle,
                    SHARE, LEAN, used) || forceRain) {
                // A final copy of forceRain for the predicate lambda.
                boolean all = forceRain;
                uploadStrips(atlas, RAIN[res(rainPixels)], rainPixels, rain::pixels,
                    strip -> all || rain.changed(strip), all);
            }
            if (rainTopFilms) {
                RainSurface top = topSurface();
                Direction way = WindSource.topWay();
                // A new shared way changes the top-face indices, so their sections rebuild.
                if (WindSource.topWayChanged()) {
                    for (long key : TOPS) {
                        mc.levelRenderer.setSectionDirty(
                            net.minecraft.core.SectionPos.x(key),
                            net.minecraft.core.SectionPos.y(key),
                            net.minecraft.core.SectionPos.z(key));
                    }
                }
                // The lean runs across the shared way, clamped to -1..1; with no shared way it is
                // 0.
                FLAT_LEAN[0] = way == null ? 0f
                    : Math.max(-1f, Math.min(1f, WindSource.rainToward(way.getCounterClockWise())));
                // Slide is 1 with no way, otherwise 1 + 1.5 * max(0, rainToward(way)): 0.6 gives
                // 1.9 and any negative value gives 1.
                top.setSlide(way == null ? 1f
                    : 1f + 1.5f * Math.max(0f, WindSource.rainToward(way)));
                // Top faces use style 0, the flat share and lean and only four strips.
                if (top.tick(weather, config.rainFactor(), 0, FLAT_SHARE,
                        FLAT_LEAN, 4) || forceRain) {
                    boolean all = forceRain;
                    uploadStrips(atlas, RAIN_TOP[res(rainPixels)], rainPixels,
                        top::pixels, strip -> all || top.changed(strip), all);
                }
            }
        }
        if (config.snowOn() && (snowFilms || frostFilms)) {
            if (snowFilms && near) {
                SnowSurface snow = snowSurface();
                if (snow.tick(weather, config.snowFactor())
                        || forceSnow) {
                    boolean all = forceSnow;
                    uploadStrips(atlas, SNOW[res(snowPixels)], snowPixels, snow::pixels,
                        strip -> all || snow.changed(strip), all);
                }
            }
            if (frostFilms) {
                // A snow size change or a new level makes frost and ledge jump straight to their
                // targets.
                boolean jump = forceSnow || level != frostLevel;
                updateFrost(level, weather, jump);
                // A change in fog cover needs fresh meshes for the frosted sections.
                if (FogCover.tick(level, level.getRainLevel(1f), jump)
                        && config.insideFrost) {
                    for (long key : FROSTY) {
                        mc.levelRenderer.setSectionDirty(
                            net.minecraft.core.SectionPos.x(key),
                            net.minecraft.core.SectionPos.y(key),
                            net.minecraft.core.SectionPos.z(key));
                    }
                }
                frostLevel = level;
                // A new snow size needs every frost sprite redrawn at the new size.
                if (forceSnow) {
                    redrawFrost();
                }
                // Frost sprites are only redrawn while frosted glass is near.
                if (nearFrost) {
                    // At the rising rate of 1/1800 per tick frost passes 1/64 about every 29
                    // ticks, and at the falling rate of 1/3000 about every 47.
                    if (Math.abs(frost - drawnFrost) > 1f / 64f
                            || Math.abs(snowLedge - drawnLedge) > 1f / 32f) {
                        redrawFrost();
                    } else if (Math.abs(rimVisibility() - drawnRim) > 1f / 32f) {
                        // Only the rim sprites depend on the rim visibility.
                        drawnRim = rimVisibility();
                        // Index 80 is FROST_COUNT + INSIDE_COUNT, where the 64 rim sprites begin.
                        java.util.Arrays.fill(FROST_PENDING, 80, FROST_PENDING.length, true);
                    }
                    // At BUDGET sprites a tick, a full queue of 144 frost sprites takes 18 ticks.
                    uploadFrost(atlas, snowPixels);
                }
            }
        }
        if (config.dustOn() && (dustFilms || redDustFilms)) {
            // A dust size change marks all clean sprites stale and forces both dust families to
            // redraw.
            if (config.dustPixels != lastDustPixels) {
                lastDustPixels = config.dustPixels;
                DustBrush.markAllStale();
                sandDrawn = false;
                redSandDrawn = false;
            }
            // True while an in-use dust family has had no forced draw since the last reset.
            boolean forceDust = (dustFilms && !sandDrawn) || (redDustFilms && !redSandDrawn);
            // The level check makes dust jump to its target on a new level.
            updateDust(level, config, level != dustLevel);
            dustLevel = level;
            if (nearDust) {
                uploadDust(atlas, PIXELS[res(config.dustPixels)], forceDust);
            }
        }
        // Each kind stays shown while its weather is above 0.05 or its surface still holds water
        // or snow, so films fade out after the weather ends.
        show(mc, SHOW_RAIN, rainFilms && config.rainOn()
            && (weather > 0.05f || !surface().dry()
                || (rainTopFilms && !topSurface().dry())));
        show(mc, SHOW_SNOW, snowFilms && config.snowOn()
            && (weather > 0.05f || snowSurface().count() > 0));
        // Dust is shown only above 1/64.
        show(mc, SHOW_DUST, (dustFilms || redDustFilms) && config.dustOn()
            && dust > 1f / 64f);
        frame++;
        // Fog runs and dust cleaning are stepped and uploaded on every tick, whatever the near
        // checks say.
        FogRuns.tick(mc, snowPixels);
        uploadRuns(atlas, snowPixels);
        DustBrush.tick(mc);
        uploadDustClean(atlas, PIXELS[res(config.dustPixels)]);
        nanos += System.nanoTime() - start;
        ticks++;
    }

    /** Eases frost toward its target: full while snowing, less at night, least by day. */
    private static void updateFrost(ClientLevel level, float weather, boolean jump) {
        // Frost rises by 1/1800 a tick and falls by 1/3000: from 0.45 to 1 takes 990 ticks, from 1
        // to 0.7 takes 900.
        boolean snowing = weather > 0.05f;
        float target = snowing ? 1f : level.isNight() ? 0.7f : 0.45f;
        float ledgeTarget = snowing ? 1f : 0f;
        // A jump sets both levels at once and skips easing.
        if (jump) {
            frost = target;
            snowLedge = snowing ? 1f : 0f;
            return;
        }
        frost = frost < target ? Math.min(target, frost + 1f / 1800f)
            : Math.max(target, frost - 1f / 3000f);
        // The ledge fills over 1200 ticks and drains over 4800, clamped to 0..1.
        snowLedge = snowLedge < ledgeTarget ? Math.min(1f, snowLedge + 1f / 1200f)
            : Math.max(0f, snowLedge - 1f / 4800f);
    }

    /** Eases dust toward the storm's target: faster in than out. */
    private static void updateDust(ClientLevel level, WeatherGlassConfig config, boolean jump) {
        float storm = level.getRainLevel(1f);
        // Above 0.05 storm, the base is 1 in thunder above 0.5 and 0.5 otherwise, times the factor
        // and capped at 1: factor 1.5 gives 0.75 without thunder and 1 with it.
        float target = storm > 0.05f
            ? Math.min(1f, (level.getThunderLevel(1f) > 0.5f ? 1f : 0.5f) * config.dustFactor()) : 0f;
        dustTarget = target;
        if (jump) {
            dust = target;
            return;
        }
        // Dust rises by 1/1200 and falls by 1/3600 a tick, so 0 to 0.75 takes 900 ticks.
        dust = dust < target ? Math.min(target, dust + 1f / 1200f)
            : Math.max(target, dust - 1f / 3600f);
    }

    // ──────────────────────── Dust ────────────────────────

    /** The weather-and-thunder target the dust eases toward. */
    private static float dustTarget;

    /** Dust sprites waiting for a redraw: sand first, then red sand. */
    private static final boolean[] DUST_PENDING = new boolean[DUST_COUNT * 2];
    private static float drawnRim = -1f;
    /**
     * Keys passed to SpriteUpload.begin, one per sprite family.
     */
    private static final Object DUST_KIND = new Object();
    /** Sprites drawn per batch. */
    private static final int BUDGET = 8;

    private static void uploadDust(net.minecraft.client.renderer.texture.TextureAtlas atlas,
            int size, boolean force) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int s = side.get2DDataValue();
            // A side's amount is the eased dust times that side's wind share.
            float amount = dust * WindSource.dustShare(side);
            // Each side's amount is its share of the eased dust. A side is queued when it moves by
            // more than 1/64 or when forced.
            if (!force && Math.abs(amount - DRAWN_DUST[s]) <= 1f / 64f) {
                continue;
            }
            // Remembered so later ticks compare against it and the draw loop draws at this level.
            DRAWN_DUST[s] = amount;
            // Both families are queued; the draw loop drops entries for a family not in use.
            for (int red = 0; red < 2; red++) {
                java.util.Arrays.fill(DUST_PENDING,
                    red * DUST_COUNT + s * (DUST_COUNT / 4),
                    red * DUST_COUNT + (s + 1) * (DUST_COUNT / 4), true);
            }
        }
        // Or-ing keeps an earlier true; a family not in use stays undrawn and will force again
        // once used.
        if (force) {
            sandDrawn |= dustFilms;
            redSandDrawn |= redDustFilms;
        }
        SpriteUpload batch = null;
        int done = 0;
        // Entries of an unused family are cleared without drawing and do not count toward the
        // budget.
        for (int i = 0; i < DUST_PENDING.length && done < BUDGET; i++) {
            if (!DUST_PENDING[i]) {
                continue;
            }
            DUST_PENDING[i] = false;
            boolean red = i >= DUST_COUNT;
            if (!(red ? redDustFilms : dustFilms)) {
                continue;
            }
            // The batch and buffer are set up only once something needs drawing, so an empty queue
            // uploads nothing.
            if (batch == null) {
                batch = SpriteUpload.begin(DUST_KIND, atlas, size, BUDGET, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4) {
                    frostPixels = new byte[size * size * 4];
                }
            }
            // e.g. i = 70 is red sand with index 6: side 0, pattern 6.
            int index = i % DUST_COUNT;
            DustPattern.draw(frostPixels, size, index % 16, DRAWN_DUST[index / 16],
                red ? DustPattern.RED_SAND : DustPattern.SAND);
            batch.add(dustId(size, red, index), frostPixels);
            done++;
        }
        if (batch != null) {
            batch.flush();
        }
    }

    private static void uploadStrips(net.minecraft.client.renderer.texture.TextureAtlas atlas,
            ResourceLocation[] ids, int size, Pixels pixels,
            java.util.function.IntPredicate changed, boolean force) {
        int bytes = size * size * 4;
        // Every fourth frame, or when forced, all levels are uploaded; otherwise two or one.
        int levels = force || (frame % 4 == 0) ? Integer.MAX_VALUE
            : (frame % 2 == 0 ? 2 : 1);
        // Sprites uploaded with fewer levels stay stale until the next full pass.
        boolean[] stale = STALE.computeIfAbsent(ids, k -> new boolean[k.length]);
        SpriteUpload batch = SpriteUpload.begin(ids, atlas, size, ids.length, levels);
        for (int i = 0; i < ids.length; i++) {
            // Sprite i is frame i % 4 of strip i / 4; it is skipped unless its strip changed, or
            // it is stale and this pass uploads all levels.
            if (!changed.test(i / 4) && !(stale[i] && levels == Integer.MAX_VALUE)) {
                continue;
            }
            // Uploading with capped levels marks the sprite stale; a full pass clears it.
            stale[i] = (levels != Integer.MAX_VALUE);
            if (stripPixels == null || stripPixels.length < bytes) {
                stripPixels = new byte[bytes];
            }
            // A strip holds its four frames back to back, so at 32 pixels bytes is 4096 and sprite
            // 13 copies strip 3 from offset 4096.
            System.arraycopy(pixels.strip(i / 4), (i % 4) * bytes, stripPixels, 0, bytes);
            batch.add(ids[i], stripPixels);
        }
        // Flushed even when no sprite was added.
        batch.flush();
    }

    /** Redraws the frost sprites and fog runs after an opacity change. */
    public static void opacityChanged() {
        redrawFrost();
        FogRuns.markAllStale();
    }

    /** Queues every frost sprite and records the levels they are drawn at. */
    private static void redrawFrost() {
        // Recording the levels here makes uploadFrost draw every queued sprite at the same levels,
        // even across the several ticks the queue takes.
        java.util.Arrays.fill(FROST_PENDING, true);
        drawnRim = rimVisibility();
        drawnFrost = frost;
        drawnLedge = snowLedge;
    }

    /** Frost, inside frost and rim sprites waiting for a redraw, in that order. */
    private static final boolean[] FROST_PENDING = new boolean[FROST_COUNT + INSIDE_COUNT * 2];
    private static final Object FROST_KIND = new Object();

    private static void uploadFrost(net.minecraft.client.renderer.texture.TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        for (int i = 0; i < FROST_PENDING.length && done < BUDGET; i++) {
            if (!FROST_PENDING[i]) {
                continue;
            }
            FROST_PENDING[i] = false;
            if (batch == null) {
                batch = SpriteUpload.begin(FROST_KIND, atlas, size, BUDGET, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4) {
                    frostPixels = new byte[size * size * 4];
                }
            }
            // For example i = 100 is a rim with index 20, mask 4 and variant 1.
            boolean rim = i >= FROST_COUNT + INSIDE_COUNT;
            boolean inside = !rim && i >= FROST_COUNT;
            int index = rim ? i - FROST_COUNT - INSIDE_COUNT
                : inside ? i - FROST_COUNT : i;
            int mask = index % FROST_COUNT;
            if (rim) {
                // Draws use the recorded drawn levels, not the live ones.
                FrostPattern.drawRim(frostPixels, size, mask, drawnFrost, index / FROST_COUNT, drawnRim);
            } else if (inside) {
                // Fog opacity and whiteness are read from the config at draw time.
                FrostPattern.drawFog(
                    frostPixels, size, mask, drawnFrost, index / FROST_COUNT,
                    WeatherGlassConfig.get().fogOpacity,
                    WeatherGlassConfig.get().fogWhite);
            } else {
                FrostPattern.draw(frostPixels, size, mask, drawnFrost, drawnLedge);
            }
            // The id slot follows the size, which tick passes as the snapped snow size.
            batch.add((rim ? RIM : inside ? FROST_INSIDE : FROST)[res(size)][index], frostPixels);
            done++;
        }
        if (batch != null) {
            batch.flush();
        }
    }

    private static final Object CLEAN_KIND = new Object();
    private static final Object RUN_KIND = new Object();

    /**
     * Uploads at most 16 fog run frames a tick, those for which FogRuns.takeStale reports true.
     */
    private static void uploadRuns(net.minecraft.client.renderer.texture.TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        // The inside frost setting is passed on to each frame's draw.
        boolean fog = WeatherGlassConfig.get().insideFrost;
        for (int i = 0; i < RUN_FRAMES && done < 16; i++) {
            if (!FogRuns.takeStale(i)) {
                continue;
            }
            if (batch == null) {
                batch = SpriteUpload.begin(RUN_KIND, atlas, size, 16, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4) {
                    frostPixels = new byte[size * size * 4];
                }
            }
            FogRuns.draw(i, size, frostPixels, drawnFrost, fog);
            batch.add(FOG_RUN[res(size)][i], frostPixels);
            done++;
        }
        if (batch != null) {
            batch.flush();
        }
    }

    private static void uploadDustClean(net.minecraft.client.renderer.texture.TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        // Scans all 64 clean levels, uploading at most 16 a tick.
        for (int i = 0; i < 64 && done < 16; i++) {
            if (!DustBrush.takeStale(i)) {
                continue;
            }
            if (batch == null) {
                batch = SpriteUpload.begin(CLEAN_KIND, atlas, size, 16, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4) {
                    frostPixels = new byte[size * size * 4];
                }
            }
            DustBrush.draw(i, size, frostPixels);
            batch.add(DUST_CLEAN[res(size)][i], frostPixels);
            done++;
        }
        if (batch != null) {
            batch.flush();
        }
    }

    /**
     * Returns one strip's four frames packed back to back, the layout uploadStrips copies from.
     */
    private interface Pixels {
        byte[] strip(int strip);
    }
}
