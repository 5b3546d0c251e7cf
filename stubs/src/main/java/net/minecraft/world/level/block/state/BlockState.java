// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public int getLightEmission() { return block.lightEmission(); }
    public boolean isSolidRender(BlockAndTintGetter view, BlockPos pos) { return block.solid(); }
    public boolean emissiveRendering(BlockAndTintGetter view, BlockPos pos) { return false; }

    @Override
    public String toString() { return block.id(); }
}
