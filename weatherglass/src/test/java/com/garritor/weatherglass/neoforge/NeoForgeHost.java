/*
 * Gives the NeoForge tests static entry points, reached by name, that drive the single Minecraft
 * instance and return plain values. start loads the mods, lets them register client commands into
 * COMMANDS, and sets up a rainy level with glass beside stone. bake then fills models, keyed by
 * block state, which mesh reads. Commands run on COMMANDS, and each tick posts only the game bus's
 * end-of-tick event.
 */
package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.GameHost;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.RandomSource;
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
    /**
     * Owned here and handed to the mods through RegisterClientCommandsEvent; command later
     * executes on this same dispatcher.
     */
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    /**
     * Holds only glass's and stone's default states, so meshing any other state finds no model and
     * throws.
     */
    private static Map<BlockState, BlockStateModel> models;

    private NeoForgeHost() {}

    /** FML loads the mods of the class path; the client commands are gathered; a rainy level is joined: glass beside stone. */
    public static void start() throws Exception {
        ModLoader.loadMods(NeoForgeHost.class.getClassLoader(), WeatherGlassNeoForge.class.getName());
        // Posted on the game bus so the mod adds its commands to COMMANDS.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        MC.player = new LocalPlayer();
        // The player stands at z 3, south of the glass at z 0.
        MC.player.setPos(0.5, 64, 3);
        MC.level.setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(new BlockPos(1, 64, 0), Blocks.STONE.defaultBlockState());
    }

    /** The block models baked, the mod buses given the result to change: each model's class. */
    public static List<String> bake() {
        ModelBakery bakery = new ModelBakery(atlas());
        models = bakery.bakeBlockStateModels(List.of(Blocks.GLASS.defaultBlockState(), Blocks.STONE.defaultBlockState()));
        // The baking result wraps the same map and is posted to the mod buses, so models holds
        // whatever the listeners put in place of the originals.
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(new ModelBakery.BakingResult(models), bakery.materials()));
        // The class names come in the map's iteration order; the test expects NeoGlassModel, then
        // Boxes.
        return models.values().stream().map(m -> m.getClass().getSimpleName()).toList();
    }

    /** Client ticks: the queued tasks, the level's clocks, then the game bus's end-of-tick event. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            // Only the end-of-tick event is posted, after the clocks advance.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** The glass meshed as its section is built: each drawn quad's face, and its sprite if it is a film. */
    public static List<String> meshGlass() { return mesh(0, 64, 0); }

    /** A block meshed as its section is built: each drawn quad's face, and its sprite if it is a film, else the block's name. */
    public static List<String> mesh(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = MC.level.getBlockState(pos);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // The fixed seed 0 makes the collected parts the same on every run.
        models.get(state).collectParts(MC.level, pos, state, RandomSource.create(0), parts);
        List<String> out = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            // i runs over 0 to 5 for the faces, then 6 stands for null, the quads bound to no
            // face.
            for (int i = 0; i <= 6; i++) {
                Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
                if (side != null && !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side)) continue;
                for (BakedQuad quad : part.getQuads(side)) {
                    TextureAtlasSprite sprite = quad.materialInfo().sprite();
                    // A quad with no sprite is labelled with the block's registry path, so the
                    // glass's own faces read as "DOWN glass" and so on, while films show their
                    // sprite path.
                    out.add(quad.direction() + " " + (sprite == null ? BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath() : sprite.name().getPath()));
                }
            }
        }
        return out;
    }

    /** A command line typed in the chat, then a tick: the screen open and the chat's new lines, or the error. */
    public static List<String> command(String line) {
        // The line goes to the dispatcher as typed; ticks(1) is the step GameHost runs after the
        // command.
        return GameHost.command(() -> COMMANDS.execute(line, new CommandSourceStack()), () -> ticks(1));
    }

    /** The mods list's config button: the screen built by the factory the mod registered with its container. */
    public static String configScreen() {
        ModContainer container = ModList.get().getModContainerById("weatherglass").orElseThrow();
        // Throws if the mod is missing or registered no screen factory; null is passed as the
        // parent screen.
        MC.gui.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        return MC.screen.getClass().getSimpleName();
    }

    /** Glass named "No Weather": its tooltip, then placed: whether its place was marked and the marks file; then a frame. */
    public static List<String> placePlainGlassAndDrawAFrame() throws Exception {
        // The tooltip function posts NeoForge's ItemTooltipEvent on the game bus. The result is
        // copied into an ArrayList so the frame's result can be appended.
        List<String> out = new ArrayList<>(GameHost.placePlainGlass((stack, tooltip) -> NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, tooltip))));
        // The frame's result is appended as a string at index 3.
        out.add(String.valueOf(GameHost.frame()));
        return out;
    }

    /**
     * Throws if the blocks atlas is absent.
     */
    private static TextureAtlas atlas() { return MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS); }
}
