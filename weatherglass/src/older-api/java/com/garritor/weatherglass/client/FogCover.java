package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * How much of a pane the night and a storm lay claim to, and where.
 *
 * <p>The cover is one value that grows toward full while it is night or
 * stormy and clears otherwise. Each face turns it into a factor per
 * corner from how far that corner lies from the edge of the surrounding
 * glass, so the fog creeps in from the edges of a window first.
 */
public final class FogCover {
    private FogCover() {}

    /** Cells per side of the covered grid. */
    public static final int CELLS = 8;

    /** The number of steps the cover is meshed at. */
    public static final int STEPS = 16;

    /** Cover gained per tick while growing. */
    private static final float GROW = 0.00055555557f;
    /** Cover lost per tick while clearing. */
    private static final float CLEAR = 0.00083333335f;
    /** How far each corner's distance is given to build its factor over. */
    private static final float SOFT = 0.8f;
    /** How far a run of glass is followed. */
    private static final int SCAN = 12;

    private static float cover;
    /** The cover at its last step, which is all the mesh is ever given. */
    private static volatile int step;
    private static boolean wanted;
    /** Whether a set value is holding the cover. */
    public static volatile boolean devHeld;

    public static float cover() {
        return cover;
    }

    /** The cover as the mesh is built with it: stepped, so the mesh is only rebuilt when the step changes. */
    public static float meshCover() {
        return step / (float) STEPS;
    }

    /** Whether the world is calling for the fog. */
    public static boolean wanted() {
        return wanted;
    }

    /** Holds the cover at a value, no longer following the weather. */
    public static void set(float value) {
        cover = value;
        // -1 matches no step, so the next tick always reports a remesh.
        step = -1;
        devHeld = true;
    }

    /** @return whether the face has to be remeshed. */
    public static boolean tick(ClientLevel level, float storm, boolean fast) {
        // wanted is updated even while the cover is held, so it keeps following the world.
        wanted = level.isNight() || (storm > 0.05f && level.getThunderLevel(1.0f) > 0.5f);
        if (!devHeld) {
            float aim = wanted ? 1.0f : 0.0f;
            if (fast) {
                /* Jump straight to the target. */
                cover = aim;
            } else {
                cover = cover < aim
                        ? Math.min(aim, cover + GROW)
                        : Math.max(aim, cover - CLEAR);
            }
        }
        // Only an exact 0 or 1 reaches step 0 or STEPS, and any cover in between is kept within
        // 1..STEPS-1. For example, cover 0.02 rounds to 0 but meshes as step 1, never as bare
        // glass.
        int now = cover >= 1.0f ? STEPS : cover <= 0.0f ? 0 : Math.max(1, Math.min(STEPS - 1, Math.round(cover * STEPS)));
        if (now != step) {
            step = now;
            return true;
        }
        return false;
    }

    /**
     * Each corner's distance to the edge of the surrounding glass, relative
     * to half the shorter of the two runs and capped at one.
     */
    public static float[] distances(BlockAndTintGetter level, BlockPos pos, Direction side) {
        // The across axis is z for faces on the X axis and x otherwise; the up axis is z for up
        // and down faces, which lie flat, and y otherwise. Each run is followed at most SCAN blocks.
        Direction across = side.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction up = side.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        int west   = run(level, pos, across.getOpposite());
        int east   = run(level, pos, across);
        int low    = run(level, pos, up.getOpposite());
        int high   = run(level, pos, up);
        /* The unit is half the smaller axis. */
        float scale = Math.min((west + east + 1) * 0.5f, (low + high + 1) * 0.5f);

        float[] out = new float[4];
        for (int oy = 0; oy <= 1; oy++) {
            for (int ox = 0; ox <= 1; ox++) {
                float dist = Math.min(Math.min(west + ox, east + 1 - ox),
                        Math.min(low + oy, high + 1 - oy));
                // Indexed as oy * 2 + ox, with bottom corners at 0 and 1 and top corners
                // at 2 and 3. This is the layout at() blends.
                out[oy * 2 + ox] = Math.min(1.0f, dist / scale);
            }
        }
        return out;
    }

    private static int run(BlockAndTintGetter level, BlockPos pos, Direction dir) {
        BlockPos.MutableBlockPos cursor = pos.mutable();
        int n = 0;
        while (n < SCAN) {
            cursor.move(dir);
            if (!GlassBlocks.is(level.getBlockState(cursor))) break;
            n++;
        }
        return n;
    }

    /** A corner's covered fraction as it stands at one cover. */
    public static float[] factors(float[] distances, float cover) {
        float[] out = new float[4];
        for (int i = 0; i < 4; i++) {
            // Distances are at most 1 and 1.8 - 1 = 0.8 = SOFT, so full cover fills every corner.
            // A corner stays bare while cover × 1.8 ≤ its distance. For example, cover 0.5 at
            // distance 0.5 gives (0.9 - 0.5) / 0.8 = 0.5.
            out[i] = cover <= 0.0f ? 0.0f
                    : Math.clamp((cover * 1.8f - distances[i]) / SOFT, 0.0f, 1.0f);
        }
        return out;
    }

    /** The corner factors blended at a position, along by across, each clamped to the face. */
    public static float at(float[] factors, float along, float across) {
        along = Math.clamp(along, 0.0f, 1.0f);
        across = Math.clamp(across, 0.0f, 1.0f);
        // This is bilinear: each edge is first blended along, then the two edges are blended
        // across.
        float low = factors[0] + (factors[1] - factors[0]) * along;
        float high = factors[2] + (factors[3] - factors[2]) * along;
        return low + (high - low) * across;
    }

    /**
     * Covered cells, bit {@code row * CELLS + col}, a cell counting when its
     * centre is at least half covered; or {@code -1} for a face that is
     * covered entirely.
     */
    public static long covered(float[] distances, float cover) {
        float[] f = factors(distances, cover);
        // -1L has all 64 bits set, so it also reads as every cell covered.
        if (Math.min(Math.min(f[0], f[1]), Math.min(f[2], f[3])) >= 1.0f) return -1L;
        long out = 0L;
        for (int row = 0; row < CELLS; row++) {
            for (int col = 0; col < CELLS; col++) {
                if (at(f, (col + 0.5f) / CELLS, (row + 0.5f) / CELLS) >= 0.5f) {
                    // Shift binds looser than +, so this is 1L << (row * CELLS + col). 8 × 8 cells
                    // fill the 64 bits exactly.
                    out |= 1L << row * CELLS + col;
                }
            }
        }
        return out;
    }

    /**
     * The covered cells as runs along each row, clipped to {@code u0..u1}:
     * each is {@code {a0, a1, v0, v1}}.
     */
    public static List<float[]> runs(long covered, float u0, float u1) {
        List<float[]> out = new ArrayList<>();
        if (covered == 0L) return out;
        if (covered == -1L) {
            out.add(new float[] {u0, u1, 0.0f, 1.0f});
            return out;
        }
        for (int row = 0; row < CELLS; row++) {
            int col = 0;
            while (col < CELLS) {
                if ((covered & 1L << row * CELLS + col) == 0L) { col++; continue; }
                int end = col + 1;
                while (end < CELLS && (covered & 1L << row * CELLS + end) != 0L) end++;
                // Clipping to u0..u1 can leave a run empty, and such runs are dropped.
                float a0 = Math.max(u0, col / (float) CELLS);
                float a1 = Math.min(u1, end / (float) CELLS);
                if (a1 > a0) {
                    out.add(new float[] {a0, a1, row / (float) CELLS, (row + 1) / (float) CELLS});
                }
                col = end;
            }
        }
        return out;
    }
}
