package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The weather-driven glass-fog state, and the distance maths that turns one
 * window's glass layout into its per-quad coverage.
 */
public final class FogCover {

    /** Cells per side of the coverage grid. */
    public static final int CELLS = 8;

    /** Number of quantised cover steps the meshes are built at. */
    public static final int STEPS = 16;

    /** Cover gained per {@link #tick} while fog is wanted. */
    private static final float GROW = 1.0f / 1800.0f;

    /** Cover lost per {@link #tick} while the fog clears. */
    private static final float CLEAR = 1.0f / 1200.0f;

    /** Width of the ramp from clear to fully fogged. */
    private static final float SOFT = 0.8f;

    /** Reach of the glass scan, in blocks, to each side of the origin. */
    private static final int SCAN = 12;

    /** Current fog cover, shared by all windows. */
    private static float cover;

    /**
     * The cover the meshes were last built at, quantised to {@code [0, STEPS]};
     * {@code -1} forces the next tick to report a change.
     */
    private static volatile int step;

    /** Whether night or a storm currently calls for fog. */
    private static boolean wanted;

    /** True while a set value holds the cover against the weather. */
    public static volatile boolean devHeld;

    private FogCover() {}

    public static float cover() {
        return cover;
    }

    /** {@link #cover()} snapped to the step grid. */
    public static float meshCover() {
        return step / (float) STEPS;
    }

    public static boolean wanted() {
        return wanted;
    }

    /**
     * Holds the cover at the given value, keeping the weather from moving it,
     * and forces the next tick to report a change.
     */
    public static void set(float value) {
        cover = value;
        // -1 never equals a computed step (0 .. STEPS), so the next tick always reports a change.
        // Until then meshCover() reads -1/16.
        step = -1;
        devHeld = true;
    }

    /** True during the night part of the day cycle; never in fixed-time dimensions. */
    public static boolean night(ClientLevel level) {
        if (level.dimensionType().hasFixedTime()) {
            return false;
        }
        // floorMod keeps negative clock values in 0 .. 23999. Both ends of the night window are
        // inclusive.
        long time = Math.floorMod(level.getDefaultClockTime(), 24000L);
        return time >= 12542L && time <= 23460L;
    }

    /**
     * Advances the cover one beat toward its target and reports whether the
     * quantised step moved. With {@code jump} the cover lands on the target
     * directly.
     */
    public static boolean tick(ClientLevel level,
            float rainLevel, boolean jump) {
        // Needs both rain above 0.05 and thunder above 0.5; rain alone never calls for fog.
        boolean storming = rainLevel > 0.05f && level.getThunderLevel(1.0f) > 0.5f;
        wanted = night(level) || storming;
        // While devHeld is set, the weather still updates wanted but leaves cover unchanged.
        if (!devHeld) {
            float target = wanted ? 1.0f : 0.0f;
            if (jump) {
                cover = target;
            } else {
                // A full swing takes 1800 ticks to fog and 1200 ticks to clear, and it never
                // overshoots the target.
                cover = cover < target
                        ? Math.min(target, cover + GROW)
                        : Math.max(target, cover - CLEAR);
            }
        }
        // Only full or empty cover maps to the end steps; anything between
        // stays within 1 .. STEPS - 1.
        int now = cover >= 1.0f ? STEPS
                : cover <= 0.0f ? 0
                : Math.max(1, Math.min(STEPS - 1, Math.round(cover * STEPS)));
        // Example: a cover of 0.02 rounds to 0 but is held at step 1. A cover of 0.99 rounds to 16
        // but is held at 15.
        if (now == step) {
            return false;
        }
        step = now;
        return true;
    }

    /**
     * Distance from the four corners of the origin cell to the nearest non-glass
     * cell touching the connected glass, in the face's plane, normalised against
     * the largest such distance over the glass. Ordered bottom-left,
     * bottom-right, top-left, top-right.
     */
    public static float[] distances(BlockAndTintGetter level, BlockPos origin, Direction face) {
        Direction horizontal = face.getAxis() == Direction.Axis.X
                ? Direction.SOUTH : Direction.EAST;
        // Up and down faces lie flat, so their grid y runs south.
        Direction vertical = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        // Index 0 and size - 1 form a border ring that the fill and the wall marking both skip, so
        // cells 1 .. size - 2 map to block offsets -SCAN .. +SCAN; with SCAN 12 that is 27 cells
        // per side.
        int size = 2 * SCAN + 3; // a ring of blocked cells walls the whole region in
        boolean[] solid = new boolean[size * size];
        boolean[] touched = new boolean[size * size];
        int[] todo = new int[size * size];
        int head = 0;
        int tail = 0;
        int centre = (SCAN + 1) * size + (SCAN + 1);
        // The origin counts as glass without being checked, so the glass set is never empty.
        solid[centre] = true;
        touched[centre] = true;
        todo[tail++] = centre;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        // Flood-fill the connected glass in the face's plane, four-connected.
        while (head < tail) {
            int here = todo[head++];
            int x = here % size;
            int y = here / size;
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
                int ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                if (nx < 1 || ny < 1 || nx > size - 2 || ny > size - 2) {
                    continue;
                }
                int there = ny * size + nx;
                if (touched[there]) {
                    continue;
                }
                touched[there] = true;
                // Grid x runs along the face's horizontal (south for X-axis faces, east otherwise)
                // and grid y runs up (south on up and down faces).
                at.set(origin).move(horizontal, nx - (SCAN + 1)).move(vertical, ny - (SCAN + 1));
                if (GlassBlocks.is(level.getBlockState(at))) {
                    solid[there] = true;
                    todo[tail++] = there;
                }
            }
        }

        // Mark every non-glass cell touching the glass, diagonals included.
        boolean[] wall = new boolean[size * size];
        for (int i = 0; i < tail; i++) {
            int x = todo[i] % size;
            int y = todo[i] / size;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx >= 1 && ny >= 1 && nx <= size - 2 && ny <= size - 2
                            && !solid[ny * size + nx]) {
                        wall[ny * size + nx] = true;
                    }
                }
            }
        }
        // Eight-connected breadth-first distance over the cell corner points,
        // starting from the corners of the wall cells.
        int span = size + 1; // corner points per side
        int[] board = new int[span * span];
        Arrays.fill(board, -1);
        int[] pending = new int[span * span];
        int pendingHead = 0;
        int pendingTail = 0;
        for (int i = 0; i < size * size; i++) {
            if (!wall[i]) {
                continue;
            }
            int x = i % size;
            int y = i / size;
            // Seed the four corners of each wall cell at distance 0.
            for (int corner = 0; corner < 4; corner++) {
                // Corner bits give 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right, the
                // same order as the result array.
                int cx = x + (corner & 1);
                int cy = y + (corner >> 1);
                if (board[cy * span + cx] >= 0) {
                    continue;
                }
                board[cy * span + cx] = 0;
                pending[pendingTail++] = cy * span + cx;
            }
        }
        // Eight-connected unit steps make each value the chessboard distance to the nearest wall
        // corner; a corner left at -1 (no wall cells at all) reads as range below.
        while (pendingHead < pendingTail) {
            int here = pending[pendingHead++];
            int x = here % span;
            int y = here / span;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= span || ny >= span
                            || board[ny * span + nx] >= 0) {
                        continue;
                    }
                    board[ny * span + nx] = board[here] + 1;
                    pending[pendingTail++] = ny * span + nx;
                }
            }
        }
        float range = SCAN + 1.0f;
        // The largest corner distance over the glass, used to normalise the result.
        float farthest = 0.0f;
        for (int i = 0; i < tail; i++) {
            int x = todo[i] % size;
            int y = todo[i] / size;
            float wallNear = range;
            for (int corner = 0; corner < 4; corner++) {
                int d = board[(y + (corner >> 1)) * span + x + (corner & 1)];
                float cornerDistance = d < 0 ? range : Math.min(range, d);
                wallNear = Math.min(wallNear, cornerDistance);
                farthest = Math.max(farthest, cornerDistance);
            }
            // Half a cell past the cell's nearest corner, capped at the range.
            farthest = Math.max(farthest, Math.min(range, wallNear + 0.5f));
        }

        float[] distances = new float[4];
        int px = SCAN + 1;
        int py = SCAN + 1;
        for (int oy = 0; oy <= 1; oy++) {
            for (int ox = 0; ox <= 1; ox++) {
                int d = board[(py + oy) * span + px + ox];
                float cornerDistance = d < 0 ? range : Math.min(range, d);
                // Normalising can only shrink values, and the result is capped at 1.
                distances[oy * 2 + ox] = farthest <= 0.0f ? 0.0f : Math.min(1.0f, cornerDistance / farthest);
            }
        }
        return distances;
    }

    /**
     * Converts the distances to a per-corner fog factor at the given cover, in
     * {@code [0, 1]}: {@code (1.8 * cover - distance) / SOFT}, clamped, and zero
     * when there is no cover.
     */
    public static float[] factors(float[] distances, float cover) {
        float[] factors = new float[4];
        for (int i = 0; i < 4; i++) {
            // At cover 1 every normalised distance (at most 1) gives at least 1, so a full cover
            // fogs every corner. Example: cover 0.5 at distance 0.5 gives (0.9 - 0.5) / 0.8 = 0.5.
            factors[i] = cover <= 0.0f ? 0.0f
                    : Math.clamp((cover * 1.8f - distances[i]) / SOFT, 0.0f, 1.0f);
        }
        return factors;
    }

    /** Bilinear read of the corner factors at a normalised quad position. */
    public static float at(float[] factors, float u, float v) {
        // u runs from left to right and v from bottom to top, matching the corner order.
        u = Math.clamp(u, 0.0f, 1.0f);
        v = Math.clamp(v, 0.0f, 1.0f);
        float bottom = factors[0] + (factors[1] - factors[0]) * u;
        float top = factors[2] + (factors[3] - factors[2]) * u;
        return bottom + (top - bottom) * v;
    }

    /**
     * One bit per cell of the {@code CELLS x CELLS} grid whose fog factor at the
     * cell centre reaches one half. Returns {@code -1} when every corner is fully
     * fogged.
     */
    public static long covered(float[] distances, float cover) {
        float[] factors = factors(distances, cover);
        if (Math.min(Math.min(factors[0], factors[1]), Math.min(factors[2], factors[3])) >= 1.0f) {
            return -1L;
        }
        long bits = 0L;
        for (int row = 0; row < CELLS; row++) {
            for (int col = 0; col < CELLS; col++) {
                if (at(factors, (col + 0.5f) / CELLS, (row + 0.5f) / CELLS) >= 0.5f) {
                    // Bit row * 8 + col; the last cell uses the sign bit, so 64 set bits equal
                    // -1L, which runs() treats as the full grid.
                    bits |= 1L << (row * CELLS + col);
                }
            }
        }
        return bits;
    }

    /**
     * The covered cells as horizontal spans per row, each
     * {@code {u0, u1, vb, vt}}, clipped to {@code [u0, u1]}. A fully covered grid
     * gives one span over the whole height.
     */
    public static List<float[]> runs(long bits, float u0, float u1) {
        List<float[]> spans = new ArrayList<>();
        if (bits == 0L) {
            return spans;
        }
        if (bits == -1L) {
            spans.add(new float[] { u0, u1, 0.0f, 1.0f });
            return spans;
        }
        for (int row = 0; row < CELLS; row++) {
            for (int start = 0; start < CELLS;) {
                if ((bits & (1L << (row * CELLS + start))) == 0L) {
                    start++;
                    continue;
                }
                int end = start + 1;
                while (end < CELLS && (bits & (1L << (row * CELLS + end))) != 0L) {
                    end++;
                }
                // Example: with u0 = 0.25 and u1 = 0.75, covered cells 0 .. 3 of a row give the
                // span 0.25 .. 0.5.
                float a = Math.max(u0, start / (float) CELLS);
                float b = Math.min(u1, end / (float) CELLS);
                // Runs lying wholly outside [u0, u1] collapse to nothing and are dropped.
                if (b > a) {
                    spans.add(new float[] {
                            a, b,
                            row / (float) CELLS, (row + 1) / (float) CELLS
                    });
                }
                start = end;
            }
        }
        return spans;
    }

}
