// Stand-in for Fabric API's ClientCommands: the builders of client command nodes, and the client's
// command dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> active;

    private ClientCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher of the world joined: built on first use, mods registering through the callback. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        // The dispatcher is built on the first call and then kept, and the callback fires only at
        // that point. Fabric's method gives null when no dispatcher is available.
        if (active == null) {
            active = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(active, null);
        }
        return active;
    }
}
