// Stand-in for Minecraft's ImageButton: a button drawn with sprites instead of its message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ImageButton extends Button {
    public ImageButton(int x, int y, int width, int height, WidgetSprites sprites, OnPress onPress, Component message) {
        // sprites is ignored here; Minecraft's ImageButton draws them in place of the message.
        super(x, y, width, height, message, onPress);
    }
}
