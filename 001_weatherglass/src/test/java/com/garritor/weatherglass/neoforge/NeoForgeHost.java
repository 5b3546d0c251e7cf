package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.client.FogBlur;
import com.garritor.weatherglass.client.PlainGlass;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * The game and NeoForge's part in the NeoForge tests, loaded through the stand-in loader's weaving
 * class loader. Takes and gives plain JDK values.
 */
public final class NeoForgeHost {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static Map<BlockState, BlockStateModel> models;

    private NeoForgeHost() {}

    /** FML loads the mods of the class path; the client commands are gathered; a rainy level is joined: glass beside stone. */
    public static void start() throws Exception {
        ModLoader.loadMods(NeoForgeHost.class.getClassLoader(), WeatherGlassNeoForge.class.getName());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        MC.player = new LocalPlayer();
        MC.player.setPos(0.5, 64, 3);
        MC.level.setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(new BlockPos(1, 64, 0), Blocks.STONE.defaultBlockState());
    }

    /** The block models baked, the mod buses given the result to change: each model's class. */
    public static List<String> bake() {
        ModelBakery bakery = new ModelBakery(atlas());
        models = bakery.bakeBlockStateModels(List.of(Blocks.GLASS.defaultBlockState(), Blocks.STONE.defaultBlockState()));
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(new ModelBakery.BakingResult(models), bakery.materials()));
        return models.values().stream().map(m -> m.getClass().getSimpleName()).toList();
    }

    /** Client ticks: the queued tasks, the level's clocks, then the game bus's end-of-tick event. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** The glass meshed as its section is built: each drawn quad's face, and its sprite if it is a film. */
    public static List<String> meshGlass() {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlockState state = MC.level.getBlockState(pos);
        List<BlockStateModelPart> parts = new ArrayList<>();
        models.get(state).collectParts(MC.level, pos, state, RandomSource.create(0), parts);
        List<String> out = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (int i = 0; i <= 6; i++) {
                Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
                if (side != null && !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side)) continue;
                for (BakedQuad quad : part.getQuads(side)) {
                    TextureAtlasSprite sprite = quad.materialInfo().sprite();
                    out.add(quad.direction() + " " + (sprite == null ? "glass" : sprite.name().getPath()));
                }
            }
        }
        return out;
    }

    /** A command line typed in the chat, then a tick: the screen open and the chat's last line, or the error. */
    public static List<String> command(String line) {
        try {
            COMMANDS.execute(line, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            return List.of("error", e.getMessage());
        }
        ticks(1);
        List<Component> chat = MC.gui.hud.getChat().messages;
        return List.of(String.valueOf(MC.screen == null ? null : MC.screen.getClass().getSimpleName()),
                chat.isEmpty() ? "" : chat.getLast().getString());
    }

    /** The mods list's config button: the screen built by the factory the mod registered with its container. */
    public static String configScreen() {
        ModContainer container = ModList.get().getModContainerById("weatherglass").orElseThrow();
        MC.gui.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        return MC.screen.getClass().getSimpleName();
    }

    /** Glass named "No Weather": its tooltip, then placed: whether its place was marked and the marks file; then a frame. */
    public static List<String> placePlainGlassAndDrawAFrame() throws Exception {
        ItemStack stack = new ItemStack(Blocks.GLASS.asItem());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Porch (No Weather)"));
        List<Component> tooltip = NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, new ArrayList<>(List.of(stack.getHoverName())))).getToolTip();
        BlockPos pos = new BlockPos(2, 64, 2);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(MC.level, pos, stack));
        long before = FogBlur.renderNanos;
        MC.gameRenderer.render(DeltaTracker.ONE);
        return List.of(tooltip.toString(), String.valueOf(PlainGlass.has(pos)),
                Files.readString(Path.of("config", "weatherglass-no-weather.txt")), String.valueOf(FogBlur.renderNanos > before));
    }

    private static TextureAtlas atlas() { return MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS); }
}
