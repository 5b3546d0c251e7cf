// Stand-in for Minecraft's WidgetSprites: the GUI sprite ids of a button, plain and highlighted.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public record WidgetSprites(Identifier enabled, Identifier enabledFocused) {
}
