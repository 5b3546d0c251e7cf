package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Weather films on glass faces: which films a block shows, and their quads; sprites are handed in. */
public final class FilmLayout {
    /**
     * Outward offset of rain, outside frost and dust films; rain films sit at 1.0025 on a full
     * block's south face.
     */
    private static final float GAP = 0.0025f;
    /** Inward offset of the inside frost and fog-run films. */
    public static final float INNER = 0.005f;
    /** Inward offset of the rim film, just in front of the inside films. */
    public static final float RIM_INNER = 0.003f;
    /** Snow stands further out than rain and outside frost. */
    private static final float SNOW_GAP = 0.005f;
    /** The two face planes of a pane, and the ends of its centre post. */
    private static final float PANE_NEAR = 0.4375f; // 7/16
    /**
     * A pane's glass spans 7/16 to 9/16; the post alone spans the same range along the other axis.
     */
    private static final float PANE_FAR = 0.5625f;  // 9/16

    /* Films emitted so far: FILMS counts rain side films, the others their own kind
     * (TOP_FILMS the rain films on tops). */
    public static final AtomicInteger FILMS = new AtomicInteger();
    public static final AtomicInteger SNOW_FILMS = new AtomicInteger();
    public static final AtomicInteger FROST_FILMS = new AtomicInteger();
    public static final AtomicInteger INSIDE_FROST_FILMS = new AtomicInteger();
    public static final AtomicInteger DUST_FILMS = new AtomicInteger();
    public static final AtomicInteger TOP_FILMS = new AtomicInteger();

    /** {@link FilmSink} flags: draw only the back quad, and cover only the fog runs. */
    public static final int BEHIND_ONLY = 1;
    public static final int FOG = 2;

    /** Baked sprite tables, indexed [resolution][variant]. */
    public record Films(TextureAtlasSprite[][] rain, TextureAtlasSprite[][] rainTop,
            TextureAtlasSprite[][] snow, TextureAtlasSprite[][] frost,
            TextureAtlasSprite[][] insideFrost, TextureAtlasSprite[][] rim,
            TextureAtlasSprite[][] dust, TextureAtlasSprite[][] redDust,
            TextureAtlasSprite[][] dustClean, TextureAtlasSprite[][] fogRun) {
        /**
         * Flattens the ten tables into one array of rows, one row per kind and resolution.
         */
        public TextureAtlasSprite[][] all() {
            return Stream.of(rain, rainTop, snow, frost, insideFrost, rim,
                    dust, redDust, dustClean, fogRun).flatMap(Arrays::stream)
                    .toArray(TextureAtlasSprite[][]::new);
        }
    }

    /** Sprite lookup by id. */
    @FunctionalInterface
    public interface Materials {
        TextureAtlasSprite get(ResourceLocation id);
    }

    @FunctionalInterface
    private interface Ids {
        ResourceLocation id(int pixels, int index);
    }

    /**
     * The count is the number of variants per resolution. Index pickers below must stay within
     * these counts.
     */
    public static Films films(Materials materials) {
        return new Films(
                bake(materials, 64, FilmSprites::rainId),
                bake(materials, 16, FilmSprites::rainTopId),
                bake(materials, 32, FilmSprites::snowId),
                bake(materials, 16, FilmSprites::frostId),
                bake(materials, 64, FilmSprites::insideFrostId),
                bake(materials, 64, FilmSprites::rimId),
                bake(materials, 64, (p, i) -> FilmSprites.dustId(p, false, i)),
                bake(materials, 64, (p, i) -> FilmSprites.dustId(p, true, i)),
                bake(materials, 64, (p, i) -> FilmSprites.dustCleanId(p, i)),
                bake(materials, 24, FilmSprites::fogRunId));
    }

    /**
     * The rows follow FilmSprites.PIXELS, so a FilmSprites.res result has to be an index into that
     * array.
     */
    private static TextureAtlasSprite[][] bake(Materials materials, int count, Ids ids) {
        var baked = new TextureAtlasSprite[FilmSprites.PIXELS.length][count];
        for (int res = 0; res < baked.length; res++) {
            for (int i = 0; i < count; i++) baked[res][i] = materials.get(ids.id(FilmSprites.PIXELS[res], i));
        }
        return baked;
    }

    private FilmLayout() {}

    /** All films for one block as lit quads: {@link #collect} with corner lights per face, and
     * fog films split into their covered runs. */
    public static void emit(BlockAndTintGetter view, BlockPos pos, BlockState state,
            boolean pane, Predicate<@Nullable Direction> culled, Films films,
            LitQuadSink sink) {
        // Cached per face so that several films on one face share one light lookup. Slots 0 to 3
        // hold the horizontal sides by 2D data value and slot 4 holds UP.
        int[][] lights = new int[5][];
        // Only horizontal sides take fog films.
        float[][] fogDistances = new float[4][];
        collect(view, pos, state, pane, culled, films, (side, plane, from, to, film, gap, flags) -> {
            int at = side == Direction.UP ? 4 : side.get2DDataValue();
            if (lights[at] == null) lights[at] = FilmLight.corners(view, pos, side);
            int[] corners = lights[at];
            boolean behindOnly = (flags & BEHIND_ONLY) != 0;
            QuadSink quad = (vertices, face, cull) -> {
                // the front quad takes the light in front of the face, the back quad both sides
                int set = face == side ? FilmLight.FRONT : FilmLight.BOTH;
                int[] light = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Vertices have a stride of 5: x, y, z, u, v.
                    float x = vertices[i * 5], y = vertices[i * 5 + 1], z = vertices[i * 5 + 2];
                    light[i] = FilmLight.at(corners, set,
                            FilmLight.along(side, x, z), FilmLight.across(side, y, z));
                }
                sink.quad(vertices, light, face, cull, film);
            };
            // FOG is set only on the face-wide inside frost film.
            if ((flags & FOG) == 0) {
                quads(side, plane, from, to, gap, pane, behindOnly, quad);
            } else {
                // fog: cover only the fog runs; the rest of the glass stays clear.
                if (fogDistances[at] == null) fogDistances[at] = FogCover.distances(view, pos, side);
                // The covered cells become rectangles {from, to, qFrom, qTo}, clipped to this
                // film's span.
                long cells = FogCover.covered(fogDistances[at], FogCover.meshCover());
                for (float[] run : FogCover.runs(cells, from, to))
                    quads(side, plane, run[0], run[1], run[2], run[3], gap,
                            pane, behindOnly, quad);
            }
        });
    }

    /** Receives one film rectangle: side, face plane, horizontal span, sprite, offset off the
     * plane and {@link #BEHIND_ONLY}/{@link #FOG} flags. For the top film {@code from} carries
     * the film's direction as a 2D data value. */
    @FunctionalInterface
    public interface FilmSink {
        void film(Direction side, float plane, float from, float to,
                TextureAtlasSprite sprite, float gap, int flags);
    }

    /** Receives one quad: four vertices of {x, y, z, u, v}, the facing, and the cull face
     * ({@code null} = never culled). */
    @FunctionalInterface
    public interface QuadSink {
        void quad(float[] vertices, Direction face, @Nullable Direction cull);
    }

    /** {@link QuadSink} plus the packed light per vertex and the film sprite. */
    @FunctionalInterface
    public interface LitQuadSink {
        void quad(float[] vertices, int[] light, Direction face, @Nullable Direction cull,
                TextureAtlasSprite sprite);
    }

    /** Collects the block's films, one sink call per face rectangle, and records the film
     * state (shown kinds, frost, fog blur faces) as it goes. */
    public static void collect(BlockAndTintGetter view, BlockPos pos, BlockState state,
            boolean pane, Predicate<@Nullable Direction> culled,
            Films films, FilmSink sink) {
        var config = WeatherGlassConfig.get();
        if (!config.enabled() || !GlassBlocks.is(state)) return;
        for (var side : Direction.Plane.HORIZONTAL) {
            float from = 0, to = 1;
            float plane;
            if (pane) {
                // A connected side continues into the next pane, so it shows no face.
                if (state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side))) continue; // connected
                // The pane arm lying across this side runs along X for north and south faces, and
                // along Z for east and west faces.
                var cross = side.getAxis() == Direction.Axis.Z ? Direction.WEST : Direction.NORTH;
                boolean first = state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(cross));
                boolean second = state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(cross.getOpposite()));
                if (!first && !second) continue; // no pane along this face
                // South and east faces sit at 9/16, north and west faces at 7/16.
                plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? PANE_FAR : PANE_NEAR;
                // The span covers the post plus each arm present. With only the west arm, a north
                // face spans 0 to 9/16.
                from = first ? 0 : PANE_NEAR;
                to = second ? 1 : PANE_FAR;
            } else {
                // A culled full-block face gets no films.
                if (culled.test(side)) continue;
                plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
            }
            // Bit 1 gates every film on this face.
            int weather = RainExposure.check(view, pos, side);
            if ((weather & 1) == 0) continue;
            // These are row indexes into the baked tables.
            int rainRes = FilmSprites.res(config.rainPixels);
            int res = FilmSprites.res(config.snowPixels);
            // rainIndex must stay below 64 and snowIndex below 32, the sizes of those tables.
            int strip = FilmSprites.rainIndex(pos.getX(), pos.getY(), pos.getZ(), side);
            int flakes = FilmSprites.snowIndex(pos.getX(), pos.getY(), pos.getZ(), side);
            // one weather per face; the branch order is the precedence: rain, snow, dust.
            if ((weather & 8) != 0
                    && (weather & 2) != 0) {
                // Turning rain off skips the face entirely. It does not fall through to snow or
                // dust.
                if (!config.rainOn()) continue;
                // The state is recorded before the shown check, so it is set even when the film
                // stays hidden.
                FilmSprites.moving(pos);
                FilmSprites.rainFilms = true;
                FilmSprites.exposed(0, pos);
                if (!FilmSprites.shown(0)) continue;
                FILMS.incrementAndGet();
                sink.film(side, plane, from, to,
                        films.rain()[rainRes][strip], GAP, 0);
            } else if ((weather & 4) != 0 && config.snowOn()) {
                // The frost table has 16 entries, so edges stays within 0 to 15. The 64-entry
                // inside tables add 16 times rimVariant.
                int edges = RainExposure.windowEdges(view, pos, side);
                if (RainExposure.outside(view, pos, side)) {
                    // the face looks outside: frost on its outer side
                    FROST_FILMS.incrementAndGet();
                    FilmSprites.frostFilms = true;
                    FilmSprites.frosty(pos);
                    sink.film(side, plane, from, to,
                            films.frost()[res][edges], GAP, 0);
                } else if (RainExposure.outside(view, pos, side.getOpposite())) {
                    // the outside is behind the glass: inside frost, fog runs and the rim
                    FilmSprites.frostFilms = true;
                    FilmSprites.frosty(pos);
                    // a fog run replaces the face-wide inside film
                    int run = FogRuns.slot(pos, side);
                    // && binds before ||, so a fog run slot draws the film even with insideFrost
                    // off or zero cover.
                    if (config.insideFrost && FogCover.meshCover() > 0.0f || run >= 0) {
                        INSIDE_FROST_FILMS.incrementAndGet();
                        // The fog-run table holds 24 entries. A fog run is drawn whole, while the
                        // face-wide film carries FOG and is cut to the covered runs in emit.
                        sink.film(side, plane, from, to,
                                run >= 0 ? films.fogRun()[res][run]
                                        : films.insideFrost()[res][edges
                                                + 16 * FrostPattern.rimVariant(pos, side)],
                                -INNER,
                                (run >= 0 ? 0 : FOG)
                                        | (FogBlur.selfDrawn() ? BEHIND_ONLY : 0));
                    }
                    // the rim only where the face has window edges
                    if (edges != 0 && FilmSprites.rimVisibility() > 0.0f) {
                        // At 0.003 inward, the rim lies between the glass and the inside films at
                        // 0.005.
                        sink.film(side, plane, from, to,
                                films.rim()[res][edges
                                        + 16 * FrostPattern.rimVariant(pos, side)],
                                -RIM_INNER,
                                FogBlur.selfDrawn() ? BEHIND_ONLY : 0);
                    }
                    // The face is noted even when neither inside film was drawn.
                    FogBlur.note(pos, side);
                }
                // A snow face without bit 2 ends here, keeping any frost.
                if ((weather & 2) == 0) continue;
                FilmSprites.moving(pos);
                FilmSprites.snowFilms = true;
                FilmSprites.exposed(1, pos);
                if (!FilmSprites.shown(1)) continue;
                SNOW_FILMS.incrementAndGet();
                // Snow sits at 0.005 out, over outside frost at 0.0025.
                sink.film(side, plane, from, to,
                        films.snow()[res][flakes], SNOW_GAP, 0);
            } else if ((weather & 0x10) != 0
                    && (weather & 2) != 0 && config.dustOn()) {
                boolean red = (weather & 0x20) != 0;
                int edges = RainExposure.windowEdges(view, pos, side);
                // The kind is recorded before the shown and brushed checks.
                if (red) FilmSprites.redDustFilms = true; else FilmSprites.dustFilms = true;
                FilmSprites.exposed(2, pos);
                if (!FilmSprites.shown(2)) continue;
                // a brushed-clean face draws no dust
                if (DustBrush.bare(pos, side)) continue;
                DUST_FILMS.incrementAndGet();
                int dustRes = FilmSprites.res(config.dustPixels);
                // a brushed slot picks the clean-streak film instead of the plain dust
                int own = DustBrush.slot(pos, side);
                // The dust tables are indexed side × 16 + edges. For example, east (3) with edges
                // 5 gives 48 + 5 = 53.
                var dust = red ? films.redDust()[dustRes] : films.dust()[dustRes];
                sink.film(side, plane, from, to,
                        own >= 0 ? films.dustClean()[dustRes][own]
                                : dust[side.get2DDataValue() * 16 + edges],
                        GAP, 0);
            }
        }
        // tops: full blocks only, where the top face shows
        boolean topOpen = pane ? false
                : Block.shouldRenderFace(state, view, pos, Direction.UP, pos.above());
        // rain on the top face
        if (topOpen && config.rainOn() && RainExposure.rainsOnTop(view, pos)) {
            FilmSprites.moving(pos);
            FilmSprites.rainFilms = true;
            FilmSprites.rainTopFilms = true;
            FilmSprites.exposed(0, pos);
            if (FilmSprites.shown(0)) {
                TOP_FILMS.incrementAndGet();
                // the film's direction rides in the sink's from argument
                var way = FilmSprites.topWay(view, pos);
                // Only horizontal directions round-trip through the float. The to argument is
                // unused for tops.
                sink.film(Direction.UP, 1F, way.get2DDataValue(), 1F,
                        films.rainTop()[FilmSprites.res(config.rainPixels)][
                                FilmSprites.rainTopIndex(pos, way)], GAP, 0);
            }
        }
    }

    /** The film plane and horizontal span {plane, from, to} of a face; {@code null} when the
     * pane has no glass along that face. */
    public static float @Nullable [] span(BlockState state, Direction side) {
        // Same rules as the pane branch of collect; a full block always spans the whole face.
        if (!GlassBlocks.isPane(state))
            return new float[] {side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0, 0, 1};
        if (state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side))) return null; // connected
        var cross = side.getAxis() == Direction.Axis.Z ? Direction.WEST : Direction.NORTH;
        boolean first = state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(cross));
        boolean second = state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(cross.getOpposite()));
        if (!first && !second) return null;
        return new float[] {
                side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? PANE_FAR : PANE_NEAR,
                first ? 0 : PANE_NEAR, second ? 1 : PANE_FAR};
    }

    /** The film rectangle over the full height of a face. {@code gap} moves the film off the
     * plane (positive: outward, negative: inward); {@code behindOnly} drops the front quad;
     * the back quad always draws. Only full blocks cull the front quad against the side. */
    public static void quads(Direction side, float plane, float from, float to, float gap,
            boolean pane, boolean behindOnly, QuadSink sink) {
        quads(side, plane, from, to, 0, 1, gap, pane, behindOnly, sink);
    }

    /** As above, between heights {@code qFrom} and {@code qTo}. For {@link Direction#UP},
     * {@code from} is the film's direction as a 2D data value. */
    public static void quads(Direction side, float plane, float from, float to,
            float qFrom, float qTo, float gap, boolean pane, boolean behindOnly, QuadSink sink) {
        // For tops, plane, to, the heights and pane are ignored.
        if (side == Direction.UP) { topQuads(gap, Direction.from2DDataValue(Math.round(from)), sink); return; }
        // The gap moves the film away from the block centre on either side. With GAP, a north face
        // at 0 goes to -0.0025; with -INNER, a south face at 1 goes to 0.995.
        float faceDistance = plane + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? gap : -gap);
        // Pane films are never culled, since their plane lies inside the block.
        var frontCull = pane ? null : side;
        // for N/E the world axis runs opposite to u
        float aFrac, bFrac;
        // For a north face with from 0 and to 9/16, aFrac is 7/16 and bFrac is 1. The world span
        // stays 0 to 9/16 and u is mirrored, so the texture reads the same way from the front.
        switch (side) {
            case NORTH, EAST -> { aFrac = 1 - to; bFrac = 1 - from; }
            default -> { aFrac = from; bFrac = to; }
        }
        // The array is overwritten after the front quad is sent, so a sink must copy any vertices
        // it keeps.
        float[] v = new float[20];
        // front: tl, bl, br, tr
        vertex(v, 0, side, faceDistance, aFrac, qTo);
        vertex(v, 1, side, faceDistance, aFrac, qFrom);
        vertex(v, 2, side, faceDistance, bFrac, qFrom);
        vertex(v, 3, side, faceDistance, bFrac, qTo);
        if (!behindOnly) sink.quad(v, side, frontCull);
        // back: reversed winding
        vertex(v, 0, side, faceDistance, bFrac, qTo);
        vertex(v, 1, side, faceDistance, bFrac, qFrom);
        vertex(v, 2, side, faceDistance, aFrac, qFrom);
        vertex(v, 3, side, faceDistance, aFrac, qTo);
        // The back quad faces into the glass and is never culled, so the film shows from behind.
        sink.quad(v, side.getOpposite(), null);
    }

    /** The top film: an upward quad culled against the block above, and a downward quad in
     * reversed winding that is never culled; UVs turn with {@code way}. */
    private static void topQuads(float gap, Direction way, QuadSink sink) {
        float y = 1 + gap;
        float[][] corners = new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        float[] above = new float[20];
        for (int i = 0; i < 4; i++) topVertex(above, i, corners[i][0], y, corners[i][1], way);
        sink.quad(above, Direction.UP, Direction.UP);
        // bottom: reversed winding
        float[] below = new float[20];
        for (int i = 0; i < 4; i++) {
            // Yields corners 0, 3, 2, 1: the same start corner with the winding reversed.
            float[] corner = corners[(4 - i) % 4];
            topVertex(below, i, corner[0], y, corner[1], way);
        }
        sink.quad(below, Direction.DOWN, null);
    }

    /** A top vertex with its UV rotated to {@code way}. */
    private static void topVertex(float[] out, int i, float x, float y, float z, Direction way) {
        out[i * 5] = x;
        out[i * 5 + 1] = y;
        out[i * 5 + 2] = z;
        // South keeps the UV; north turns it 180 degrees, and east and west turn it a quarter each
        // way.
        switch (way) {
            case NORTH -> { out[i * 5 + 3] = 1 - x; out[i * 5 + 4] = 1 - z; }
            case EAST -> { out[i * 5 + 3] = 1 - z; out[i * 5 + 4] = x; }
            case WEST -> { out[i * 5 + 3] = z; out[i * 5 + 4] = 1 - x; }
            default -> { out[i * 5 + 3] = x; out[i * 5 + 4] = z; }
        }
    }

    /**
     * Maps the along-face fraction to world x/z, mirrored for north and east.
     */
    private static void vertex(float[] v, int i, Direction side, float faceDistance, float frac, float y) {
        float x, z;
        switch (side) {
            case NORTH -> { x = 1 - frac; z = faceDistance; }
            case SOUTH -> { x = frac; z = faceDistance; }
            case EAST -> { x = faceDistance; z = 1 - frac; }
            default -> { x = faceDistance; z = frac; }
        }
        int c = i * 5;
        v[c] = x; v[c + 1] = y; v[c + 2] = z;
        v[c + 3] = frac;
        v[c + 4] = 1 - y; // u = frac, v = 1 - y
    }
}
