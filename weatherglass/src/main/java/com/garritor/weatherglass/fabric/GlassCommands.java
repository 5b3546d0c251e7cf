/*
 * Registers a client-only Brigadier tree under "weatherglass" when Fabric fires its client command
 * callback. The "glass" node opens the block screen, and the "on" node beneath it takes one word
 * naming a mod, switches that mod to AUTO, reports the change in chat and then re-applies the
 * glass changes.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.GlassBlocksScreen;
import com.garritor.weatherglass.client.GlassBlocks;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side /weatherglass commands: "glass" opens the block screen, and "glass on <mod>" sets
 * that mod's state to AUTO.
 */
final class GlassCommands {
    private GlassCommands() {}

    static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands
                        .literal("weatherglass")
                        .then(ClientCommands.literal("glass").executes(c -> {
                            Minecraft mc = Minecraft.getInstance();
                            // The screen change is queued on the client executor instead of being
                            // set inside the command handler, and the screen gets a null parent.
                            mc.execute(() -> mc.gui.setScreen(new GlassBlocksScreen(null)));
                            return 1;
                        })
                        .then(ClientCommands.literal("on")
                                .then(ClientCommands.argument("mod", StringArgumentType.word())
                                        .executes(c -> {
                                            // word() reads one unquoted token, so an id like
                                            // my_mod is accepted but a name containing spaces is
                                            // not.
                                            String mod = StringArgumentType.getString(c, "mod");
                                            Minecraft mc = Minecraft.getInstance();
                                            GlassBlocks.setModState(mod, GlassBlocks.ModState.AUTO);
                                            c.getSource().sendFeedback(GlassBlocks.prefix().append(
                                                    Component.translatable("weatherglass.glass.turned_on",
                                                            GlassBlocks.modNames.apply(mod))
                                                            .withStyle(ChatFormatting.WHITE)));
                                            // The state is stored before this is queued, so the
                                            // queued applyChanges run already sees AUTO.
                                            mc.execute(() -> GlassBlocks.applyChanges(mc));
                                            return 1;
                                        }))))));
    }
}
