/*
 * Wires the mod into the NeoForge client at construction. The constructor loads the config,
 * installs the lookup from mod id to display name, and registers the listeners. Model baking runs
 * on the mod bus; ticks, commands and tooltips run on the game bus. When models are baked,
 * wrapGlassModels gives each film sprite a translucent material info. It then wraps every
 * candidate glass state's model in a NeoGlassModel that shares those infos.
 */
package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.GlassBlocksScreen;
import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.garritor.weatherglass.WeatherGlassConfigScreen;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.FogBlurRenderer;
import com.garritor.weatherglass.client.GlassBlocks;
import com.garritor.weatherglass.client.PlainGlass;
import com.mojang.blaze3d.platform.Transparency;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * NeoForge client entrypoint. Wraps the models of glass blocks in
 * {@link NeoGlassModel} and registers the client listeners, commands and the
 * config screen.
 */
@Mod(value = "weatherglass", dist = Dist.CLIENT)
public final class WeatherGlassNeoForge {
    public WeatherGlassNeoForge(IEventBus modBus, ModContainer container) {
        WeatherGlassConfig.get(); // load the config at startup
        // Ids with no loaded mod fall back to the id itself, so an unknown "foo" is shown as
        // "foo".
        GlassBlocks.modNames = mod -> ModList.get()
            .getModContainerById(mod)
            .map(c -> c.getModInfo().getDisplayName())
            .orElse(mod);
        // Registered on the mod bus because model baking events are posted there; the listeners
        // below go on the game bus.
        modBus.addListener(WeatherGlassNeoForge::wrapGlassModels);
        // FilmSprites advances once at the end of every client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> FilmSprites.tick(Minecraft.getInstance()));
        FogBlurRenderer.registered();
        NeoForge.EVENT_BUS.addListener(WeatherGlassNeoForge::commands);
        // Tooltip line from PlainGlass, inserted right after the item name.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
            Component line = PlainGlass.tooltip(event.getItemStack());
            if (line != null) {
                // Index 1 puts the line right after the item name; on an empty tooltip Math.min
                // gives 0, so the add stays in bounds.
                event.getToolTip().add(Math.min(1, event.getToolTip().size()), line);
            }
        });
        // The factory ignores the mod argument and opens the config screen over the given parent.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (mod, parent) -> new WeatherGlassConfigScreen(parent));
        // A null result means no auto test was set up, and no extra tick listener is registered.
        Consumer<Minecraft> autoTest = WeatherGlass.autoTest();
        if (autoTest != null) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> autoTest.accept(Minecraft.getInstance()));
        }
    }

    /** {@code /weatherglass glass} opens the glass blocks screen, and
     * {@code /weatherglass glass on <mod>} turns a mod's glass blocks back on. */
    private static void commands(RegisterClientCommandsEvent event) {
        // Builds the tree weatherglass, then glass (runnable by itself), then on, then a one-word
        // mod argument.
        event.getDispatcher().register(Commands.literal("weatherglass")
            .then(Commands.literal("glass")
                .executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Deferred: the screen must not open in the middle of
                    // command dispatch.
                    mc.execute(() -> mc.gui.setScreen(new GlassBlocksScreen(null)));
                    // Returning 1 reports the command as a success to Brigadier.
                    return 1;
                })
            .then(Commands.literal("on")
                .then(Commands.argument("mod", StringArgumentType.word())
                    .executes(ctx -> {
                        // word() takes a single unquoted token, so a mod id with spaces cannot be
                        // passed.
                        String mod = StringArgumentType.getString(ctx, "mod");
                        Minecraft mc = Minecraft.getInstance();
                        // The state changes at once, and the confirmation message is sent before
                        // the deferred applyChanges runs.
                        GlassBlocks.setModState(mod, GlassBlocks.ModState.AUTO);
                        ctx.getSource().sendSystemMessage(
                            GlassBlocks.prefix().append(Component.translatable(
                                "weatherglass.glass.turned_on", GlassBlocks.modNames.apply(mod))
                                .withStyle(ChatFormatting.WHITE)));
                        // Deferred like the "glass" command above.
                        mc.execute(() -> GlassBlocks.applyChanges(mc));
                        return 1;
                    })))));
    }

    /**
     * Wraps the baked model of every glass candidate state in a
     * {@link NeoGlassModel}, using translucent material infos for the film
     * sprites.
     */
    private static void wrapGlassModels(ModelEvent.ModifyBakingResult event) {
        // Resolves film sprite ids to baked materials during this bake, before any wrapped model
        // is used.
        MaterialBaker sprites = event.getMaterialBaker();
        FilmLayout.Films films = FilmLayout.films(id -> sprites.get(new Material(id, true), () -> "weatherglass film"));
        // One info per film sprite; every NeoGlassModel from this bake reads this same map.
        Map<Material.Baked, BakedQuad.MaterialInfo> infos = new HashMap<>();
        for (Material.Baked[] kind : films.all()) {
            for (Material.Baked film : kind) {
                // Every film sprite gets translucent transparency, so film quads go into the
                // translucent layer.
                infos.put(film, BakedQuad.MaterialInfo.of(film, Transparency.TRANSLUCENT, -1, null, 0));
            }
        }
        // Runs before replaceAll, so it precedes every GlassBlocks.wrapped call of this bake.
        GlassBlocks.startWrapping();
        // Visits every block state's model; non-candidates are returned unchanged.
        event.getBakingResult().blockStateModels().replaceAll((state, model) -> {
            if (!GlassBlocks.candidate(state)) {
                return model;
            }
            // Called once per candidate state, so a block with several states is reported several
            // times.
            GlassBlocks.wrapped(state.getBlock());
            return new NeoGlassModel(model, GlassBlocks.isPane(state), films, infos);
        });
    }
}
