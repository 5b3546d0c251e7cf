// Stand-in for Minecraft's ContainerEventHandler: passes a click to the first child that takes it.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    @Override
    default boolean mouseClicked(double x, double y, int button) {
        // Every child is asked here, not only the one under the mouse as in Minecraft.
        for (GuiEventListener child : children())
            if (child.mouseClicked(x, y, button)) return true;
        return false;
    }
}
