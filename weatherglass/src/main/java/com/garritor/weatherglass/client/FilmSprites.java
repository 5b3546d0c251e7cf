package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the weather films worn by glass (rain, rain on glass tops, snow, frost, fog runs and dust)
 * on the client and uploads them into the block atlas, and marks the sections showing them dirty
 * when a kind of film appears or vanishes.
 */
public final class FilmSprites {

    /* ---- strip tilings, one array per resolution (16, 32, 64 pixels) ---- */
    public static final int RAIN_COUNT = 64;
    public static final int TOP_COUNT = 16;
    public static final int SNOW_COUNT = 32;
    public static final int DUST_COUNT = 64;
    public static final int[] PIXELS = { 16, 32, 64 };

    private static final Identifier[][] RAIN = { strips("rain16_", RAIN_COUNT),
            strips("rain_", RAIN_COUNT), strips("rain64_", RAIN_COUNT) };
    private static final Identifier[][] RAIN_TOP = { strips("raintop16_", TOP_COUNT),
            strips("raintop_", TOP_COUNT), strips("raintop64_", TOP_COUNT) };
    private static final Identifier[][] SNOW = { strips("snow16_", SNOW_COUNT),
            strips("snow_", SNOW_COUNT), strips("snow64_", SNOW_COUNT) };
    private static final Identifier[][] FROST = { frosts("frost16_"), frosts("frost_"), frosts("frost64_") };

    /** Inside fog sprites: 16 masks in four variants. */
    public static final int INSIDE_COUNT = 64;
    private static final Identifier[][] FROST_INSIDE = { insides("frostin16_"), insides("frostin_"),
            insides("frostin64_") };
    /** Rim frost sprites, same layout as the inside ones. */
    private static final Identifier[][] RIM = { insides("frostrim16_"), insides("frostrim_"), insides("frostrim64_") };
    /** Lowest rim visibility for rim style 1. */
    private static final float DAY_RIM = 0.45F;
    /** Dust sprites: 16 masks for each horizontal side. */
    private static final Identifier[][] DUST = { dusts("dust16_"), dusts("dust_"), dusts("dust64_") };
    /** Same layout drawn in red sand colours. */
    private static final Identifier[][] RED_DUST = { dusts("reddust16_"), dusts("reddust_"), dusts("reddust64_") };

    /** Sprite slots for fog runs. */
    private static final Identifier[][] FOG_RUN = { numbered("fogrun16_", 24), numbered("fogrun_", 24),
            numbered("fogrun64_", 24) };

    /** Sprite slots for dust cleaned by the brush. */
    private static final Identifier[][] DUST_CLEAN = { numbered("dustclean16_", 64), numbered("dustclean_", 64),
            numbered("dustclean64_", 64) };

    /** Section distance that counts as near, and beyond which tracked sections are dropped. */
    private static final int NEAR = 4, FORGET = 40;

    /** Sections with moving films. */
    private static final Set<Long> MOVING = ConcurrentHashMap.newKeySet();

    /** Whether a section with moving films is near the player. */
    private static boolean near;
    /** Sections with frosted glass. */
    private static final Set<Long> FROSTY = ConcurrentHashMap.newKeySet();
    /** Whether a frosted section is near the player. */
    private static boolean nearFrost;
    /** Whether a section showing dust is near the player. */
    private static boolean nearDust;

    private static boolean atlasChanged;

    /**
     * Per side values indexed by the 2D data value, refilled each tick before the rain surface
     * reads them.
     */
    private static final float[] SHARE = new float[4], LEAN = new float[4];
    private static final RainSurface[] RAIN_SURFACES = { new RainSurface(RainSurface.Detail.PIXELS_16),
            new RainSurface(RainSurface.Detail.PIXELS_32), new RainSurface(RainSurface.Detail.PIXELS_64) };
    private static final SnowSurface[] SNOW_SURFACES = { new SnowSurface(16), new SnowSurface(32), new SnowSurface(64) };
    /**
     * The kinds index EXPOSED, SHOWN and REMARK.
     */
    public static final int SHOW_RAIN = 0, SHOW_SNOW = 1, SHOW_DUST = 2;
    private static final List<Set<Long>> EXPOSED =
            List.of(ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet());
    /**
     * Read and written under its own lock.
     */
    private static final boolean[] SHOWN = new boolean[3];
    // ticks until the exposed sections are marked dirty once more after a change
    private static final int[] REMARK = new int[3];
    /** Per sprite array, which strips still lack their full mip levels. */
    private static final Map<Identifier[], boolean[]> STALE = new IdentityHashMap<>();
    /**
     * Counts ticks that got past the early returns. It picks the mip levels in uploadStrips.
     */
    private static int frame;

    public static volatile boolean rainFilms, rainTopFilms, snowFilms, frostFilms, dustFilms, redDustFilms;
    private static int lastRainPixels, lastSnowPixels, lastDustPixels;
    private static Object lastAtlas;
    private static byte[] stripPixels;

    // frost and snow ledge amounts, and the amounts last drawn
    private static ClientLevel frostLevel;
    /**
     * -1 lies outside the amounts, so the first comparison always redraws.
     */
    private static float frost, snowLedge, drawnFrost = -1, drawnLedge = -1;
    private static byte[] frostPixels;

    // dust amount, and the amount drawn per side
    private static float dust;
    private static final float[] DRAWN_DUST = { -1, -1, -1, -1 };
    private static ClientLevel dustLevel;
    /** Whether the sand and red sand sprites have been drawn since the atlas or resolution changed. */
    private static boolean sandDrawn, redSandDrawn;

    /**
     * Summed time spent in tick, and the count of ticks that got past the early returns. The count
     * also paces the near check.
     */
    public static long nanos;
    public static int ticks;

    private FilmSprites() {
    }

    private static Identifier[] strips(String prefix, int count) {
        Identifier[] ids = new Identifier[count];
        for (int i = 0; i < count; i++)
            ids[i] = Identifier.fromNamespaceAndPath("weatherglass",
                    "block/" + prefix + (i / 4) + "_" + (i % 4));
        return ids;
    }

    private static Identifier[] frosts(String prefix) {
        Identifier[] ids = new Identifier[16];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Identifier.fromNamespaceAndPath("weatherglass", "block/" + prefix + i);
        return ids;
    }

    /** The first variant has no suffix, the others end in v and their number. */
    private static Identifier[] insides(String prefix) {
        Identifier[] ids = new Identifier[INSIDE_COUNT];
        for (int i = 0; i < ids.length; i++) {
            // Index 17 is mask 1 of variant 1, named with the suffix v1.
            int variant = i / 16;
            ids[i] = Identifier.fromNamespaceAndPath(
                    "weatherglass", "block/" + prefix + (i % 16) + (variant == 0 ? "" : "v" + variant));
        }
        return ids;
    }

    private static Identifier[] dusts(String prefix) {
        Identifier[] ids = new Identifier[DUST_COUNT];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Identifier.fromNamespaceAndPath("weatherglass",
                    "block/" + prefix + (i / 16) + "_" + (i % 16));
        return ids;
    }

    private static Identifier[] numbered(String prefix, int count) {
        Identifier[] ids = new Identifier[count];
        for (int i = 0; i < ids.length; i++)
            ids[i] = Identifier.fromNamespaceAndPath("weatherglass", "block/" + prefix + i);
        return ids;
    }

    public static Identifier fogRunId(int pixels, int slot) {
        return FOG_RUN[res(pixels)][slot];
    }

    public static Identifier dustCleanId(int pixels, int slot) {
        return DUST_CLEAN[res(pixels)][slot];
    }

    /** Amount the dust is moving toward. */
    public static float dustTarget() {
        return dustTarget;
    }

    private static float dustTarget;

    public static int res(int pixels) {
        // Anything up to 16 picks the 16-pixel set, 64 and up the 64-pixel set, and every value
        // between the 32-pixel set. For example, 24 gives index 1 and is drawn at 32.
        return pixels >= 64 ? 2 : pixels <= 16 ? 0 : 1;
    }

    public static Identifier rainId(int pixels, int index) {
        return RAIN[res(pixels)][index];
    }

    public static Identifier snowId(int pixels, int index) {
        return SNOW[res(pixels)][index];
    }

    public static Identifier frostId(int pixels, int mask) {
        return FROST[res(pixels)][mask];
    }

    public static Identifier dustId(int pixels, boolean red, int index) {
        return (red ? RED_DUST : DUST)[res(pixels)][index];
    }

    public static float dust() {
        return dust;
    }

    /** Sets frost and snow ledge directly and redraws the frost sprites. */
    public static void setFrost(float value) {
        frost = value;
        // Frost and ledge get the same value.
        snowLedge = value;
        redrawFrost();
    }

    /** Sets the dust directly and forces its sprites to redraw. */
    public static void setDust(float value) {
        dust = value;
        // -1 differs from any amount by more than 1/64 or so, which forces each side to redraw on
        // the next upload.
        Arrays.fill(DRAWN_DUST, -1F);
    }

    public static Identifier insideFrostId(int pixels, int index) {
        return FROST_INSIDE[res(pixels)][index];
    }

    public static Identifier rimId(int pixels, int index) {
        return RIM[res(pixels)][index];
    }

    /** Opacity of the rim frost, zero when condensation or the rim is off. */
    public static float rimVisibility() {
        WeatherGlassConfig config = WeatherGlassConfig.get();
        // Rim style 2 turns the rim off.
        if (!config.condensationOn() || config.rimStyle == 2) return 0;
        float cover = FogCover.cover();
        // Style 1 never drops below DAY_RIM, so some rim shows in daylight. Other styles follow
        // the fog cover.
        return config.rimStyle == 1 ? Math.max(DAY_RIM, cover) : cover;
    }

    /** Sprite index of the rain film on a glass face. */
    public static int rainIndex(int x, int y, int z, Direction side) {
        Direction right = side.getCounterClockWise();
        int along = x * right.getStepX() + z * right.getStepZ();
        // The hash depends only on the face's plane coordinate and its side, so every block of one
        // flat wall gets the same offsets.
        int wall = wall(side.getAxis() == Direction.Axis.X ? x : z, side);
        // Without a wind source only panels 0 and 1 are used, giving strips 0..7. With one, each
        // side takes its own panel, giving strips 0..15. This matches the 8 or 16 strips ticked in
        // tick.
        int panel = WindSource.found().isEmpty() ? (wall & 1) : side.get2DDataValue();
        int strip = panel * 4 + Math.floorMod(along + (wall >>> 1), 4);
        // The index is strip * 4 + tile. The tile steps with -y, so lower blocks take later tiles,
        // and floorMod keeps negative coordinates in 0..3. The largest result is 15 * 4 + 3 = 63,
        // inside RAIN_COUNT.
        return strip * 4 + Math.floorMod(-y + (wall >>> 3), 4);
    }

    private static int wall(int plane, Direction side) {
        int h = plane * 0x1F1F1F1F ^ (side.get3DDataValue() + 1) * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The unsigned shift leaves a non-negative 24-bit value.
        return h >>> 8;
    }

    /** Sprite index of the snow film on a glass face. */
    public static int snowIndex(int x, int y, int z, Direction side) {
        int strip = column(x, z, side) & 7;
        return strip * 4 + Math.floorMod(-y, 4);
    }

    private static int column(int x, int z, Direction side) {
        int h = x * 0x1F1F1F1F ^ z * 0x5BD1E995 ^ (side.get3DDataValue() + 1) * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h >>> 8;
    }

    /* ---- rain on glass tops ---- */

    private static final RainSurface[] TOP_SURFACES = { new RainSurface(RainSurface.Detail.PIXELS_16, true),
            new RainSurface(RainSurface.Detail.PIXELS_32, true), new RainSurface(RainSurface.Detail.PIXELS_64, true) };

    // tops get the full share; only the first lean entry follows the wind
    private static final float[] FLAT_SHARE = { 1, 1, 1, 1 }, FLAT_LEAN = { 0, 0, 0, 0 };

    private static final Set<Long> TOPS = ConcurrentHashMap.newKeySet();

    /** Rain surface for glass tops at the configured resolution. */
    public static RainSurface topSurface() {
        return TOP_SURFACES[res(WeatherGlassConfig.get().rainPixels)];
    }

    /** Sprite index of the top rain film, its strips running along way. */
    public static int rainTopIndex(BlockPos pos, Direction way) {
        Direction across = way.getCounterClockWise();
        int along = pos.getX() * way.getStepX() + pos.getZ() * way.getStepZ();
        int row = pos.getX() * across.getStepX() + pos.getZ() * across.getStepZ();
        int h = row * 0x27D4EB2D;
        h ^= h >>> 15;
        // The row picks the strip and the hashed offset picks the tile, giving 0..15 to match
        // TOP_COUNT. floorMod keeps negative hash values in range.
        return Math.floorMod(row, 4) * 4 + Math.floorMod(along + h, 4);
    }

    /** Direction rain runs across a glass top: the wind's, otherwise toward the nearest edge of the glass. */
    public static Direction topWay(BlockAndTintGetter view, BlockPos pos) {
        // Recorded so that a change of wind direction can mark this section dirty.
        TOPS.add(SectionPos.asLong(pos));
        Direction wind = WindSource.topWay();
        if (wind != null) return wind;
        // without wind, pick the direction with the fewest glass tops before an edge,
        // starting at a hashed direction so ties vary
        int h = pos.getX() * 0x1F1F1F1F ^ pos.getZ() * 0x5BD1E995;
        h ^= h >>> 13;
        Direction best = Direction.SOUTH;
        int nearest = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4; i++) {
            // The & 3 keeps the start in 0..3 even for a negative hash.
            Direction way = Direction.from2DDataValue((i + h) & 3);
            int steps = 0;
            at.set(pos);
            // At most 8 steps are counted, so directions with longer runs all tie at 8.
            while (steps < 8) {
                at.move(way);
                BlockState state = view.getBlockState(at);
                // Counting stops at a pane, at any block that is not glass, or at a glass top that
                // is not drawn because something covers it.
                if (!GlassBlocks.is(state) || GlassBlocks.isPane(state)) break;
                if (!Block.shouldRenderFace(
                        state, view.getBlockState(at.above()), Direction.UP)) break;
                steps++;
            }
            // Strict less-than keeps the first direction tried on a tie, which is why the starting
            // direction is hashed.
            if (steps < nearest) {
                nearest = steps;
                best = way;
            }
        }
        return best;
    }

    public static Identifier rainTopId(int pixels, int index) {
        return RAIN_TOP[res(pixels)][index];
    }

    public static RainSurface surface() {
        return RAIN_SURFACES[res(WeatherGlassConfig.get().rainPixels)];
    }

    public static SnowSurface snowSurface() {
        return SNOW_SURFACES[res(WeatherGlassConfig.get().snowPixels)];
    }

    public static float frost() {
        return frost;
    }

    /** Records a section showing films of the given kind, so it is rebuilt when they appear or vanish. */
    public static void exposed(int kind, BlockPos pos) {
        EXPOSED.get(kind).add(SectionPos.asLong(pos));
    }

    public static boolean shown(int kind) {
        synchronized (SHOWN) {
            return SHOWN[kind];
        }
    }

    private static void show(Minecraft mc, int kind, boolean value) {
        synchronized (SHOWN) {
            if (SHOWN[kind] == value) {
                // mark the sections once more a while after the change
                if (REMARK[kind] > 0 && --REMARK[kind] == 0) markExposed(mc, kind);
                return;
            }
            SHOWN[kind] = value;
        }
        // Twenty ticks until the second marking.
        REMARK[kind] = 20;
        markExposed(mc, kind);
    }

    private static void markExposed(Minecraft mc, int kind) {
        for (long key : EXPOSED.get(kind))
            mc.levelExtractor.setSectionDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key));
    }

    public static void moving(BlockPos pos) {
        MOVING.add(SectionPos.asLong(pos));
    }

    /** Records a section with frosted glass. */
    public static void frosty(BlockPos pos) {
        FROSTY.add(SectionPos.asLong(pos));
    }

    public static boolean near() {
        return near;
    }

    private static int distance(long key, int x, int y, int z) {
        // Chebyshev distance in sections: the largest of the three axis gaps.
        return Math.max(Math.abs(SectionPos.x(key) - x),
                Math.max(Math.abs(SectionPos.y(key) - y), Math.abs(SectionPos.z(key) - z)));
    }

    private static boolean filmsNear(Minecraft mc) {
        if (mc.player == null) return false;
        int x = SectionPos.blockToSectionCoord(mc.player.getBlockX());
        int y = SectionPos.blockToSectionCoord(mc.player.getBlockY());
        int z = SectionPos.blockToSectionCoord(mc.player.getBlockZ());
        boolean found = false;
        for (Iterator<Long> it = MOVING.iterator(); it.hasNext(); ) {
            int d = distance(it.next(), x, y, z);
            // Sections more than FORGET away are dropped so the sets stay bounded. Those within
            // NEAR count as near.
            if (d > FORGET) it.remove();
            else if (d <= NEAR) found = true;
        }
        for (Set<Long> sections : EXPOSED)
            sections.removeIf(key -> distance(key, x, y, z) > FORGET);
        FROSTY.removeIf(key -> distance(key, x, y, z) > FORGET);
        TOPS.removeIf(key -> distance(key, x, y, z) > FORGET);
        nearFrost = FROSTY.stream().anyMatch(key -> distance(key, x, y, z) <= NEAR);
        nearDust = EXPOSED.get(FilmSprites.SHOW_DUST).stream()
                .anyMatch(key -> distance(key, x, y, z) <= FilmSprites.NEAR);
        return found;
    }

    public static void tick(Minecraft mc) {
        GlassBlocks.tick(mc);
        PlainGlass.tick(mc);
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        long start = System.nanoTime();
        WeatherGlassConfig config = WeatherGlassConfig.get();
        TextureAtlas atlas = SpriteUpload.atlas(mc);
        if (atlas == null) return;
        Object gpu = SpriteUpload.atlasToken(atlas);
        boolean forceRain = false, forceSnow = false;
        // The token changes when the atlas is rebuilt. Zeroing the last sizes makes the checks
        // below clear the surfaces and force a full upload.
        if (gpu != lastAtlas) {
            lastAtlas = gpu;
            atlasChanged = true;
            // a new atlas lost the drawn sprites, so everything is drawn again
            redrawFrost();
            DustBrush.markAllStale();
            FogRuns.markAllStale();
            lastRainPixels = 0;
            lastSnowPixels = 0;
            lastDustPixels = 0;
            sandDrawn = false;
            redSandDrawn = false;
        }
        if (config.rainPixels != lastRainPixels) {
            for (RainSurface s : RAIN_SURFACES) s.clear();
            lastRainPixels = config.rainPixels;
            forceRain = true;
        }
        if (config.snowPixels != lastSnowPixels) {
            for (SnowSurface s : SNOW_SURFACES) s.clear();
            lastSnowPixels = config.snowPixels;
            forceSnow = true;
        }
        int rainPixels = PIXELS[res(config.rainPixels)];
        int snowPixels = PIXELS[res(config.snowPixels)];
        // Full rain in a full thunderstorm gives 1.4.
        float weather = level.getRainLevel(1) * (1 + 0.4F * level.getThunderLevel(1)); // storms feed harder
        WindSource.tick(mc, config);
        // refresh which films are near once a second, or at once after a change
        if (ticks % 20 == 0 || forceRain || forceSnow || atlasChanged) {
            near = filmsNear(mc);
            // Cleared only here, so an atlas change forces exactly one refresh of the near flags.
            atlasChanged = false;
        }
        if (rainFilms && config.rainOn() && near) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                SHARE[side.get2DDataValue()] = WindSource.rainShare(side);
                LEAN[side.get2DDataValue()] = WindSource.rainLean(side);
            }
            RainSurface rain = surface();
            // even out the films once the wind has calmed
            if (WindSource.calmed()) rain.evenOut();
            // Eight strips without a wind source and sixteen with one, matching the panels
            // rainIndex uses.
            int used = WindSource.found().isEmpty() ? 8 : 16;
            if (rain.tick(weather, config.rainFactor(), config.rainStyle, SHARE, LEAN, used)
                    || forceRain) {
                boolean all = forceRain;
                uploadStrips(atlas, RAIN[res(rainPixels)], rainPixels, rain::pixels,
                        strip -> all || rain.changed(strip), all);
            }
            if (rainTopFilms) {
                RainSurface top = topSurface();
                Direction way = WindSource.topWay();
                if (WindSource.topWayChanged())
                    for (long key : TOPS)
                        mc.levelExtractor.setSectionDirty(
                                SectionPos.x(key),
                                SectionPos.y(key),
                                SectionPos.z(key));
                // lean across the top with the crosswind
                FLAT_LEAN[0] = way == null ? 0
                        : Math.max(-1, Math.min(1, WindSource.rainToward(way.getCounterClockWise())));
                // rain slides faster with the wind behind it
                top.setSlide(way == null ? 1 : 1 + 1.5F * Math.max(0, WindSource.rainToward(way)));
                if (top.tick(weather, config.rainFactor(), 0, FLAT_SHARE, FLAT_LEAN, 4) || forceRain) {
                    boolean all = forceRain;
                    uploadStrips(atlas, RAIN_TOP[res(rainPixels)], rainPixels, top::pixels,
                            strip -> all || top.changed(strip), all);
                }
            }
        }
        if (config.snowOn() && (snowFilms || frostFilms)) {
            if (snowFilms && near) {
                SnowSurface snow = snowSurface();
                if (snow.tick(weather, config.snowFactor()) || forceSnow) {
                    boolean all = forceSnow;
                    uploadStrips(atlas, SNOW[res(snowPixels)], snowPixels, snow::pixels,
                            strip -> all || snow.changed(strip), all);
                }
            }
            if (frostFilms) {
                // After a resolution or level change, the frost snaps to its target instead of
                // easing toward it.
                boolean jump = forceSnow || level != frostLevel;
                updateFrost(level, weather, jump);
                if (FogCover.tick(level, level.getRainLevel(1), jump) && config.condensationOn())
                    for (long key : FROSTY)
                        mc.levelExtractor.setSectionDirty(
                                SectionPos.x(key),
                                SectionPos.y(key),
                                SectionPos.z(key));
                frostLevel = level;
                // Redrawn after updateFrost so that the drawn amounts are the jumped ones.
                if (forceSnow) redrawFrost();
                if (nearFrost) {
                    // redraw everything when frost or ledge moved enough
                    if (Math.abs(frost - drawnFrost) > 1F / 64
                            || Math.abs(snowLedge - drawnLedge) > 1F / 32) redrawFrost();
                    // otherwise redraw only the rim sprites when their visibility changed
                    else if (Math.abs(rimVisibility() - drawnRim) > 1F / 32) {
                        drawnRim = rimVisibility();
                        // Indices 80 onward are the rim sprites, after 16 plain and 64 inside.
                        Arrays.fill(FROST_PENDING, 80, FROST_PENDING.length, true);
                    }
                    uploadFrost(atlas, snowPixels);
                }
            }
        }
        if (config.dustOn() && (dustFilms || redDustFilms)) {
            if (config.dustPixels != lastDustPixels) {
                lastDustPixels = config.dustPixels;
                DustBrush.markAllStale();
                sandDrawn = false;
                redSandDrawn = false;
            }
            // draw all dust sprites once after a reset
            boolean forceDust = (dustFilms && !sandDrawn) || (redDustFilms && !redSandDrawn);
            updateDust(level, config, level != dustLevel);
            dustLevel = level;
            if (nearDust) uploadDust(atlas, PIXELS[res(config.dustPixels)], forceDust);
        }
        // rebuild the exposed sections when a kind of film starts or stops showing
        show(mc, SHOW_RAIN, rainFilms && config.rainOn()
                && (weather > 0.05F || !surface().dry()
                || rainTopFilms && !topSurface().dry()));
        show(mc, SHOW_SNOW, snowFilms && config.snowOn()
                && (weather > 0.05F || snowSurface().count() > 0));
        show(mc, SHOW_DUST, (dustFilms || redDustFilms) && config.dustOn() && dust > 1F / 64);
        frame++;
        FogRuns.tick(mc, snowPixels);
        uploadRuns(atlas, snowPixels);
        DustBrush.tick(mc);
        uploadDustClean(atlas, PIXELS[res(config.dustPixels)]);
        nanos += System.nanoTime() - start;
        ticks++;
    }

    private static void updateFrost(ClientLevel level, float weather, boolean jump) {
        boolean snowing = weather > 0.05F;
        // Targets are 1 while snowing, 0.7 when it is dark outside and 0.45 otherwise.
        float target = snowing ? 1 : level.isDarkOutside() ? 0.7F : 0.45F;
        float ledgeTarget = snowing ? 1 : 0;
        if (jump) {
            frost = target;
            snowLedge = snowing ? 1 : 0;
            return;
        }
        // Frost rises by 1/1800 per tick and falls by 1/3000, so a full climb from 0 to 1 takes
        // 1800 ticks and a full fall takes 3000.
        frost = frost < target ? Math.min(target, frost + 1F / 1800) : Math.max(target, frost - 1F / 3000);
        // The ledge heads to 1 while snowing and to 0 otherwise. It takes 1200 ticks to fill and
        // 4800 to melt.
        snowLedge = snowLedge < ledgeTarget ? Math.min(1, snowLedge + 1F / 1200)
                : Math.max(0, snowLedge - 1F / 4800);
    }

    private static void updateDust(ClientLevel level, WeatherGlassConfig config, boolean jump) {
        float storm = level.getRainLevel(1);
        // thunder storms bring full dust, plain storms half
        float target = storm > 0.05F ? Math.min(1, (level.getThunderLevel(1) > 0.5F ? 1 : 0.5F)
                * config.dustFactor()) : 0;
        dustTarget = target;
        if (jump) {
            dust = target;
            return;
        }
        // A full step takes 1200 ticks rising and 3600 ticks falling.
        dust = dust < target ? Math.min(target, dust + 1F / 1200)
                : Math.max(target, dust - 1F / 3600);
    }

    // dust sprites waiting for upload: 64 sand, then 64 red sand
    private static final boolean[] DUST_PENDING = new boolean[128];
    private static final Object DUST_KIND = new Object();
    /** Sprites drawn per batch. */
    private static final int BUDGET = 8;

    private static void uploadDust(TextureAtlas atlas, int size, boolean force) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int s = side.get2DDataValue();
            float amount = dust * WindSource.dustShare(side);
            // A side is redrawn only when its amount moved by more than 1/64. The -1 start and
            // setDust make the next check redraw.
            if (!force && Math.abs(amount - DRAWN_DUST[s]) <= 1F / 64) continue;
            DRAWN_DUST[s] = amount;
            for (int red = 0; red < 2; red++)
                Arrays.fill(DUST_PENDING, red * DUST_COUNT + s * 16, red * DUST_COUNT + (s + 1) * 16, true);
        }
        if (force) {
            sandDrawn |= dustFilms;
            redSandDrawn |= redDustFilms;
        }
        SpriteUpload batch = null;
        int done = 0;
        // At most BUDGET sprites are drawn per tick, so a side of 16 masks takes two ticks.
        for (int i = 0; i < DUST_PENDING.length && done < BUDGET; i++) {
            if (!DUST_PENDING[i]) continue;
            DUST_PENDING[i] = false;
            boolean red = i >= DUST_COUNT;
            // The flag is cleared even for a colour that is off, and such a slot does not count
            // against the budget.
            if (red ? !redDustFilms : !dustFilms) continue;
            if (batch == null) {
                batch = SpriteUpload.begin(DUST_KIND, atlas, size, BUDGET, Integer.MAX_VALUE);
                // One scratch buffer is shared by all the frost, dust and run uploads. It grows to
                // the largest size asked for and never shrinks.
                if (frostPixels == null || frostPixels.length < size * size * 4)
                    frostPixels = new byte[size * size * 4];
            }
            int index = i % DUST_COUNT;
            // index / 16 is the side, so each mask uses the amount drawn for its side.
            DustPattern.draw(frostPixels, size, index % 16, DRAWN_DUST[index / 16],
                    red ? DustPattern.RED_SAND : DustPattern.SAND);
            batch.add(dustId(size, red, index), frostPixels);
            done++;
        }
        if (batch != null) batch.flush();
    }

    /** Pixels of one strip, its four tiles one after another. */
    private interface Pixels {
        byte[] strip(int index);
    }

    /**
     * Uploads the changed strips as one batch. Unforced uploads send all mip levels only every
     * fourth frame and otherwise one or two; strips sent without all levels stay stale until a
     * full upload sends them again.
     */
    private static void uploadStrips(TextureAtlas atlas, Identifier[] ids, int size, Pixels pixels,
                                     IntPredicate changed, boolean force) {
        int bytes = size * size * 4;
        // Frames 0, 4, 8 and so on send all levels, other even frames two and odd frames one. A
        // forced upload always sends all.
        int levels = force || frame % 4 == 0 ? Integer.MAX_VALUE
                : frame % 2 == 0 ? 2 : 1;
        boolean[] stale = STALE.computeIfAbsent(ids, k -> new boolean[k.length]);
        SpriteUpload batch = SpriteUpload.begin(ids, atlas, size, ids.length, levels);
        for (int i = 0; i < ids.length; i++) {
            // A sprite is sent when its strip changed. It is also sent when it is stale and this
            // upload carries every mip level; stale sprites wait for such an upload.
            if (!changed.test(i / 4) && !(stale[i] && levels == Integer.MAX_VALUE)) continue;
            // Only an upload with all levels clears the stale flag.
            stale[i] = levels != Integer.MAX_VALUE;
            if (stripPixels == null || stripPixels.length < bytes) stripPixels = new byte[bytes];
            // A strip holds its four tiles one after another, so tile i % 4 starts at (i % 4) *
            // bytes. At 32 pixels bytes is 4096, and tile 2 starts at 8192.
            System.arraycopy(pixels.strip(i / 4), i % 4 * bytes, stripPixels, 0, bytes);
            batch.add(ids[i], stripPixels);
        }
        batch.flush();
    }

    /* ---- frost sprites ---- */

    // frost sprites waiting for upload: 16 plain, then the inside fog, then the rim
    private static final boolean[] FROST_PENDING = new boolean[16 + INSIDE_COUNT + 64];
    private static float drawnRim = -1;

    /** Redraws the sprites that depend on the fog settings. */
    public static void opacityChanged() {
        redrawFrost();
        FogRuns.markAllStale();
    }

    /** Queues every frost sprite and remembers the amounts they are drawn with. */
    private static void redrawFrost() {
        Arrays.fill(FROST_PENDING, true);
        drawnRim = rimVisibility();
        drawnFrost = frost;
        drawnLedge = snowLedge;
    }

    private static final Object FROST_KIND = new Object();

    private static void uploadFrost(TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        for (int i = 0; i < FROST_PENDING.length && done < BUDGET; i++) {
            if (!FROST_PENDING[i]) continue;
            FROST_PENDING[i] = false;
            if (batch == null) {
                batch = SpriteUpload.begin(FROST_KIND, atlas, size, BUDGET, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4)
                    frostPixels = new byte[size * size * 4];
            }
            // Slots 0..15 are plain frost, 16..79 are inside fog and 80..143 are rim.
            boolean rim = i >= 16 + INSIDE_COUNT, inside = !rim && i >= 16;
            int index = rim ? i - 16 - INSIDE_COUNT : inside ? i - 16 : i;
            int mask = index % 16;
            // index / 16 is the variant, 0..3.
            if (rim) FrostPattern.drawRim(frostPixels, size, mask, drawnFrost, index / 16, drawnRim);
            else if (inside) FrostPattern.drawFog(frostPixels, size, mask, drawnFrost, index / 16,
                    WeatherGlassConfig.get().fogOpacity, WeatherGlassConfig.get().fogWhite);
            else FrostPattern.draw(frostPixels, size, mask, drawnFrost, drawnLedge);
            batch.add((rim ? RIM : inside ? FROST_INSIDE : FROST)[res(size)][index], frostPixels);
            done++;
        }
        if (batch != null) batch.flush();
    }

    /* ---- fog runs and dust cleaning ---- */

    private static final Object CLEAN_KIND = new Object(), RUN_KIND = new Object();

    private static void uploadRuns(TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        boolean fog = WeatherGlassConfig.get().condensationOn();
        // At most BUDGET * 2 = 16 fog runs are drawn per tick out of the 24 slots.
        for (int slot = 0; slot < 24 && done < BUDGET * 2; slot++) {
            if (!FogRuns.takeStale(slot)) continue;
            if (batch == null) {
                batch = SpriteUpload.begin(RUN_KIND, atlas, size, BUDGET * 2, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4)
                    frostPixels = new byte[size * size * 4];
            }
            FogRuns.draw(slot, size, frostPixels, drawnFrost, fog);
            batch.add(FOG_RUN[res(size)][slot], frostPixels);
            done++;
        }
        if (batch != null) batch.flush();
    }

    private static void uploadDustClean(TextureAtlas atlas, int size) {
        SpriteUpload batch = null;
        int done = 0;
        // At most 16 of the 64 cleaning slots are drawn per tick.
        for (int slot = 0; slot < 64 && done < BUDGET * 2; slot++) {
            if (!DustBrush.takeStale(slot)) continue;
            if (batch == null) {
                batch = SpriteUpload.begin(CLEAN_KIND, atlas, size, BUDGET * 2, Integer.MAX_VALUE);
                if (frostPixels == null || frostPixels.length < size * size * 4)
                    frostPixels = new byte[size * size * 4];
            }
            DustBrush.draw(slot, size, frostPixels);
            batch.add(DUST_CLEAN[res(size)][slot], frostPixels);
            done++;
        }
        if (batch != null) batch.flush();
    }
}
