/*
 * Launches the mod once on NeoForge; start also registers the commands and sets up the rainy
 * level, which every test shares. The first test must bake before it meshes, because models is
 * empty until then. It meshes once with no ticks and once after sixty, so the films are seen to
 * come from ticks on the game bus. The command test depends on the commands start registered, and
 * it writes to the config directory that cleanConfig clears around the class.
 */
package com.garritor.weatherglass.neoforge;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** The mod started by the stand-in NeoForge loader through its @Mod constructor, its mixins woven. */
class NeoForgeStartTest {
    private static Launcher launcher;

    private static Object host(String method, Object... args) {
        return launcher.run(NeoForgeHost.class.getName(), method, args);
    }

    @BeforeAll
    static void start() throws IOException {
        cleanConfig();
        launcher = Launcher.start("weatherglass.neoforge.mixins.json");
        host("start");
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void bakingWrapsGlassNotStoneAndRainTicksOnTheGameBusBringFilmsToTheExposedFaces() {
        // The bake comes first, because meshGlass reads the baked models.
        assertEquals(List.of("NeoGlassModel", "Boxes"), host("bake"));
        // The glass's own faces; the east one, against the stone, is culled. No film before a tick.
        List<String> glass = List.of("DOWN glass", "UP glass", "NORTH glass", "SOUTH glass", "WEST glass");
        // With no tick run yet, only the glass's own five faces appear.
        assertEquals(glass, host("meshGlass"));

        // Sixty end-of-tick events on the game bus let the rain films form.
        host("ticks", 60);

        List<?> mesh = (List<?>) host("meshGlass");
        // The own faces keep the same first five places after the ticks; the films follow them.
        assertEquals(glass, mesh.subList(0, 5));
        // Then rain films, outward and inward, on each side open to the rain (not the east one,
        // against the stone) and on the top.
        assertEquals(List.of("UP", "NORTH", "SOUTH", "WEST", "SOUTH", "NORTH", "EAST", "DOWN"),
                mesh.subList(5, mesh.size()).stream().map(q -> q.toString().split(" block/rain")[0]).toList(), mesh.toString());
    }

    @Test
    void glassOnUnderGlassTurnsAModsGlassOnWithItsNameWhileTheOldPathFails() throws IOException {
        // Only works because start posted the command registration event.
        assertEquals("GlassBlocksScreen", ((List<?>) host("command", "/weatherglass glass")).get(0));

        List<?> on = (List<?>) host("command", "/weatherglass glass on examplemod");
        assertTrue(((String) on.get(1)).endsWith("weatherglass.glass.turned_on[Example Mod]"), on.toString());
        assertTrue(Files.readString(Path.of("config", "weatherglass.properties")).contains("glass_mods_auto=examplemod"));

        // The old form without "glass" must come back with "error" in first place.
        assertEquals("error", ((List<?>) host("command", "/weatherglass on examplemod")).get(0));
    }

    @Test
    void theFactoryRegisteredWithTheContainerBuildsTheConfigScreen() {
        // The screen comes from the factory the mod registered as an extension on its container.
        assertEquals("WeatherGlassConfigScreen", host("configScreen"));
    }

    @Test
    void wovenMixinsMarkPlainGlassAsItIsPlacedAndTheFrameDrawsTheFog() {
        List<?> out = (List<?>) host("placePlainGlassAndDrawAFrame");
        assertEquals("[Porch (No Weather), weatherglass.no_weather.tooltip]", out.get(0));
        assertEquals("true", out.get(1));
        // The marks file must hold the placed position 2,64,2.
        assertTrue(((String) out.get(2)).contains(" 2,64,2"), out.toString());
        // Index 3 is the frame's result, appended as the string "true".
        assertEquals("true", out.get(3), "the fog frame ran at the end of renderLevel");
    }
}
