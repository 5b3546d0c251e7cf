/*
 * Drives the running client through Minecraft's singleton and turns what it shows into strings,
 * booleans and ints, so loader-specific test code can compare plain values. command closes any
 * screen, counts the chat lines already there, runs the typed line and then the tick, and returns
 * only the lines added after that count. placePlainGlass builds a named glass item, lets the
 * caller's tooltip hook edit its tooltip, places it, and reads back the marks file under config.
 * rainSprites and rainTexels count non-zero alpha bytes in the block atlas, and frame checks
 * whether FogBlur's timing counter moved.
 */
package com.garritor.weatherglass;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.FogBlur;
import com.garritor.weatherglass.client.PlainGlass;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;

/**
 * The game's side of the loader hosts, the same whatever the loader: command lines typed, plain
 * glass placed, frames drawn, and what shows: the open screen, the rain sprites in the block atlas.
 * Gives plain JDK values.
 */
public final class GameHost {
    /**
     * Shared by every method, so each one needs the client, its level and its gui set up before it
     * is called.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    private GameHost() {}

    /** A command line run as the loader runs client commands. */
    public interface Typed {
        void run() throws CommandSyntaxException;
    }

    /** The open screen's class, then each of its widgets: its class, message and place. */
    public static List<String> screen() {
        // MC.screen must be open: with no screen this dereferences null and throws
        // NullPointerException.
        List<String> out = new ArrayList<>(List.of(MC.screen.getClass().getSimpleName()));
        for (var child : MC.screen.children()) {
            // Only direct AbstractWidget children are listed; other listeners are skipped and
            // nested containers are not walked into, unlike ScreensDriver.widgets. An entry reads
            // like "Button 'gui.done' at 10,20".
            if (child instanceof AbstractWidget w) out.add(w.getClass().getSimpleName() + " '" + w.getMessage().getString() + "' at " + w.getX() + "," + w.getY());
        }
        return out;
    }

    /**
     * A command line typed in the chat with no screen open, then a tick: the screen open then (or
     * "null") and the lines that the chat got; or "error" and the parser's message.
     */
    public static List<String> command(Typed line, Runnable tick) {
        // Closing first means the screen reported after the tick is one the command opened, not
        // one left over from an earlier call.
        MC.setScreen(null);
        // The count taken before the line runs lets the skip below drop the old messages: with 3
        // lines already present and 2 added, only those 2 are returned.
        int seen = MC.gui.hud.getChat().messages.size();
        try {
            line.run();
        } catch (CommandSyntaxException e) {
            // A rejected line returns here, so the tick never runs for it.
            return List.of("error", e.getMessage());
        }
        tick.run();
        // String.valueOf turns a null name into the text "null", so the first entry is always a
        // string.
        List<String> out = new ArrayList<>(List.of(String.valueOf(MC.screen == null ? null : MC.screen.getClass().getSimpleName())));
        MC.gui.hud.getChat().messages.stream().skip(seen).forEach(m -> out.add(m.getString()));
        return out;
    }

    /**
     * Glass named "No Weather": its tooltip, as the loader's tooltip event leaves it, then the glass
     * placed: whether its place was marked, and the marks file.
     */
    public static List<String> placePlainGlass(BiConsumer<ItemStack, List<Component>> tooltipEvent) throws IOException {
        ItemStack stack = new ItemStack(Blocks.GLASS.asItem());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Porch (No Weather)"));
        // The tooltip starts with the hover name, so the event sees the custom name as its first
        // line.
        List<Component> tooltip = new ArrayList<>(List.of(stack.getHoverName()));
        tooltipEvent.accept(stack, tooltip);
        // A fixed position, so PlainGlass.has below asks about the block this call placed.
        BlockPos pos = new BlockPos(2, 64, 2);
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(MC.level, pos, stack));
        // Files.readString throws NoSuchFileException when the marks file was never written.
        return List.of(tooltip.toString(), String.valueOf(PlainGlass.has(pos)),
                Files.readString(Path.of("config", "weatherglass-no-weather.txt")));
    }

    /** A frame: whether the fog pass ran at the end of renderLevel. */
    public static boolean frame() {
        // The frame counts as having run the fog pass only if renderNanos grew during this render
        // call.
        long before = FogBlur.renderNanos;
        MC.gameRenderer.render(DeltaTracker.ONE);
        return FogBlur.renderNanos > before;
    }

    /** The rain sprites (16 px) that the mod has painted in the block atlas. */
    public static List<String> rainSprites() {
        // Indices run 0 to RAIN_COUNT - 1, and the ids come back in index order for sprites with
        // at least one painted texel.
        return IntStream.range(0, FilmSprites.RAIN_COUNT).filter(i -> rainTexels(i) > 0)
                .mapToObj(i -> FilmSprites.rainId(16, i).toString()).toList();
    }

    /** The texels painted in the rain sprite (16 px) of this index. */
    public static int rainTexels(int index) {
        TextureAtlas atlas = MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        TextureAtlasSprite sprite = atlas.getSprite(FilmSprites.rainId(16, index));
        // Level 0 is read as RGBA, 4 bytes a texel with alpha last; for a sprite at (32, 16) in a
        // 256-wide atlas, texel (1, 2) has its alpha at ((16 + 2) * 256 + 32 + 1) * 4 + 3 = 18567.
        byte[] texels = atlas.getTexture().pixels(0);
        int painted = 0;
        for (int y = 0; y < sprite.height(); y++)
            for (int x = 0; x < sprite.width(); x++)
                if (texels[((sprite.y() + y) * sprite.atlasWidth() + sprite.x() + x) * 4 + 3] != 0) painted++;
        return painted;
    }
}
