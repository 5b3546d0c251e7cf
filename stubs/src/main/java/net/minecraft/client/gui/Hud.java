// Stand-in for Minecraft's Hud: the in-game overlay, here only its chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Hud {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() { return chat; }
}
