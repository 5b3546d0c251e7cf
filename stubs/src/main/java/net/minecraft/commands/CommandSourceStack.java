// Stand-in for Minecraft's CommandSourceStack: who runs a command; on the client its messages go to
// the chat.
package net.minecraft.commands;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }
}
