// Stand-in for Minecraft's Item: a kind of item, named by its translation key.
package net.minecraft.world.item;

public class Item {
    private final String descriptionId;

    public Item(String descriptionId) { this.descriptionId = descriptionId; }

    public String getDescriptionId() { return descriptionId; }
}
