/*
 * Checks how a glass block from another mod is announced on first sight. It shows once as a toast
 * on the title screen, then once in chat after the world has run 40 ticks, with click commands;
 * the mod is written to the config as off, and re-entering a world does not repeat the
 * announcement. Only the frosted glass block is registered non-occluding; the marble block of the
 * same mod is not.
 */
package com.garritor.weatherglass.client;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.client.TickTestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickGlassModAnnouncementTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    /**
     * Collects click-event values depth first, the component's own before each sibling's in order,
     * which is the order the assertion on the chat line expects.
     */
    private static Stream<String> commands(Component text) {
        ClickEvent click = text.getStyle().clickEvent();
        return Stream.concat(click == null ? Stream.empty() : Stream.of(click.value()),
                text.getSiblings().stream().flatMap(TickGlassModAnnouncementTest::commands));
    }

    @Test
    void aGlassModSeenFirstInAWorldIsAnnouncedOnceWithItsLinksAndSavedAsSeen() throws IOException {
        Registry.register(BuiltInRegistries.BLOCK, "prismmod:frosted_glass", new Block(Block.Properties.of().noOcclusion()));
        Registry.register(BuiltInRegistries.BLOCK, "prismmod:marble", new Block(Block.Properties.of()));
        // Replaces the mod-name lookup, so the id prismmod reads as Prism Mod in both the toast
        // and the chat line.
        GlassBlocks.modNames = id -> id.equals("prismmod") ? "Prism Mod" : id;
        List<Component> chat = MC.gui.hud.getChat().messages;

        // The title screen names it in a toast, once per game.
        MC.screen = new TitleScreen();
        // Two title-screen ticks still give a single toast, since the toast is shown once per
        // game.
        FilmSprites.tick(MC);
        FilmSprites.tick(MC);
        assertEquals(1, MC.getToasts().toasts.size());
        assertTrue(MC.getToasts().toasts.values().iterator().next().message().getString().contains("Prism Mod"));
        MC.screen = null;

        enter(Biome.Precipitation.RAIN);
        ticks(40);
        assertTrue(chat.isEmpty(), "not before 40 ticks in the world");
        // The 41st tick is the first to post the chat line.
        ticks(1);
        assertEquals(1, chat.size());
        assertTrue(chat.get(0).getString().contains("Prism Mod"));
        assertEquals(List.of("/weatherglass glass on prismmod", "/weatherglass glass"), commands(chat.get(0)).toList());
        assertTrue(Files.readAllLines(Path.of("config", "weatherglass.properties")).contains("glass_mods_off=prismmod"));
        assertEquals(GlassBlocks.ModState.OFF, GlassBlocks.modState("prismmod"));

        ticks(100);
        enter(Biome.Precipitation.RAIN);
        ticks(100);
        assertEquals(1, chat.size(), "announced once");
    }
}
