package example;

import com.garritor.weatherglass.client.PlainGlass;
import com.garritor.weatherglass.neoforge.WeatherGlassNeoForge;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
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

/** The host's part, run in the weaving class loader: the game and NeoForge around the mod. */
public final class NeoForgeScenario {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final List<String> OUT = new ArrayList<>();

    private NeoForgeScenario() {}

    public static List<String> run(String commands) throws Exception {
        say("== NeoForge");
        ModLoader.loadMods(NeoForgeScenario.class.getClassLoader(), WeatherGlassNeoForge.class.getName());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        MC.player = new LocalPlayer();
        MC.player.setPos(0.5, 64, 5);
        BlockPos glassAt = new BlockPos(0, 64, 0), stoneAt = new BlockPos(1, 64, 0);
        MC.level.setBlock(glassAt, Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(stoneAt, Blocks.STONE.defaultBlockState());

        ModelBakery bakery = new ModelBakery(MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS));
        Map<BlockState, BlockStateModel> models = bakery.bakeBlockStateModels(List.of(Blocks.GLASS.defaultBlockState(), Blocks.STONE.defaultBlockState()));
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(new ModelBakery.BakingResult(models), bakery.materials()));
        models.forEach((state, model) -> say("Baked model of " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ": " + model.getClass().getSimpleName()));
        mesh(models, glassAt);
        play(60);
        for (BlockPos pos : List.of(glassAt, stoneAt)) say("Quads of " + BuiltInRegistries.BLOCK.getKey(MC.level.getBlockState(pos).getBlock()) + " after 60 ticks and frames in the rain: " + mesh(models, pos));

        ItemStack plain = new ItemStack(Blocks.GLASS.asItem());
        plain.set(DataComponents.CUSTOM_NAME, Component.literal("Porch (No Weather)"));
        say("Tooltip: " + NeoForge.EVENT_BUS.post(new ItemTooltipEvent(plain, new ArrayList<>(List.of(plain.getHoverName())))).getToolTip());
        BlockPos porch = new BlockPos(-3, 64, 0);
        say("Placing it at -3,64,0: " + ((BlockItem) plain.getItem()).place(new BlockPlaceContext(MC.level, porch, plain))
                + "; kept free of weather: " + PlainGlass.has(porch));

        for (String line : commands.split(";")) {
            if (!line.isBlank()) command(dispatcher, line.strip());
        }

        ModContainer mod = ModList.get().getModContainerById("weatherglass").orElseThrow();
        MC.gui.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        screen("The mods list's config button opens");
        return OUT;
    }

    /** Client ticks (the task queue, the clocks, the game bus's end-of-tick event), a frame after each. */
    private static void play(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            MC.gameRenderer.render(DeltaTracker.ONE);
        }
    }

    /** The block's section built: the faces of its model's quads drawn, films by their sprite. */
    private static List<String> mesh(Map<BlockState, BlockStateModel> models, BlockPos pos) {
        BlockState state = MC.level.getBlockState(pos);
        List<BlockStateModelPart> parts = new ArrayList<>();
        models.get(state).collectParts(MC.level, pos, state, RandomSource.create(0), parts);
        List<String> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
                if (side != null && !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side)) continue;
                for (BakedQuad q : part.getQuads(side)) quads.add(q.direction() + (q.materialInfo().sprite() == null ? "" : " " + q.materialInfo().sprite().name()));
            }
        }
        return quads;
    }

    /** A line typed in the chat, run as NeoForge runs client commands; then a tick. */
    private static void command(CommandDispatcher<CommandSourceStack> dispatcher, String line) {
        say("> " + line);
        int seen = MC.gui.hud.getChat().messages.size();
        try {
            dispatcher.execute(line, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            say("  error: " + e.getMessage());
            return;
        }
        play(1);
        MC.gui.hud.getChat().messages.stream().skip(seen).forEach(m -> say("  chat: " + m.getString()));
        if (MC.screen != null) {
            screen("  screen");
            MC.gui.setScreen(null);
        }
    }

    private static void screen(String what) {
        say(what + ": " + MC.screen.getClass().getSimpleName());
        for (var child : MC.screen.children()) {
            if (child instanceof AbstractWidget w) say("    " + w.getClass().getSimpleName() + " '" + w.getMessage().getString() + "'");
        }
    }

    private static void say(String line) { OUT.add(line); }
}
