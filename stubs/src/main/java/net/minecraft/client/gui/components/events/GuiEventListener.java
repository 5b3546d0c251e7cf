// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse clicks.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** True when the click was taken. */
    default boolean mouseClicked(double x, double y, int button) { return false; }
}
