// Stand-in for Fabric API's ClientCommandRegistrationCallback: fired when the client builds its
// command dispatcher, so mods can register their client commands.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) ->
            listeners.forEach(l -> l.register(dispatcher, registryAccess)));

    /** {@code registryAccess} stands for the game's registries, which no command here reads. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
