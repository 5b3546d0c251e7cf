// Stand-in for Minecraft's LivingEntity: an entity with an item in each hand, maybe in use.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    private boolean using;

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }
    public ItemStack getMainHandItem() { return mainHand; }

    /** Starts or stops using the item in the main hand. */
    public void setUsingItem(boolean using) { this.using = using; }
    /**
     * Only the main hand can be in use here; Minecraft tracks whichever hand started using the
     * item.
     */
    public boolean isUsingItem() { return using && !mainHand.isEmpty(); }
    public ItemStack getUseItem() { return isUsingItem() ? mainHand : ItemStack.EMPTY; }
}
