// Stand-in for Minecraft's ChatComponent: the chat, keeping every message shown in it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    /**
     * Keeps every message, unlike the game, which drops those past 100.
     */
    public void addClientSystemMessage(Component message) { messages.add(message); }
}
