/*
 * Client-only NeoForge entry point. The constructor loads the config, tells GlassBlocks how to
 * turn a mod id into a display name, and registers listeners: model wrapping on the mod bus; on
 * the game bus, the per-tick film sprite update, the fog blur drawn after the level, and the
 * client command. When WeatherGlass.autoTest supplies a hook, it also runs that hook each tick.
 * During baking, each glass candidate's block models are replaced by FrapiGlassModel when a Fabric
 * renderer API implementation is reachable, and otherwise by NeoGlassModel; both share one film
 * set.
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
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "weatherglass", dist = Dist.CLIENT)
public final class WeatherGlassNeoForge {
	public WeatherGlassNeoForge(IEventBus modBus, ModContainer container) {
		WeatherGlassConfig.get();
		// Ids with no loaded mod fall back to the id itself as the displayed name.
		GlassBlocks.modNames = id -> ModList.get().getModContainerById(id)
			.map(c -> c.getModInfo().getDisplayName()).orElse(id);

		modBus.addListener(WeatherGlassNeoForge::wrapGlassModels);

		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) ->
			FilmSprites.tick(Minecraft.getInstance()));

		NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
			// Only the AFTER_LEVEL stage draws; every other stage of this event is ignored.
			if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
				FogBlurRenderer.frame(
					event.getModelViewMatrix(),
					event.getFrustum(),
					event.getPartialTick().getGameTimeDeltaPartialTick(false)
				);
			}
		});

		FogBlurRenderer.registered();

		NeoForge.EVENT_BUS.addListener(WeatherGlassNeoForge::commands);
		container.registerExtensionPoint(IConfigScreenFactory.class,
			(mod, parent) -> new WeatherGlassConfigScreen(parent));

		var autoTest = WeatherGlass.autoTest();

		if (autoTest != null) {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) ->
				autoTest.accept(Minecraft.getInstance()));
		}
	}

	/**
	 * Registers "weatherglass glass", which opens the glass block screen, and "weatherglass glass
	 * on <mod>", which sets that mod's state to AUTO, reports it in chat and then applies the
	 * changes.
	 */
	private static void commands(RegisterClientCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("weatherglass")
			.then(Commands.literal("glass")
				.executes(c -> {
					var mc = Minecraft.getInstance();

					// mc.execute queues the screen change as a task on the client thread instead
					// of switching screens inside the command call.
					mc.execute(() -> mc.setScreen(new GlassBlocksScreen(null)));

					return 1;
				})
				.then(Commands.literal("on")
					.then(Commands.argument("mod", StringArgumentType.word())
						.executes(c -> {
							var mod = StringArgumentType.getString(c, "mod");
							var mc = Minecraft.getInstance();

							GlassBlocks.setModState(mod, GlassBlocks.ModState.AUTO);
							c.getSource().sendSystemMessage(GlassBlocks.prefix().append(
								Component.translatable("weatherglass.glass.turned_on",
									GlassBlocks.modNames.apply(mod)
								).withStyle(ChatFormatting.WHITE)
							));
							// The changes are applied as a queued client task after the
							// confirmation message has been sent.
							mc.execute(() -> GlassBlocks.applyChanges(mc));

							return 1;
						})
					))));
	}

	/**
	 * Builds the film set and makes the renderer choice once per baking result, then replaces
	 * candidate block models in place in the model map.
	 */
	private static void wrapGlassModels(ModelEvent.ModifyBakingResult event) {
		// development switch that leaves all models unwrapped
		if (Boolean.getBoolean("weatherglass.dev.nowrap")) {
			return;
		}

		var sprites = event.getTextureGetter();
		// Film sprites are resolved by id in the block atlas through the event's texture getter.
		var films = FilmLayout.films(id -> sprites.apply(new Material(TextureAtlas.LOCATION_BLOCKS, id)));
		boolean fabricRenderer = fabricRenderer();

		GlassBlocks.startWrapping();
		event.getModels().replaceAll((id, model) -> {
			// Item ("inventory") variants and ids that name no registered block keep their model.
			if ("inventory".equals(id.variant())
					|| !BuiltInRegistries.BLOCK.containsKey(id.id())) {
				return model;
			}

			var block = BuiltInRegistries.BLOCK.get(id.id());

			// The test uses only the block's default state, so every model variant of one block
			// gets the same decision.
			if (block == Blocks.AIR || !GlassBlocks.candidate(block.defaultBlockState())) {
				return model;
			}

			GlassBlocks.wrapped(block);

			return fabricRenderer
				? new FrapiGlassModel(model, films)
				: new NeoGlassModel(model, films);
		});
	}
	
	/**
	 * The mod-loaded check runs first so that FrapiGlassModel, which uses Fabric renderer classes,
	 * is touched only when that mod is present; a LinkageError from those classes counts as no
	 * renderer.
	 */
	private static boolean fabricRenderer() {
		if (!ModList.get().isLoaded("fabric_renderer_api_v1")) {
			return false;
		}
		
		try {
			return FrapiGlassModel.available();
		} catch (LinkageError e) {
			return false;
		}
	}
}
