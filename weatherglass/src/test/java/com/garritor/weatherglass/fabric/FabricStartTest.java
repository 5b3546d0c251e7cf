/*
 * Launches the mod once for the whole class through a Launcher given the Fabric mixin config, then
 * calls FabricHost methods by name through host and checks the plain lists they return. All four
 * tests share that one launch and one config directory. Anything one test changes stays for the
 * others, such as the glass_mods_auto entry the command test writes. cleanConfig runs before the
 * launch and again after the last test.
 */
package com.garritor.weatherglass.fabric;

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

/** The mod started by the stand-in Fabric Loader, without ModMenu, its mixins woven. */
class FabricStartTest {
    /**
     * Set once in start and shared by every test, so host can only be called after start has run.
     */
    private static Launcher launcher;

    /**
     * Calls the named static method of FabricHost as the launcher's class loader loaded it, so the
     * call goes through the woven mixins. Arguments and the result are plain JDK values, which is
     * why each test casts the Object back to a List.
     */
    static Object host(String method, Object... args) {
        return launcher.run(FabricHost.class.getName(), method, args);
    }


    @BeforeAll
    static void start() throws IOException {
        cleanConfig();
        // The launcher is built from the Fabric mixin config, so those mixins apply to every class
        // the host later loads.
        launcher = Launcher.start("weatherglass.fabric.mixins.json");
        host("start", false);
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void glassModelsAreWrappedAndEmitFilmQuadsOnTheirFacesInTheRainWhileStoneIsLeftAlone() {
        List<?> meshes = (List<?>) host("rainOnGlass");
        // Index 0 holds the glass block's result and index 1 the stone's. Each list begins with
        // the model's simple class name, followed by one "FACE layer" string per quad.
        List<?> glass = (List<?>) meshes.get(0), stone = (List<?>) meshes.get(1);
        assertEquals("WeatherGlassModel", glass.get(0));
        // Its own faces (the east one, against the stone, culled), then a film outward and inward
        // on each side open to the rain, and on the top.
        assertEquals(List.of("DOWN null", "UP null", "NORTH null", "SOUTH null", "WEST null",
                "NORTH TRANSLUCENT", "SOUTH TRANSLUCENT", "SOUTH TRANSLUCENT", "NORTH TRANSLUCENT",
                "WEST TRANSLUCENT", "EAST TRANSLUCENT", "UP TRANSLUCENT", "DOWN TRANSLUCENT"), glass.subList(1, glass.size()));
        assertNotEquals("WeatherGlassModel", stone.get(0));
        // The stone list is the assertion message, so a failure shows every quad that came back.
        assertTrue(stone.stream().noneMatch(q -> q.toString().endsWith("TRANSLUCENT")), stone.toString());
    }

    @Test
    void theCommandsOpenTheGlassBlocksScreenTurnAModsGlassOnAndFailOnAnUnknownLine() throws IOException {
        assertEquals("GlassBlocksScreen", ((List<?>) host("command", "/weatherglass glass")).get(0));

        List<?> on = (List<?>) host("command", "/weatherglass glass on examplemod");
        assertTrue(((String) on.get(1)).endsWith("weatherglass.glass.turned_on[Example Mod]"), on.toString());
        // The command has already written its choice to config/weatherglass.properties, read here
        // relative to the working directory.
        assertTrue(Files.readString(Path.of("config", "weatherglass.properties")).contains("glass_mods_auto=examplemod"));

        // A line the dispatcher cannot parse comes back as a two-element list: "error" and then
        // the dispatcher's exact message, compared in full.
        assertEquals(List.of("error", "Unknown command at position 13: weatherglass <--[HERE]"),
                host("command", "/weatherglass frost"));
    }

    @Test
    void withoutModMenuTheOptionsScreenGetsTheButtonThatOpensTheConfigScreen() {
        List<?> options = (List<?>) host("optionsScreen");
        assertTrue(options.contains("weatherglass.options.button"), options.toString());
        // The last entry is the screen open after the button was used; getLast needs the
        // SequencedCollection methods of recent JDKs.
        assertEquals("WeatherGlassConfigScreen", options.getLast());
    }

    @Test
    void wovenMixinsMarkPlainGlassAsItIsPlacedAndSwayTheArmWhileWiping() throws IOException {
        List<?> placed = (List<?>) host("placePlainGlass");
        assertEquals("[Porch (No Weather), weatherglass.no_weather.tooltip]", placed.get(0));
        assertEquals("true", placed.get(1));
        // The third entry is the marks file's text, which must hold the placed position 2,64,2.
        assertTrue(((String) placed.get(2)).contains(" 2,64,2"), placed.toString());

        List<?> arm = (List<?>) host("wipe");
        // The first three floats are the pose at rest; the next three, after wiping, must differ
        // from them.
        assertEquals(List.of(0.64F, -0.6F, -0.72F), arm.subList(0, 3), "at rest");
        assertNotEquals(arm.subList(0, 3), arm.subList(3, 6), "swaying");
    }
}
