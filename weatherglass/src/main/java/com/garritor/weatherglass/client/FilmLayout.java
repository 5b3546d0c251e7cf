package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Where a block's film quads go and what they sample. The faces and their exposure checks live here, shared by
 * {@link #emit} (quads with light) and {@link #collect} (the film list alone).
 */
public final class FilmLayout {

    /** Gap just outside the glass. */
    private static final float GAP = 0.0025F;

    /** Inset of the inside frost/condensation film. */
    public static final float INNER = 0.005F;

    /** Inset of the inside rim film. */
    public static final float RIM_INNER = 0.003F;

    /** Snow's own, larger gap outside the glass. */
    private static final float SNOW_GAP = 0.005F;

    /** Pane band: 7/16 to 9/16. */
    private static final float PANE_NEAR = 0.4375F;

    /**
     * This is the far edge of the pane band, where positive-facing pane sides sit.
     */
    private static final float PANE_FAR = 0.5625F;

    /** Rain side films, for the perf readout. */
    public static final AtomicInteger FILMS = new AtomicInteger();

    /** Snow films, for the perf readout. */
    public static final AtomicInteger SNOW_FILMS = new AtomicInteger();

    /** Outside frost films, for the perf readout. */
    public static final AtomicInteger FROST_FILMS = new AtomicInteger();

    /** Inside frost/condensation films, for the perf readout. */
    public static final AtomicInteger INSIDE_FROST_FILMS = new AtomicInteger();

    /** Dust films, for the perf readout. */
    public static final AtomicInteger DUST_FILMS = new AtomicInteger();

    /** Rain films on top faces, for the perf readout. */
    public static final AtomicInteger TOP_FILMS = new AtomicInteger();

    /** Film flag: draw only the inside-facing quad. */
    public static final int BEHIND_ONLY = 1;

    /** Film flag: draw only the runs the fog covers. */
    public static final int FOG = 2;

    /** Baked materials per film kind, indexed by resolution and then sprite index. */
    public record Films(
            Material.Baked[][] rain,
            Material.Baked[][] rainTop,
            Material.Baked[][] snow,
            Material.Baked[][] frost,
            Material.Baked[][] insideFrost,
            Material.Baked[][] rim,
            Material.Baked[][] dust,
            Material.Baked[][] redDust,
            Material.Baked[][] dustClean,
            Material.Baked[][] fogRun
    ) {

        /** Every resolution row of every film kind. */
        public Material.Baked[][] all() {
            // Gives one array of kinds × resolutions rows, with kinds in record order.
            return Stream.of(rain, rainTop, snow, frost, insideFrost, rim, dust, redDust, dustClean, fogRun)
                    .flatMap(Arrays::stream)
                    .toArray(Material.Baked[][]::new);
        }
    }

    /** Resolves an atlas id to its baked material. */
    @FunctionalInterface
    public interface Materials {

        Material.Baked get(Identifier id);
    }

    @FunctionalInterface
    private interface Ids {

        Identifier id(int pixels, int i);
    }

    /** Receives which faces film and how. */
    @FunctionalInterface
    public interface FilmSink {

        /**
         * One film emission.
         *
         * @param side     the glass face ({@link Direction#UP} for rain on top)
         * @param plane    the face's plane
         * @param from     span start along the face, fraction of its length; for UP, the top's way as a 2D value
         * @param to       span end
         * @param material which film
         * @param gap      side faces: depth toward the outside (+), or the inside inset (-); UP: height above top
         * @param flags    {@link #BEHIND_ONLY} / {@link #FOG}
         */
        void film(Direction side, float plane, float from, float to, Material.Baked material, float gap, int flags);
    }

    /** Receives one layer quad and the face to cull it against, if any. */
    @FunctionalInterface
    public interface QuadSink {

        void quad(float[] vertices, Direction face, @Nullable Direction cull);
    }

    /** Receives one layer quad plus its per-corner light (see {@link FilmLight#corners}). */
    @FunctionalInterface
    public interface LitQuadSink {

        void quad(float[] vertices, int[] light, Direction face, @Nullable Direction cull, Material.Baked material);
    }

    /** Bakes every film sprite at every resolution. */
    public static Films films(Materials materials) {
        // The second argument is the sprite count per resolution row and must cover the largest
        // index collect uses. Frost is indexed by edges alone (16); inside frost, rim and dust
        // rows use edges + 16 × variant or side × 16 + edges (64).
        return new Films(
                bake(materials, 64, FilmSprites::rainId),
                bake(materials, 16, FilmSprites::rainTopId),
                bake(materials, 32, FilmSprites::snowId),
                bake(materials, 16, FilmSprites::frostId),
                bake(materials, 64, FilmSprites::insideFrostId),
                bake(materials, 64, FilmSprites::rimId),
                bake(materials, 64, (r, i) -> FilmSprites.dustId(r, false, i)),
                bake(materials, 64, (r, i) -> FilmSprites.dustId(r, true, i)),
                bake(materials, 64, FilmSprites::dustCleanId),
                bake(materials, 24, FilmSprites::fogRunId)
        );
    }

    private static Material.Baked[][] bake(Materials materials, int shapes, Ids ids) {
        // Rows follow FilmSprites.PIXELS order, so a res index from FilmSprites.res picks a row
        // here, while the id gets the pixel count itself.
        Material.Baked[][] baked = new Material.Baked[FilmSprites.PIXELS.length][shapes];
        for (int r = 0; r < baked.length; r++) {
            for (int i = 0; i < shapes; i++) {
                baked[r][i] = materials.get(ids.id(FilmSprites.PIXELS[r], i));
            }
        }
        return baked;
    }

    private FilmLayout() {
    }

    /**
     * Emits every layer quad for one block into {@code sink}, with per-corner light.
     *
     * @param view      the world the block is in
     * @param pos       this block's position
     * @param glassOnly true for panes
     * @param cullTest  whether the given face is culled
     * @param films     baked film materials
     * @param sink      receives each quad (see {@link LitQuadSink})
     */
    public static void emit(
            BlockAndTintGetter view,
            BlockPos pos,
            BlockState state,
            boolean glassOnly,
            Predicate<@Nullable Direction> cullTest,
            Films films,
            LitQuadSink sink
    ) {
        int[][] lights = new int[5][];    // light corners per side (UP = index 4), fetched lazily
        float[][] fogDistances = new float[4][]; // per side, for the fog path
        collect(view, pos, state, glassOnly, cullTest, films, (side, plane, from, to, material, gap, flags) -> {
            // UP films use slot 4 and horizontal sides use their 2D value 0..3. Only the FOG path
            // indexes the 4-slot fogDistances, and collect never sets FOG on the UP film.
            int at = side == Direction.UP ? 4 : side.get2DDataValue();
            if (lights[at] == null) {
                // Light is fetched only for sides that actually get a film, then reused for every
                // film on that side.
                lights[at] = FilmLight.corners(view, pos, side);
            }
            int[] corners = lights[at];
            boolean behindOnly = (flags & BEHIND_ONLY) != 0;
            // The vertices passed on here are refilled by quads() afterward, so the LitQuadSink
            // must be done with them when it returns.
            QuadSink quad = (vertices, face, cull) -> {
                int set = face == side ? FilmLight.FRONT : FilmLight.BOTH; // back quads read the other light set
                int[] light = new int[4];
                for (int i = 0; i < 4; i++) {
                    float x = vertices[i * 5];
                    float y = vertices[i * 5 + 1];
                    float z = vertices[i * 5 + 2];
                    light[i] = FilmLight.at(corners, set, FilmLight.along(side, x, z), FilmLight.across(side, y, z));
                }
                sink.quad(vertices, light, face, cull, material);
            };
            if ((flags & FOG) == 0) {
                quads(side, plane, from, to, gap, glassOnly, behindOnly, quad);
                return;
            }
            // Fog films draw only over the runs the fog covers.
            if (fogDistances[at] == null) {
                fogDistances[at] = FogCover.distances(view, pos, side);
            }
            long cells = FogCover.covered(fogDistances[at], FogCover.meshCover());
            // Each run is {from, to, bottom, top}, passed on as the span and the height bounds.
            for (float[] run : FogCover.runs(cells, from, to)) {
                quads(side, plane, run[0], run[1], run[2], run[3], gap, glassOnly, behindOnly, quad);
            }
        });
    }

    /**
     * Every film for one block as a {@link FilmSink} film list: the {@link #emit} path without vertex building
     * or light.
     */
    public static void collect(
            BlockAndTintGetter view,
            BlockPos pos,
            BlockState state,
            boolean glassOnly,
            Predicate<@Nullable Direction> cullTest,
            Films films,
            FilmSink sink
    ) {
        WeatherGlassConfig config = WeatherGlassConfig.get();
        if (!config.enabled() || !GlassBlocks.is(state)) {
            return;
        }
        if (PlainGlass.has(pos)) {
            return;
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            float from = 0;
            float to = 1;
            float plane;
            if (glassOnly) {
                if (state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(side))) {
                    continue; // connected on this side, no face here
                }
                // span toward the perpendicular connections; an unconnected post gets no film on this side
                Direction negative = side.getAxis() == Direction.Axis.Z ? Direction.WEST : Direction.NORTH;
                boolean low = state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(negative));
                boolean high = state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(negative.getOpposite()));
                if (!low && !high) {
                    continue;
                }
                // Pane faces sit at the middle band's edges, 7/16 or 9/16, not at the block edge.
                plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? PANE_FAR : PANE_NEAR;
                from = low ? 0 : PANE_NEAR;
                to = high ? 1 : PANE_FAR;
            } else {
                if (cullTest.test(side)) {
                    continue;
                }
                plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
            }
            // weather is a bit set from RainExposure
            int weather = RainExposure.check(view, pos, side);
            // Bit 1 gates every side film. The chain below gives rain priority over snow and snow
            // over dust, so a side takes at most one branch. Rain bits with rain turned off draw
            // nothing rather than falling through to snow or dust.
            if ((weather & 1) == 0) {
                continue;
            }
            // rainRes is used for rain only. res comes from the snow setting and also picks the
            // frost, inside-frost, rim and fog-run rows.
            int rainRes = FilmSprites.res(config.rainPixels);
            int res = FilmSprites.res(config.snowPixels);
            int strip = FilmSprites.rainIndex(pos.getX(), pos.getY(), pos.getZ(), side);
            int flakes = FilmSprites.snowIndex(pos.getX(), pos.getY(), pos.getZ(), side);
            if ((weather & 8) != 0 && (weather & 2) != 0) {
                if (config.rainOn()) {
                    FilmSprites.moving(pos);
                    FilmSprites.rainFilms = true;
                    FilmSprites.exposed(0, pos);
                    if (FilmSprites.shown(0)) {
                        // Counted only when the sprite is shown, so the readout matches what
                        // draws.
                        FILMS.incrementAndGet();
                        sink.film(side, plane, from, to, films.rain()[rainRes][strip], GAP, 0);
                    }
                }
            } else if ((weather & 4) != 0 && config.snowOn()) {
                int edges = RainExposure.windowEdges(view, pos, side);
                if (RainExposure.outside(view, pos, side)) {
                    // Outside face: frost on the surface.
                    FROST_FILMS.incrementAndGet();
                    FilmSprites.frostFilms = true;
                    FilmSprites.frosty(pos);
                    sink.film(side, plane, from, to, films.frost()[res][edges], GAP, 0);
                } else if (config.inside && RainExposure.outside(view, pos, side.getOpposite())) {
                    // Inside face of glass whose other side is outside.
                    FilmSprites.frostFilms = true;
                    FilmSprites.frosty(pos);
                    int run = FogRuns.slot(pos, side);
                    // Since && binds before ||, this reads as (condensation on and cover above 0)
                    // or a run slot exists.
                    if (config.condensationOn() && FogCover.meshCover() > 0f || run >= 0) {
                        INSIDE_FROST_FILMS.incrementAndGet();
                        // A fog-run slot draws as-is with no FOG flag. Without one, inside frost
                        // is picked by edges + 16 × variant and marked FOG, so emit draws only the
                        // runs the fog covers.
                        sink.film(side, plane, from, to,
                                run >= 0 ? films.fogRun()[res][run]
                                        : films.insideFrost()[res][edges + 16 * FrostPattern.rimVariant(pos, side)],
                                -INNER, (run >= 0 ? 0 : FOG) | (FogBlur.selfDrawn() ? BEHIND_ONLY : 0));
                    }
                    // The rim appears only where the window has edges and no fog-run slot replaced
                    // the frost.
                    if (edges != 0 && run < 0 && FilmSprites.rimVisibility() > 0f) {
                        // Inside rim along the window's edges, inset a little less than the frost.
                        sink.film(side, plane, from, to,
                                films.rim()[res][edges + 16 * FrostPattern.rimVariant(pos, side)], -RIM_INNER,
                                FogBlur.selfDrawn() ? BEHIND_ONLY : 0);
                    }
                    FogBlur.note(pos, side);
                }
                if ((weather & 2) != 0) {
                    FilmSprites.moving(pos);
                    FilmSprites.snowFilms = true;
                    FilmSprites.exposed(1, pos);
                    if (FilmSprites.shown(1)) {
                        SNOW_FILMS.incrementAndGet();
                        sink.film(side, plane, from, to, films.snow()[res][flakes], SNOW_GAP, 0);
                    }
                }
            } else if ((weather & 0x10) != 0
                    && (weather & 2) != 0
                    && config.dustOn()) {
                // Bit 0x20 swaps in the red dust set.
                boolean red = (weather & 0x20) != 0;
                int edges = RainExposure.windowEdges(view, pos, side);
                if (red) {
                    FilmSprites.redDustFilms = true;
                } else {
                    FilmSprites.dustFilms = true;
                }
                FilmSprites.exposed(2, pos);
                if (FilmSprites.shown(2) && !DustBrush.bare(pos, side)) {
                    DUST_FILMS.incrementAndGet();
                    int dustRes = FilmSprites.res(config.dustPixels);
                    int own = DustBrush.slot(pos, side);
                    Material.Baked[] dust = red ? films.redDust()[dustRes] : films.dust()[dustRes];
                    // The plain dust index is side 2D value × 16 + edges, which fits the 64-wide
                    // rows while edges stays below 16. An own slot from DustBrush picks a cleaned
                    // sprite instead.
                    sink.film(side, plane, from, to,
                            own >= 0 ? films.dustClean()[dustRes][own]
                                    : dust[side.get2DDataValue() * 16 + edges], GAP, 0);
                }
            }
        }
        // Rain on an open top face of full glass blocks.
        boolean topOpen = !glassOnly && Block.shouldRenderFace(state, view.getBlockState(pos.above()), Direction.UP);
        if (topOpen && config.rainOn() && RainExposure.rainsOnTop(view, pos)) {
            FilmSprites.moving(pos);
            FilmSprites.rainFilms = true;
            FilmSprites.rainTopFilms = true;
            FilmSprites.exposed(0, pos);
            if (FilmSprites.shown(0)) {
                TOP_FILMS.incrementAndGet();
                // the top's way rides in the "from" slot
                Direction way = FilmSprites.topWay(view, pos);
                // For UP, from carries way's 2D value, and to and plane go unused. quads() rounds
                // from back into a Direction.
                sink.film(Direction.UP, 1, way.get2DDataValue(), 1,
                        films.rainTop()[FilmSprites.res(config.rainPixels)][FilmSprites.rainTopIndex(pos, way)], GAP,
                        0);
            }
        }
    }

    /**
     * Where the film rides on this side, as {@code {plane, from, to}} (span along the face's length), or null
     * when the pane has no face there: connected on this side, or connected on neither perpendicular side.
     * <p>
     * Panes take the band ({@link #PANE_NEAR}..{@link #PANE_FAR}), full blocks the face plane at span 0..1.
     */
    public static float @Nullable [] span(BlockState state, Direction side) {
        // Full blocks always get the whole face here; culling isn't checked, unlike in collect.
        if (!GlassBlocks.isPane(state)) {
            return new float[]{side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0, 0, 1};
        }
        if (state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(side))) {
            return null; // connected on this side, no face here
        }
        Direction negative = side.getAxis() == Direction.Axis.Z ? Direction.WEST : Direction.NORTH;
        boolean low = state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(negative));
        boolean high = state.getValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(negative.getOpposite()));
        if (!low && !high) {
            return null;
        }
        // Example: a NORTH side connected east only gives {0.4375, 0.4375, 1}.
        return new float[]{
                side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? PANE_FAR : PANE_NEAR,
                low ? 0 : PANE_NEAR, high ? 1 : PANE_FAR};
    }

    /**
     * The film's quads on one side: the outward-facing quad (unless {@code behindOnly}) plus the reverse inside
     * quad, spanning the full block height.
     *
     * @param plane the face's plane; the quads sit {@code gap} outward from it
     */
    public static void quads(Direction side, float plane, float from, float to, float gap,
                             boolean glassOnly, boolean behindOnly, QuadSink sink) {
        quads(side, plane, from, to, 0f, 1f, gap, glassOnly, behindOnly, sink);
    }

    /**
     * {@link #quads} with the height bounded to {@code bottom..top}.
     *
     * @param bottom lower edge height within the block
     * @param top    upper edge height within the block
     */
    public static void quads(Direction side, float plane, float from, float to, float bottom, float top,
                             float gap, boolean glassOnly,
                             boolean behindOnly, QuadSink sink) {
        if (side == Direction.UP) {
            // Math.round turns the float that carries collect's 2D data value back into an int.
            topQuads(gap, Direction.from2DDataValue(Math.round(from)), sink);
            return;
        }
        // push outward along the side's axis direction
        float depth = plane + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? gap : -gap);
        float u0;
        float u1;
        // NORTH and EAST count u backward, so from..to always maps to increasing world x or z
        // while u runs left to right as seen from outside the face. Example: NORTH with from 0, to
        // 0.5625 gives u 0.4375..1 and x 0.5625..0.
        switch (side) {
            case NORTH, EAST -> {
                u0 = 1 - to;
                u1 = 1 - from;
            }
            default -> {
                u0 = from;
                u1 = to;
            }
        }

        // outside layer
        float[] vertices = new float[20];
        vertex(vertices, 0, side, depth, u0, top);
        vertex(vertices, 1, side, depth, u0, bottom);
        vertex(vertices, 2, side, depth, u1, bottom);
        vertex(vertices, 3, side, depth, u1, top);
        if (!behindOnly) {
            sink.quad(vertices, side, glassOnly ? null : side); // panes never cull
        }

        // inside layer: reversed winding, facing the other way
        vertex(vertices, 0, side, depth, u1, top);
        vertex(vertices, 1, side, depth, u1, bottom);
        vertex(vertices, 2, side, depth, u0, bottom);
        vertex(vertices, 3, side, depth, u0, top);
        // The reversed quad is never culled, on panes or full blocks.
        sink.quad(vertices, side.getOpposite(), null);
    }

    /**
     * Top-face layers: an upward quad culled against UP, and the reversed downward quad, uncullled.
     *
     * @param way which way the top's texture runs
     */
    private static void topQuads(float gap, Direction way, QuadSink sink) {
        float y = 1 + gap;
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

        float[] above = new float[20];
        for (int i = 0; i < 4; i++) {
            topVertex(above, i, corners[i][0], y, corners[i][1], way);
        }
        sink.quad(above, Direction.UP, Direction.UP);

        // reversed winding, facing down
        float[] below = new float[20];
        for (int i = 0; i < 4; i++) {
            // (4 - i) % 4 visits corners 0, 3, 2, 1: the same start in the opposite order.
            float[] c = corners[(4 - i) % 4];
            topVertex(below, i, c[0], y, c[1], way);
        }
        sink.quad(below, Direction.DOWN, null);
    }

    /**
     * One packed top-face corner; {@code u,v} are rotated from x/z by {@code way}.
     *
     * @param way which way the top's texture runs (same as {@link #topQuads})
     */
    private static void topVertex(float[] out, int i, float x, float y, float z, Direction way) {
        out[i * 5] = x;
        out[i * 5 + 1] = y;
        out[i * 5 + 2] = z;
        // SOUTH (the default) keeps u=x, v=z. NORTH turns the texture half a turn, and EAST and
        // WEST a quarter turn each way. Example: EAST at corner (0, 0) gives u 1, v 0.
        switch (way) {
            case NORTH -> {
                out[i * 5 + 3] = 1 - x;
                out[i * 5 + 4] = 1 - z;
            }
            case EAST -> {
                out[i * 5 + 3] = 1 - z;
                out[i * 5 + 4] = x;
            }
            case WEST -> {
                out[i * 5 + 3] = z;
                out[i * 5 + 4] = 1 - x;
            }
            default -> {
                out[i * 5 + 3] = x;
                out[i * 5 + 4] = z;
            }
        }
    }

    /** One packed side corner: position, then u,v with v running down the face. */
    private static void vertex(float[] v, int i, Direction side, float depth, float u, float y) {
        float x;
        float z;
        switch (side) {
            case NORTH -> {
                x = 1 - u;
                z = depth;
            }
            case EAST -> {
                x = depth;
                z = 1 - u;
            }
            case SOUTH -> {
                x = u;
                z = depth;
            }
            default -> { // WEST
                x = depth;
                z = u;
            }
        }
        int at = i * 5;
        v[at] = x;
        v[at + 1] = y;
        v[at + 2] = z;
        v[at + 3] = u;
        v[at + 4] = 1 - y; // v runs down from the top
    }
}
