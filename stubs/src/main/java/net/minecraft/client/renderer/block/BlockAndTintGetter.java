// Stand-in for Minecraft's BlockAndTintGetter: a view of blocks and their light. Fabric's loader
// injects Fabric API's FabricBlockView into it.
package net.minecraft.client.renderer.block;

import net.fabricmc.fabric.api.blockview.v2.FabricBlockView;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter, FabricBlockView {
    /** Block light 0..15 at a position. */
    int getBlockLight(BlockPos pos);

    /** Sky light 0..15 at a position. */
    int getSkyLight(BlockPos pos);
}
