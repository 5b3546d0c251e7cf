package com.garritor.weatherglass.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Smooth lighting on the films: corner lights for one face, interpolated across it and packed
 * as block | sky << 16. */
public final class FilmLight {
    /** Offsets of the two bands {@link #corners} returns: the light in front of the face, and
     * the light on both sides. */
    public static final int FRONT = 0, BOTH = 8;

    private FilmLight() {}

    /** Corner lights for the side's face: {front block, front sky, both block, both sky}, four
     * corners each. Each corner is the max light of the non-solid (or emissive) cells around it,
     * over the layers in front ({@code FRONT}) or on both sides and in the block ({@code BOTH}). */
    public static int[] corners(BlockAndTintGetter view, BlockPos pos, Direction side) {
        // These axes must agree with along() and across(), which read z on east and west faces, x
        // otherwise, and y on sides.
        Direction along = side.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction across = side.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        // 3x3 grid indexed [y+1][along+1]; layer -1 behind the face, 0 the block, 1 in front
        int[] front = new int[18], both = new int[18];
        var cell = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 1; dy++)
            for (int da = -1; da <= 1; da++) {
                // For example, dy 1 and da -1 gives index 6.
                int i = (dy + 1) * 3 + da + 1;
                for (int layer = -1; layer <= 1; layer++) {
                    cell.set(pos.getX() + along.getStepX() * da + across.getStepX() * dy
                                    + side.getStepX() * layer,
                            pos.getY() + across.getStepY() * dy + side.getStepY() * layer,
                            pos.getZ() + along.getStepZ() * da + across.getStepZ() * dy
                                    + side.getStepZ() * layer);
                    BlockState state = view.getBlockState(cell);
                    // Only non-solid or emissive cells count. A corner with none of them stays 0.
                    if (!state.isSolidRender(view, cell) || state.emissiveRendering(view, cell)) {
                        int light = LevelRenderer.getLightColor(view, cell);
                        int block = LightTexture.block(light), sky = LightTexture.sky(light);
                        both[i] = Math.max(both[i], block);
                        both[9 + i] = Math.max(both[9 + i], sky);
                        // The front band skips the layer behind the face.
                        if (layer >= 0) {
                            front[i] = Math.max(front[i], block);
                            front[9 + i] = Math.max(front[9 + i], sky);
                        }
                    }
                }
            }
        // corner order: {y, a} = {lo, lo}, {lo, hi}, {hi, lo}, {hi, hi}
        int[] corners = new int[16];
        for (int cy = 0; cy <= 1; cy++)
            for (int ca = 0; ca <= 1; ca++) {
                int corner = cy * 2 + ca;
                // Each corner takes the max over the four cells sharing it.
                for (int dy = cy - 1; dy <= cy; dy++)
                    for (int da = ca - 1; da <= ca; da++) {
                        int i = (dy + 1) * 3 + da + 1;
                        // The layout is front block 0 to 3, front sky 4 to 7, both block 8 to 11,
                        // both sky 12 to 15, which gives FRONT 0, BOTH 8, and +4 for sky.
                        corners[0 + corner] = Math.max(corners[0 + corner], front[i]);
                        corners[4 + corner] = Math.max(corners[4 + corner], front[9 + i]);
                        corners[8 + corner] = Math.max(corners[8 + corner], both[i]);
                        corners[12 + corner] = Math.max(corners[12 + corner], both[9 + i]);
                    }
            }
        return corners;
    }

    /** The packed light at a position (along, across) on the face; {@code band} selects the
     * {@link #FRONT} or {@link #BOTH} band. */
    public static int at(int[] corners, int band, float along, float across) {
        // Clamping stops blend from extrapolating past the corners.
        float fa = Math.clamp(along, 0, 1), fb = Math.clamp(across, 0, 1);
        float block = blend(corners, band, fa, fb);
        float sky = blend(corners, band + 4, fa, fb);
        // Levels 0 to 15 are scaled by 16 and the fraction is kept, so block 7.5 becomes 120. The
        // << binds before |.
        return Math.round(block * 16.0f) | Math.round(sky * 16.0f) << 16;
    }

    /** The along-face coordinate of a vertex: z on E/W sides, x otherwise. */
    public static float along(Direction side, float x, float z) {
        return side.getAxis() == Direction.Axis.X ? z : x;
    }

    /** The across-face coordinate of a vertex: y on sides, z on tops. */
    public static float across(Direction side, float y, float z) {
        return side.getAxis() == Direction.Axis.Y ? z : y;
    }

    /**
     * Bilinear blend: along first, then across.
     */
    private static float blend(int[] corners, int at, float fracAlong, float fracAcross) {
        float bottom = corners[at] + (corners[at + 1] - corners[at]) * fracAlong; // {lo,lo}, {lo,hi}
        float top = corners[at + 2] + (corners[at + 3] - corners[at + 2]) * fracAlong; // {hi,lo}, {hi,hi}
        return bottom + (top - bottom) * fracAcross;
    }

}
