// Stand-in for Minecraft's Gui: the screens and the heads-up display of the client. One screen
// shows at a time; opening one closes the last and builds it at the window's size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    public final Hud hud = new Hud();
    /** The window's size in GUI pixels. */
    public int width = 480, height = 270;

    /** Null closes the screen and returns to the game. */
    public void setScreen(@Nullable Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null && mc.screen != screen) mc.screen.removed();
        // Null always closes the screen here; the game opens its title screen instead when there
        // is no level.
        mc.screen = screen;
        if (screen != null) screen.init(mc, width, height);
    }
}
