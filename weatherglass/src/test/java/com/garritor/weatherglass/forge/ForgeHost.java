/*
 * Gives the Forge tests static entry points, reached by name through Launcher.run, that build and
 * change state on the single Minecraft instance and return plain strings, lists and booleans.
 * start must run first: it loads the mods and bakes, which fills models for mesh, models() and
 * model. joinRainyLevel or framesAtAFoggedWindow sets MC.level, which ticks and mesh need. Command
 * handling, placing and frame drawing go through GameHost, handed the matching Forge hooks. Each
 * scene method replaces the level and player, so nothing built by an earlier call survives it.
 */
package com.garritor.weatherglass.forge;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.renderer.v1.RendererAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;

/**
 * The game and Forge's part in the Forge tests, loaded through the stand-in loader's weaving class
 * loader. Takes and gives plain JDK values.
 */
public final class ForgeHost {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Filled by bake and keyed by ModelResourceLocation; it is null until start has baked, so mesh
     * or models() before that throws.
     */
    private static Map<ResourceLocation, BakedModel> models;

    private ForgeHost() {}

    /** FML constructs the mods of the class path; the block atlas is stitched; the client commands are gathered. */
    public static void start() throws Exception {
        // The mods are loaded through this class's own loader, the launcher's weaving loader, with
        // WeatherGlassForge named as the mod class.
        ModLoader.loadMods(ForgeHost.class.getClassLoader(), WeatherGlassForge.class.getName());
        // The result is unused; the call only needs the blocks atlas to be looked up, and it
        // throws if that atlas is absent.
        MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        // The client commands are merged here so runCommand can later dispatch the weatherglass
        // command.
        ClientCommandHandler.mergeServerCommands();
        // The first bake fills models; tests that set up a level bake again afterwards.
        bake();
    }

    /**
     * A rainy level is joined, its glass meshed as its sections are first built: glass beside stone,
     * a glass pane south of them, the player south of it.
     */
    public static void joinRainyLevel() {
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        // The same new player goes into both MC.player and MC.f_91074_.
        MC.player = MC.f_91074_ = new LocalPlayer();
        // The player stands at z 5, south of the pane at z 3 and of the glass at z 0.
        MC.player.setPos(0.5, 64, 5);
        MC.level.setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(new BlockPos(1, 64, 0), Blocks.STONE.defaultBlockState());
        // The pane is connected on its east and west sides.
        MC.level.setBlock(new BlockPos(0, 64, 3), Blocks.GLASS_PANE.defaultBlockState()
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST), true)
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST), true));
        // Both results are discarded; meshing here only makes each model look up its data at the
        // block, as a first section build would.
        mesh(0, 64, 0);
        mesh(0, 64, 3);
    }

    /** A Fabric renderer (the Forge port's) registers itself. */
    public static void registerFabricRenderer() {
        // The supplier returns null; only the act of registering matters to the baking that
        // follows.
        RendererAccess.INSTANCE.registerRenderer(() -> null);
    }

    /** The models baked, the mod buses given them to change: the class of the glass's and the stone's state models. */
    public static List<String> bake() {
        models = new ModelBakery((TextureAtlas) MC.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS)).getBakedTopLevelModels();
        // Forge's hook passes the same map to the mod's baking listeners, which can replace
        // entries in it, so the lookups below see any wrapped models.
        ForgeHooksClient.onModifyBakingResult(models);
        // The results come in a fixed order: glass's state model (empty variant), stone's state
        // model, then glass's "inventory" model.
        return List.of(model("glass", "").getClass().getSimpleName(), model("stone", "").getClass().getSimpleName(),
                model("glass", "inventory").getClass().getSimpleName());
    }

    /** Each baked model's class, by its id. */
    public static Map<String, String> models() {
        // A LinkedHashMap keeps the entries in the order the models map iterates.
        Map<String, String> out = new LinkedHashMap<>();
        models.forEach((id, model) -> out.put(id.toString(), model.getClass().getSimpleName()));
        return out;
    }

    /** Client ticks: the queued tasks and the level's clocks between the game bus's start and end events. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick runs the start event, the queued tasks, one step of both clocks, then the
            // end event, so end-of-tick listeners see the advanced clocks.
            ForgeEventFactory.onPreClientTick();
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            ForgeEventFactory.onPostClientTick();
        }
    }

    /**
     * A block meshed as its section is built, the model asked for its data at the block and then for
     * its translucent quads on each face that shows: each quad's face and sprite.
     */
    public static List<String> mesh(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = MC.level.getBlockState(pos);
        BakedModel model = model(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(), "");
        ModelData data = model.getModelData(MC.level, pos, state, ModelData.EMPTY);
        List<String> out = new ArrayList<>();
        // i runs over 0 to 5 for the six faces, then 6 stands for null, the quads bound to no
        // face.
        for (int i = 0; i <= 6; i++) {
            Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
            // A face hidden by its neighbour is skipped, so glass at x 0 gets nothing on its east
            // face, against stone at x 1.
            if (side != null && !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side)) continue;
            // The fixed seed 42 makes the quads the same on every run. Only the translucent layer
            // is asked for, so stone returns an empty list.
            for (BakedQuad quad : model.getQuads(state, side, RandomSource.create(42), data, RenderType.translucent())) {
                out.add(quad.getDirection() + " " + quad.getSprite().name().getPath());
            }
        }
        return out;
    }

    /** A command line typed in the chat, then a tick: the screen open and the chat's new lines, or the error. */
    public static List<String> command(String line) {
        // The leading slash is stripped before runCommand, and ticks(1) is handed to GameHost as
        // the step after the command.
        return GameHost.command(() -> ClientCommandHandler.runCommand(line.substring(line.startsWith("/") ? 1 : 0), new CommandSourceStack()), () -> ticks(1));
    }

    /** Glass named "No Weather": its tooltip, then placed: whether its place was marked, and the marks file. */
    public static List<String> placePlainGlass() throws Exception {
        // Forge's item-tooltip hook is the tooltip function GameHost calls; placing and marking
        // are done there.
        return GameHost.placePlainGlass(ForgeEventFactory::onItemTooltip);
    }

    /** The mods list's Config button: the screen built by the factory the mod registered. */
    public static String configScreen() {
        // Throws if the mod is not loaded or registered no screen factory; null is passed as the
        // parent screen.
        MC.setScreen(ConfigScreenHandler.getScreenFactoryFor(ModList.get().getModContainerById("weatherglass").orElseThrow().getModInfo())
                .orElseThrow().apply(MC, null));
        return MC.screen.getClass().getSimpleName();
    }

    /**
     * A window on a snowy night, looked at from the warm room behind it: meshed, a frame, ticks for
     * the condensation to form, then a frame: the fogged faces each frame drew, and whether the
     * condensation's vertices went to the GPU.
     */
    public static List<Object> framesAtAFoggedWindow() {
        MC.level = new ClientLevel();
        MC.level.biome = Holder.direct(new Biome(Biome.Precipitation.SNOW));
        MC.level.dayTime = 18000;
        // Builds a stone wall at z 0, x -2 to 2 and y 63 to 66, plus a roof at y 66 over z 1 to 4.
        // Together they close off a room south of the wall, where the glass at (0,64,0) replaces
        // one stone.
        for (int x = -2; x <= 2; x++)
            for (int y = 63; y <= 66; y++) MC.level.setBlock(new BlockPos(x, y, 0), Blocks.STONE.defaultBlockState());
        for (int x = -2; x <= 2; x++)
            for (int z = 1; z <= 4; z++) MC.level.setBlock(new BlockPos(x, 66, z), Blocks.STONE.defaultBlockState());
        MC.level.setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState());
        MC.player = MC.f_91074_ = new LocalPlayer();
        // The player stands in the middle of the room, 1.5 blocks from the wall's south face at z
        // 1, with a yaw of 180.
        MC.player.setPos(0.5, 64, 2.5);
        MC.player.yRot = 180;
        // The pitch is the angle whose tangent is 1.12 over 1.5, a drop of 1.12 across that
        // 1.5-block distance.
        MC.player.xRot = (float) Math.toDegrees(Math.atan2(1.12, 1.5));
        // The camera is copied from the player by hand, because nothing here moves it before a
        // frame.
        MC.gameRenderer.mainCamera().position = MC.player.getEyePosition();
        MC.gameRenderer.mainCamera().xRot = MC.player.xRot;
        MC.gameRenderer.mainCamera().yRot = MC.player.yRot;
        List<Object> faces = new ArrayList<>();
        // This first frame comes before the glass is meshed and before any tick, so ForgeStartTest
        // expects 0 fogged faces here.
        GameHost.frame();
        faces.add(FogBlurRenderer.lastFaces);
        mesh(0, 64, 0);
        ticks(20);
        GameHost.frame();
        faces.add(FogBlurRenderer.lastFaces);
        // The last entry reports whether any GPU buffer on the device carries the fog-vertex
        // label.
        faces.add(RenderSystem.getDevice().buffers.stream().anyMatch(b -> b.label().equals("Weather Glass fog vertices")));
        return faces;
    }

    /**
     * Wiping the fogged window, seen in third person: the rotation of the right arm and then of its
     * sleeve, as the frame drew them.
     */
    public static List<Float> wipeInThirdPerson() throws InterruptedException {
        // Reuses the foggy scene and discards its result.
        framesAtAFoggedWindow();
        MC.gameRenderer.mainCamera().detached = true;
        MC.options.keyUse.setDown(true);
        ticks(1);
        GameHost.frame();
        // The pause makes the two frames draw at different wall-clock times; only what the later
        // frame submitted is read below.
        Thread.sleep(100);
        GameHost.frame();
        // The key is released and the camera reattached, so later calls start from a first-person
        // view with nothing pressed.
        MC.options.keyUse.setDown(false);
        MC.gameRenderer.mainCamera().detached = false;
        List<Float> out = new ArrayList<>();
        // The first two submitted nodes are read, three fields from each, giving six floats: the
        // arm's, then the sleeve's.
        for (var drawn : MC.gameRenderer.submitNodes.submitted.subList(0, 2))
            out.addAll(List.of(drawn.part().f_104203_, drawn.part().f_104204_, drawn.part().f_104205_));
        return out;
    }

    private static BakedModel model(String block, String variant) {
        // Only ids in the minecraft namespace are built; an unbaked id returns null, which the
        // callers then dereference.
        return models.get(new ModelResourceLocation("minecraft", block, variant));
    }
}
