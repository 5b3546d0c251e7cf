// Stand-in for Minecraft's BlockPlaceContext: where a player places the item in hand.
package net.minecraft.world.item.context;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record BlockPlaceContext(ClientLevel level, BlockPos clickedPos, ItemStack itemInHand) {
    public ClientLevel getLevel() { return level; }
    public BlockPos getClickedPos() { return clickedPos; }
    public ItemStack getItemInHand() { return itemInHand; }
    /** getLevel's, getClickedPos's and getItemInHand's SRG names. */
    public ClientLevel m_43725_() { return level; }
    public BlockPos m_8083_() { return clickedPos; }
    public ItemStack m_43722_() { return itemInHand; }
}
