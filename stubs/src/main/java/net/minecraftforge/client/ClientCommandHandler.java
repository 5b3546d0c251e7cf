// Stand-in for Forge's ClientCommandHandler: builds the client command tree by posting
// RegisterClientCommandsEvent, and runs a line typed in chat against it.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    /** Rebuilds the client commands, as on joining a world. */
    public static void mergeServerCommands() {
        // Takes no server tree, where Forge's merges the server's commands into the rebuilt client
        // ones.
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /** Runs a chat line (without its '/') as a client command. */
    public static void runCommand(String command, CommandSourceStack source) throws CommandSyntaxException {
        commands.execute(command, source);
    }
}
