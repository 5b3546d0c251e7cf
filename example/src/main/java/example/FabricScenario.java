package example;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.PlainGlass;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The host's part, run in the weaving class loader: the game and Fabric around the mod. */
public final class FabricScenario {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final List<String> OUT = new ArrayList<>();

    private FabricScenario() {}

    /** With ModMenu: models, ticks and frames in the rain, a tooltip, a placement, the commands, ModMenu. */
    public static List<String> run(String commands) throws Exception {
        start(true);
        BlockState glass = Blocks.GLASS.defaultBlockState(), stone = Blocks.STONE.defaultBlockState();
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST), true)
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST), true);
        BlockPos glassAt = new BlockPos(0, 64, 0), paneAt = new BlockPos(0, 64, 3), stoneAt = new BlockPos(1, 64, 0);
        MC.level.setBlock(glassAt, glass);
        MC.level.setBlock(paneAt, pane);
        MC.level.setBlock(stoneAt, stone);
        ModelBakery bakery = new ModelBakery(atlas());
        Map<BlockState, BlockStateModel> models = ModelLoading.afterBake(bakery.bakeBlockStateModels(List.of(glass, pane, stone)), bakery);
        models.forEach((state, model) -> say("Baked model of " + name(state) + ": " + model.getClass().getSimpleName()));
        for (BlockPos pos : List.of(glassAt, paneAt, stoneAt)) mesh(models, pos);
        play(60);
        for (BlockPos pos : List.of(glassAt, paneAt, stoneAt)) say("Quads of " + name(MC.level.getBlockState(pos)) + " after 60 ticks and frames in the rain: " + mesh(models, pos));
        List<Identifier> painted = IntStream.range(0, FilmSprites.RAIN_COUNT).mapToObj(i -> FilmSprites.rainId(16, i))
                .filter(FabricScenario::painted).toList();
        say("Rain sprites uploaded into the block atlas: " + painted.size() + " of " + FilmSprites.RAIN_COUNT
                + ", " + painted.getFirst() + " .. " + painted.getLast());

        ItemStack plain = new ItemStack(Blocks.GLASS.asItem());
        plain.set(DataComponents.CUSTOM_NAME, Component.literal("Porch (No Weather)"));
        List<Component> tooltip = new ArrayList<>(List.of(plain.getHoverName()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(plain, null, null, tooltip);
        say("Tooltip: " + tooltip);
        BlockPos porch = new BlockPos(-3, 64, 0);
        say("Placing it at " + porch.getX() + "," + porch.getY() + "," + porch.getZ() + ": " + ((BlockItem) plain.getItem()).place(new BlockPlaceContext(MC.level, porch, plain))
                + "; kept free of weather: " + PlainGlass.has(porch));

        for (String line : commands.split(";")) {
            if (!line.isBlank()) command(line.strip());
        }
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).getFirst();
        MC.gui.setScreen(api.getModConfigScreenFactory().create(MC.screen));
        screen("ModMenu's config button opens");
        MC.gui.setScreen(null);
        optionsScreen();
        settings();
        return OUT;
    }

    /** Without ModMenu: the options screen, and its button pressed. */
    public static List<String> withoutModMenu(String commands) throws Exception {
        start(false);
        optionsScreen();
        return OUT;
    }

    /** Fabric Loader calls the client entrypoints; a world is joined, rainy, with the player in it. */
    private static void start(boolean modMenu) throws Exception {
        if (modMenu) FabricLoader.getInstance().addMod("modmenu", "Mod Menu");
        say("== Fabric" + (modMenu ? ", with ModMenu" : ", without ModMenu"));
        FabricLoader.getInstance().invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        MC.singleplayerServer = new IntegratedServer(Files.createTempDirectory("world"));
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        MC.player = new LocalPlayer();
        MC.player.setPos(0.5, 64, 5);
    }

    /** Client ticks (the task queue, the clocks, Fabric's end-of-tick event), a frame after each. */
    private static void play(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            MC.gameRenderer.render(DeltaTracker.ONE);
        }
    }

    private static List<String> mesh(Map<BlockState, BlockStateModel> models, BlockPos pos) {
        BlockState state = MC.level.getBlockState(pos);
        MutableMesh mesh = Renderer.get().mutableMesh();
        models.get(state).emitQuads(mesh.emitter(), MC.level, pos, state, RandomSource.create(0),
                side -> !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side));
        List<String> quads = new ArrayList<>();
        mesh.forEach(q -> quads.add(q.nominalFace() + (q.chunkLayer() == null ? "" : " film")));
        return quads;
    }

    private static String name(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    private static TextureAtlas atlas() { return MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS); }

    private static boolean painted(Identifier id) {
        TextureAtlasSprite sprite = atlas().getSprite(id);
        byte[] texels = atlas().getTexture().pixels(0);
        for (int y = 0; y < sprite.height(); y++)
            for (int x = 0; x < sprite.width(); x++)
                if (texels[((sprite.y() + y) * sprite.atlasWidth() + sprite.x() + x) * 4 + 3] != 0) return true;
        return false;
    }

    /** A line typed in the chat, run as Fabric runs client commands; then a tick. */
    private static void command(String line) {
        say("> " + line);
        int seen = MC.gui.hud.getChat().messages.size();
        try {
            ClientCommands.getActiveDispatcher().execute(line.substring(line.startsWith("/") ? 1 : 0), new FabricClientCommandSource());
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

    /** The options screen, as Fabric's screen event sees it built; the mod's button pressed if there is one. */
    private static void optionsScreen() {
        Screen options = new OptionsScreen(null);
        MC.gui.setScreen(options);
        ScreenEvents.AFTER_INIT.invoker().afterInit(MC, options, options.width, options.height);
        screen("The options screen");
        for (AbstractWidget widget : options.children()) {
            if (widget.getMessage().getString().equals("weatherglass.options.button")) {
                options.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
                screen("Its Weather Glass button opens");
            }
        }
    }

    private static void screen(String what) {
        say(what + ": " + MC.screen.getClass().getSimpleName());
        for (var child : MC.screen.children()) {
            if (child instanceof AbstractWidget w) say("    " + w.getClass().getSimpleName() + " '" + w.getMessage().getString() + "' at " + w.getX() + "," + w.getY());
        }
    }

    private static void settings() throws Exception {
        say("Settings file config/weatherglass.properties:");
        for (String line : Files.readAllLines(Path.of("config", "weatherglass.properties"))) say("    " + line);
    }

    private static void say(String line) { OUT.add(line); }
}
