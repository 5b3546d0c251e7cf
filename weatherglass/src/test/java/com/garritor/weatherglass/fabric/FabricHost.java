/*
 * Drives the game and Fabric's hooks for the Fabric tests and returns only lists, strings and
 * floats. start fires the client entrypoints and sets a single-player server. Each scenario then
 * calls enter, which builds a rainy level, a player and the baked models that mesh reads. It runs
 * ticks in the order of a client tick and reports meshes, chat lines, screens or arm positions.
 * mesh needs enter to have run, since models is null until then.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.WeatherGlassConfig;
import com.garritor.weatherglass.WindHost;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoading;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The game and Fabric's part in the Fabric tests, loaded through the stand-in loader's weaving
 * class loader. Takes and gives plain JDK values.
 */
public final class FabricHost {
    private static final Minecraft MC = Minecraft.getInstance();
    /** A glass pane joined to its east and west. */
    private static final BlockState PANE = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST), true)
            .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST), true);
    /**
     * Filled by enter for exactly three states, glass, stone and the joined pane; mesh looks the
     * block's state up here, so any other state finds no model.
     */
    private static Map<BlockState, BlockStateModel> models;

    private FabricHost() {}

    /** Fabric Loader starts the client entrypoints, with ModMenu installed or not; a world is joined. */
    public static void start(boolean modMenu) throws Exception {
        // ModMenu is registered before the entrypoints run, so the mod sees it installed at start;
        // examplemod is always added beside it.
        if (modMenu) FabricLoader.getInstance().addMod("modmenu", "Mod Menu");
        FabricLoader.getInstance().addMod("examplemod", "Example Mod");
        FabricLoader.getInstance().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        // Each start gives the server a new temporary directory as its save folder.
        MC.singleplayerServer = new IntegratedServer(Files.createTempDirectory("world"));
    }

    /** A new level in this weather, with the player in it; the block models baked for it. */
    private static ClientLevel enter(Biome.Precipitation weather) {
        ClientLevel level = new ClientLevel();
        level.biome = Holder.direct(new Biome(weather));
        // Rain is always at full, whatever the biome's precipitation.
        level.rain = 1;
        MC.level = level;
        MC.player = new LocalPlayer();
        ModelBakery bakery = new ModelBakery(MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS));
        // The baked map passes through Fabric's ModelLoading.afterBake, so mesh sees the models as
        // Fabric's loading leaves them.
        models = ModelLoading.afterBake(bakery.bakeBlockStateModels(List.of(Blocks.GLASS.defaultBlockState(),
                Blocks.STONE.defaultBlockState(), PANE)), bakery);
        return level;
    }

    /** Client ticks: the queued tasks, the level's clocks, then Fabric's end-of-tick event. */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Queued tasks run first, then the clocks advance, and the end-of-tick event fires
            // last with the new time.
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
        }
    }

    /** The block's section rebuilt: its model's class, then each quad's face and layer. */
    private static List<String> mesh(BlockPos pos) {
        BlockState state = MC.level.getBlockState(pos);
        BlockStateModel model = models.get(state);
        MutableMesh mesh = Renderer.get().mutableMesh();
        // The random source is seeded with 0 on every call, so meshing the same state twice emits
        // the same quads.
        model.emitQuads(mesh.emitter(), MC.level, pos, state, RandomSource.create(0),
                side -> !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side));
        // The first entry is the model's class name; each quad then adds one string, its nominal
        // face and chunk layer separated by a space.
        List<String> out = new ArrayList<>(List.of(model.getClass().getSimpleName()));
        mesh.forEach(q -> out.add(q.nominalFace() + " " + q.chunkLayer()));
        return out;
    }

    /**
     * Glass and stone side by side in the rain, a glass pane south of them and the player beyond,
     * each meshed as its section is first built and again after the rain has been seen: the
     * glass's, the stone's and the pane's.
     */
    public static List<List<String>> rainOnGlass() {
        enter(Biome.Precipitation.RAIN);
        BlockPos glass = new BlockPos(0, 64, 0), stone = new BlockPos(1, 64, 0), pane = new BlockPos(0, 64, 3);
        MC.level.setBlock(glass, Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(stone, Blocks.STONE.defaultBlockState());
        MC.level.setBlock(pane, PANE);
        MC.player.setPos(0.5, 64, 5);
        // Glass and pane are meshed before any tick, as their section is first built; stone is
        // meshed only after the 60 ticks.
        mesh(glass);
        mesh(pane);
        ticks(60);
        return List.of(mesh(glass), mesh(stone), mesh(pane));
    }

    /**
     * Glass alone in the rain, the player beside it, in the wind that the installed wind mods blow
     * (see {@link WindHost#blow}), after ticks: the rain on it by side, the way across its top
     * (see {@link WindHost#rainBySide}); then every line that the chat has had.
     */
    public static List<List<String>> rainInWind(int count) {
        enter(Biome.Precipitation.RAIN);
        BlockPos glass = new BlockPos(0, 64, 0);
        MC.level.setBlock(glass, Blocks.GLASS.defaultBlockState());
        MC.player.setPos(0.5, 64, 3);
        mesh(glass);
        ticks(count);
        return List.of(WindHost.rainBySide(), MC.gui.hud.getChat().messages.stream().map(Component::getString).toList());
    }

    /**
     * Particle Rain's streaks configured for the blocks of these entries: its streak whitelist as
     * configured, after ticks in the rain, then after ticks with Weather Glass's rain turned off.
     */
    public static List<List<String>> streaks(List<String> entries) {
        // The first snapshot is taken before any level is entered or any tick runs.
        WindHost.streaks(entries);
        List<List<String>> out = new ArrayList<>(List.of(WindHost.streakWhitelist()));
        enter(Biome.Precipitation.RAIN);
        ticks(20);
        out.add(WindHost.streakWhitelist());
        WeatherGlassConfig config = WeatherGlassConfig.get();
        int amount = config.rainAmount;
        // Rain stays off for twenty ticks only, and the earlier amount is put back so that later
        // calls find the config unchanged.
        config.rainAmount = WeatherGlassConfig.OFF;
        ticks(20);
        config.rainAmount = amount;
        out.add(WindHost.streakWhitelist());
        return out;
    }

    /** A command line typed in the chat, then a tick: the screen open and the chat's new lines, or the error. */
    public static List<String> command(String line) {
        enter(Biome.Precipitation.RAIN);
        // A leading slash is dropped before dispatch, so "/weatherglass glass" and "weatherglass
        // glass" run the same command; GameHost.command gets the execution and a one-tick step as
        // two callbacks.
        return GameHost.command(() -> ClientCommands.getActiveDispatcher().execute(line.substring(line.startsWith("/") ? 1 : 0), new FabricClientCommandSource()),
                () -> ticks(1));
    }

    /** The options screen opened, as Fabric's screen event sees it built: its widgets' messages. */
    public static List<String> openOptionsScreen() {
        Screen options = new OptionsScreen(MC.screen);
        MC.gui.setScreen(options);
        // AFTER_INIT is invoked here with the screen's width and height, so its listeners can add
        // widgets before the children are read.
        ScreenEvents.AFTER_INIT.invoker().afterInit(MC, options, options.width, options.height);
        return options.children().stream().map(widget -> widget.getMessage().getString()).toList();
    }

    /** The mod's button on the open screen pressed, if it has one: the screen open then. */
    public static String pressOptionsButton() {
        AbstractWidget mine = null;
        for (AbstractWidget widget : MC.screen.children()) {
            // Matches the message text against the raw key weatherglass.options.button; if several
            // widgets match, the last one wins.
            if (widget.getMessage().getString().equals("weatherglass.options.button")) mine = widget;
        }
        // The click lands one pixel inside the button's top-left corner, with button 0; when no
        // button matched, nothing is clicked and the options screen stays open.
        if (mine != null) MC.screen.mouseClicked(mine.getX() + 1, mine.getY() + 1, 0);
        return MC.screen.getClass().getSimpleName();
    }

    /** The options screen opened: its widgets' messages, and the screen that pressing the mod's button opens. */
    public static List<String> optionsScreen() {
        List<String> out = new ArrayList<>(openOptionsScreen());
        out.add(pressOptionsButton());
        return out;
    }

    /** The screen that ModMenu's config button opens from its mods list. */
    public static String modMenu() {
        // Takes the first modmenu entrypoint and opens the screen its config factory builds, with
        // the current screen as parent.
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).getFirst();
        MC.gui.setScreen(api.getModConfigScreenFactory().create(MC.screen));
        return MC.screen.getClass().getSimpleName();
    }

    /** Glass named "No Weather": its tooltip, then placed: whether its place was marked, and the marks file. */
    public static List<String> placePlainGlass() throws Exception {
        enter(Biome.Precipitation.RAIN);
        // The tooltip is gathered through Fabric's ItemTooltipCallback, with the two middle
        // arguments null.
        return GameHost.placePlainGlass((stack, tooltip) -> ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, tooltip));
    }

    /**
     * At a fogged window at night, frames with the hand held still and then wiping: where the
     * first-person arm is drawn in each, as x, y, z.
     */
    public static List<Float> wipe() throws InterruptedException {
        ClientLevel level = enter(Biome.Precipitation.SNOW);
        level.dayTime = 18000;
        BlockPos glass = new BlockPos(0, 64, 0);
        // Builds the same wall, roof and glass as the tick tests' window: stone at x -2 to 2 for y
        // 63 to 66 at z 0, a roof at y 66 over z 1 to 4, then the glass set into the wall.
        for (int x = -2; x <= 2; x++) {
            for (int y = 63; y <= 66; y++) level.setBlock(new BlockPos(x, y, 0), Blocks.STONE.defaultBlockState());
            for (int z = 1; z <= 4; z++) level.setBlock(new BlockPos(x, 66, z), Blocks.STONE.defaultBlockState());
        }
        level.setBlock(glass, Blocks.GLASS.defaultBlockState());
        MC.player.setPos(0.5, 64, 2.5);
        MC.player.yRot = 180;
        MC.player.xRot = (float) Math.toDegrees(Math.atan2(1.12, 1.5));
        mesh(glass);
        ticks(20);
        // The first three floats are the arm with the hand still, after 20 ticks.
        List<Float> out = new ArrayList<>(arm());
        MC.options.keyUse.setDown(true);
        ticks(1);
        // With use held and one tick run, this frame is drawn but not kept; the frame drawn after
        // the 100 ms sleep gives the last three floats.
        arm();
        Thread.sleep(100);
        out.addAll(arm());
        return out;
    }

    private static List<Float> arm() {
        MC.gameRenderer.render(DeltaTracker.ONE);
        // The arm's position is taken as the translation of the last node submitted during the
        // frame.
        Vector3f at = MC.gameRenderer.submitNodes.submitted.getLast().pose().getTranslation(new Vector3f());
        return List.of(at.x, at.y, at.z);
    }
}
