// Stand-in for Minecraft's BlockAndTintGetter: a view of blocks and their light.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
    /** Block light 0..15 at a position. */
    int getBlockLight(BlockPos pos);

    /** Sky light 0..15 at a position. */
    int getSkyLight(BlockPos pos);
}
