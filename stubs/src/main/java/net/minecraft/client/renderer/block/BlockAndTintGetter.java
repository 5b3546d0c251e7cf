// Stand-in for Minecraft's BlockAndTintGetter: a view of blocks and their light.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);

    /** Block light 0..15 at a position. */
    int getBlockLight(BlockPos pos);

    /** Sky light 0..15 at a position. */
    int getSkyLight(BlockPos pos);
}
