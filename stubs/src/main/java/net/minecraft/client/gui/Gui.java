// Stand-in for Minecraft's Gui: the screens and the heads-up display of the client.
package net.minecraft.client.gui;

public class Gui {
    public final Hud hud = new Hud();
}
