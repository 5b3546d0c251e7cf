// Stand-in for Minecraft's Items: the items the mod looks for.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("block.minecraft.air");
    public static final Item BRUSH = new Item("item.minecraft.brush");

    private Items() {}
}
