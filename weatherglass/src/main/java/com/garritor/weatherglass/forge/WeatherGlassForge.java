/*
 * Forge entry point for the mod; it does its work only on the client. Client.start loads the
 * config and hooks its listeners onto the Forge event buses and the mod event bus: sprite ticking,
 * client commands, tooltips, the config screen factory and an optional auto-test tick. During
 * model baking, wrapGlassModels swaps each placed block model of a candidate glass block for a
 * film-drawing wrapper. The wrapper is FrapiGlassModel when a Fabric renderer is available and
 * ForgeGlassModel otherwise, and every wrapper shares one lazily built LazyFilms.
 */
package com.garritor.weatherglass.forge;

import com.garritor.weatherglass.GlassBlocksScreen;
import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.garritor.weatherglass.WeatherGlassConfigScreen;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.FogBlurRenderer;
import com.garritor.weatherglass.client.GlassBlocks;
import com.garritor.weatherglass.client.PlainGlass;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("weatherglass")
public final class WeatherGlassForge {
    public WeatherGlassForge() {
        // All setup below references client classes, so it runs only when the physical client is
        // loading.
        if (FMLEnvironment.dist == Dist.CLIENT) Client.start();
    }

    private static final class Client {
        static void start() {
            WeatherGlassConfig.get();
            // The models are wrapped on the mod event bus, each time baking results are modified,
            // including on resource reloads.
            FMLJavaModLoadingContext.get().getModEventBus().addListener(Client::wrapGlassModels);
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                if (event.phase == TickEvent.Phase.END) FilmSprites.tick(Minecraft.getInstance());
            });
            // Turns a mod id into its display name and falls back to the id itself when no such
            // mod is loaded.
            GlassBlocks.modNames = id -> ModList.get().getModContainerById(id)
                    .map(container -> container.getModInfo().getDisplayName()).orElse(id);
            MinecraftForge.EVENT_BUS.addListener(Client::commands);
            MinecraftForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
                Component line = PlainGlass.tooltip(event.getItemStack());
                // Inserted at index min(1, size): just below the item name, or at index 0 when the
                // tooltip is empty.
                if (line != null) event.getToolTip().add(Math.min(1, event.getToolTip().size()), line);
            });
            FogBlurRenderer.registered();
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new WeatherGlassConfigScreen(parent)));
            Consumer<Minecraft> autoTest = WeatherGlass.autoTest();
            // The auto-test hook is registered only when WeatherGlass.autoTest returns a consumer.
            if (autoTest != null) MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
                if (event.phase == TickEvent.Phase.END) autoTest.accept(Minecraft.getInstance());
            });
        }

        private static void wrapGlassModels(ModelEvent.ModifyBakingResult event) {
            // Development switch that leaves every model unwrapped.
            if (Boolean.getBoolean("weatherglass.dev.nowrap")) return;
            // A single supplier shared by every wrapper built in this pass, so the sprites are
            // looked up only once.
            Supplier<FilmLayout.Films> films = new LazyFilms();
            boolean fabricRenderer = fabricRenderer();
            // startWrapping is called before the models are replaced, and GlassBlocks.wrapped is
            // then called for each block whose model gets wrapped.
            GlassBlocks.startWrapping();
            event.getModels().replaceAll((id, model) -> {
                // Only block-state models are wrapped; non-placement ids and inventory item models
                // are left as they are.
                if (!(id instanceof ModelResourceLocation place) || "inventory".equals(place.getVariant())) return model;
                // A placed model's namespace and path name its block, and ids with no registered
                // block are skipped.
                ResourceLocation blockId = new ResourceLocation(place.getNamespace(), place.getPath());
                if (!BuiltInRegistries.BLOCK.containsKey(blockId)) return model;
                Block block = BuiltInRegistries.BLOCK.get(blockId);
                // The candidate check is made on the block's default state, so it covers all of
                // that block's variants.
                if (!GlassBlocks.candidate(block.defaultBlockState())) return model;
                GlassBlocks.wrapped(block);
                // Prefer the Fabric Rendering API when a renderer for it is present.
                return fabricRenderer
                        ? new FrapiGlassModel(model, films)
                        : new ForgeGlassModel(model, films);
            });
        }

        private static boolean fabricRenderer() {
            // The mod-list check comes first so FrapiGlassModel, which refers to Fabric API
            // classes, is not touched when that API is absent.
            if (!ModList.get().isLoaded("fabric_renderer_api_v1")) return false;
            try {
                return FrapiGlassModel.available();
            } catch (LinkageError e) {
                return false;
            }
        }

        private static void commands(RegisterClientCommandsEvent event) {
            event.getDispatcher().register(Commands.literal("weatherglass")
                    .then(Commands.literal("glass").executes(c -> {
                        Minecraft mc = Minecraft.getInstance();
                        // The screen is opened on the client thread through mc.execute rather than
                        // directly inside the command.
                        mc.execute(() -> mc.setScreen(new GlassBlocksScreen(null)));
                        return 1;
                    })
                    .then(Commands.literal("on").then(Commands.argument("mod", StringArgumentType.word()).executes(c -> {
                        String mod = StringArgumentType.getString(c, "mod");
                        Minecraft mc = Minecraft.getInstance();
                        // The mod is set to AUTO and the message is sent before the change is
                        // applied through mc.execute on the client thread.
                        GlassBlocks.setModState(mod, GlassBlocks.ModState.AUTO);
                        c.getSource().sendSystemMessage(GlassBlocks.prefix().append(Component
                                .translatable("weatherglass.glass.turned_on", GlassBlocks.modNames.apply(mod))
                                .withStyle(ChatFormatting.WHITE)));
                        mc.execute(() -> GlassBlocks.applyChanges(mc));
                        return 1;
                    })))));
        }
    }

    /**
     * The film sprites, looked up in the block atlas on first use.
     */
    private static final class LazyFilms implements Supplier<FilmLayout.Films> {
        private FilmLayout.Films films;
        @Override
        public synchronized FilmLayout.Films get() {
            // Built on the first call and kept afterwards; synchronized so concurrent callers see
            // a single build.
            if (films == null) {
                TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_BLOCKS);
                // Each sprite id is looked up in the block atlas and wrapped as a baked material.
                films = FilmLayout.films(id -> new Material.Baked(atlas.getSprite(id)));
            }
            return films;
        }
    }
}
