/*
 * Client entry point on Fabric: it loads the config, supplies the loader-specific hooks the shared
 * client code calls for biome lookup and mod display names, registers the model plugin, commands,
 * tooltip line and tick handlers, and adds the options-screen button only when ModMenu is absent.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.FogBlurRenderer;
import com.garritor.weatherglass.client.GlassBlocks;
import com.garritor.weatherglass.client.PlainGlass;
import com.garritor.weatherglass.client.RainExposure;

import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class WeatherGlassFabric implements ClientModInitializer {
    public void onInitializeClient() {
        WeatherGlassConfig.get(); // read now, before any world loads
        // Views without biome data yield null instead of a biome.
        RainExposure.meshBiomes = (view, pos) -> view.hasBiomes() ? view.getBiomeFabric(pos) : null;
        ModelLoadingPlugin.register(new GlassModels());
        // Ids with no loaded mod map to themselves, so "abc" is shown as "abc".
        GlassBlocks.modNames = id -> FabricLoader.getInstance().getModContainer(id)
                .map(c -> c.getMetadata().getName()).orElse(id);
        GlassCommands.register();

        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            Component line = PlainGlass.tooltip(stack);
            if (line != null) {
                // With an empty list the line goes to index 0, since min(1, 0) is 0.
                lines.add(Math.min(1, lines.size()), line); // right under the name
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(FilmSprites::tick);
        FogBlurRenderer.registered();

        if (!FabricLoader.getInstance().isModLoaded("modmenu")) {
            OptionsButton.register(); // fallback entry
        }

        // The auto test runs at the end of every client tick, and is registered only when
        // WeatherGlass.autoTest() returns non-null.
        Consumer<Minecraft> autoTest = WeatherGlass.autoTest();
        if (autoTest != null) {
            ClientTickEvents.END_CLIENT_TICK.register(autoTest::accept);
        }
    }
}
