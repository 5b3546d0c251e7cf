package example;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.FogBlur;
import com.garritor.weatherglass.client.PlainGlass;
import com.garritor.weatherglass.forge.ForgeGlassModel;
import com.garritor.weatherglass.forge.WeatherGlassForge;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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

/** The host's part, run in the weaving class loader: the game and Forge around the mod. */
public final class ForgeScenario {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final List<String> OUT = new ArrayList<>();

    private ForgeScenario() {}

    /** Models, ticks and frames in the rain, a tooltip, a placement, the commands, the config screen. */
    public static List<String> run(String commands) throws Exception {
        say("== Forge");
        ModLoader.loadMods(ForgeScenario.class.getClassLoader(), WeatherGlassForge.class.getName());
        ClientCommandHandler.mergeServerCommands();
        MC.level = new ClientLevel();
        MC.level.rain = 1;
        MC.player = MC.f_91074_ = new LocalPlayer();
        MC.player.setPos(0.5, 64, 5);
        BlockPos glassAt = new BlockPos(0, 64, 0), paneAt = new BlockPos(0, 64, 3), stoneAt = new BlockPos(1, 64, 0);
        MC.level.setBlock(glassAt, Blocks.GLASS.defaultBlockState());
        MC.level.setBlock(paneAt, Blocks.GLASS_PANE.defaultBlockState()
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST), true)
                .setValue(IronBarsBlock.PROPERTY_BY_DIRECTION.get(Direction.WEST), true));
        MC.level.setBlock(stoneAt, Blocks.STONE.defaultBlockState());

        Map<ResourceLocation, BakedModel> models = new ModelBakery(atlas()).getBakedTopLevelModels();
        ForgeHooksClient.onModifyBakingResult(models);
        for (String id : List.of("glass#", "glass_pane#", "stone#", "glass#inventory")) {
            say("Baked model minecraft:" + id + ": " + models.get(new ModelResourceLocation("minecraft", id.split("#")[0],
                    id.split("#", -1)[1])).getClass().getSimpleName());
        }
        say("Models wrapped in all: " + models.values().stream().filter(m -> m instanceof ForgeGlassModel).count() + " of " + models.size());
        for (BlockPos pos : List.of(glassAt, paneAt, stoneAt)) mesh(models, pos);
        play(60);
        for (BlockPos pos : List.of(glassAt, paneAt, stoneAt)) say("Translucent quads of " + name(MC.level.getBlockState(pos)) + " after 60 ticks and frames in the rain: " + mesh(models, pos));
        List<Identifier> painted = IntStream.range(0, FilmSprites.RAIN_COUNT).mapToObj(i -> FilmSprites.rainId(16, i))
                .filter(ForgeScenario::painted).toList();
        say("Rain sprites uploaded into the block atlas: " + painted.size() + " of " + FilmSprites.RAIN_COUNT
                + ", " + painted.getFirst() + " .. " + painted.getLast());
        say("Time in the fog pass at the end of each renderLevel: " + (FogBlur.renderNanos > 0 ? "some" : "none"));

        ItemStack plain = new ItemStack(Blocks.GLASS.asItem());
        plain.set(DataComponents.CUSTOM_NAME, Component.literal("Porch (No Weather)"));
        List<Component> tooltip = new ArrayList<>(List.of(plain.getHoverName()));
        ForgeEventFactory.onItemTooltip(plain, tooltip);
        say("Tooltip: " + tooltip);
        BlockPos porch = new BlockPos(-3, 64, 0);
        say("Placing it at " + porch.getX() + "," + porch.getY() + "," + porch.getZ() + ": " + ((BlockItem) plain.getItem()).place(new BlockPlaceContext(MC.level, porch, plain))
                + "; kept free of weather: " + PlainGlass.has(porch));

        for (String line : commands.split(";")) {
            if (!line.isBlank()) command(line.strip());
        }
        ConfigScreenHandler.getScreenFactoryFor(ModList.get().getModContainerById("weatherglass").orElseThrow().getModInfo())
                .ifPresent(factory -> MC.setScreen(factory.apply(MC, null)));
        screen("The mods list's Config button opens");
        say("Settings file config/weatherglass.properties:");
        for (String line : Files.readAllLines(Path.of("config", "weatherglass.properties"))) say("    " + line);
        return OUT;
    }

    /** Client ticks (Forge's start and end events around the task queue and the clocks), a frame after each. */
    private static void play(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ForgeEventFactory.onPreClientTick();
            MC.runAllTasks();
            MC.level.gameTime++;
            MC.level.dayTime++;
            ForgeEventFactory.onPostClientTick();
            MC.gameRenderer.render(DeltaTracker.ONE);
        }
    }

    /** A block meshed as its section is built: its model's data, then its translucent quads on the faces that show. */
    private static List<String> mesh(Map<ResourceLocation, BakedModel> models, BlockPos pos) {
        BlockState state = MC.level.getBlockState(pos);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        BakedModel model = models.get(new ModelResourceLocation(id.getNamespace(), id.getPath(), ""));
        ModelData data = model.getModelData(MC.level, pos, state, ModelData.EMPTY);
        List<String> quads = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            Direction side = i < 6 ? Direction.values()[i] : null;
            if (side != null && !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side)) continue;
            for (BakedQuad quad : model.getQuads(state, side, RandomSource.create(42), data, RenderType.translucent())) {
                quads.add(quad.getDirection() + " " + quad.getSprite().name().getPath());
            }
        }
        return quads;
    }

    /** A line typed in the chat, run as Forge runs client commands; then a tick. */
    private static void command(String line) {
        say("> " + line);
        int seen = MC.gui.hud.getChat().messages.size();
        try {
            ClientCommandHandler.runCommand(line.substring(line.startsWith("/") ? 1 : 0), new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            say("  error: " + e.getMessage());
            return;
        }
        play(1);
        MC.gui.hud.getChat().messages.stream().skip(seen).forEach(m -> say("  chat: " + m.getString()));
        if (MC.screen != null) {
            screen("  screen");
            MC.setScreen(null);
        }
    }

    private static void screen(String what) {
        say(what + ": " + MC.screen.getClass().getSimpleName());
        for (var child : MC.screen.children()) {
            if (child instanceof AbstractWidget w) say("    " + w.getClass().getSimpleName() + " '" + w.getMessage().getString() + "' at " + w.getX() + "," + w.getY());
        }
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

    private static void say(String line) { OUT.add(line); }
}
