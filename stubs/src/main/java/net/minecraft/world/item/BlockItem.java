// Stand-in for Minecraft's BlockItem: the item of a block; placing it sets the block in the level.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(null);
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    /** Sets the block at the clicked place when that holds air. */
    public InteractionResult place(BlockPlaceContext context) {
        // Only air takes the block here and the stack is not shrunk; Minecraft also replaces
        // plants or water and uses up one item.
        if (context.getLevel().getBlockState(context.getClickedPos()).getBlock() != Blocks.AIR) return InteractionResult.FAIL;
        context.getLevel().setBlock(context.getClickedPos(), block.defaultBlockState());
        return InteractionResult.SUCCESS;
    }
}
