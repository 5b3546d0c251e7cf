/*
 * Launches the mod once on Forge and bakes once in start, then calls ForgeHost by name. The tests
 * share that launch and the config directory. A test that needs a level joins it itself, and
 * joinRainyLevel replaces any level an earlier test left. The fog tests build their own scene
 * inside ForgeHost.
 */
package com.garritor.weatherglass.forge;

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

/** The mod started by the stand-in Forge loader through its @Mod constructor, its mixins woven. */
class ForgeStartTest {
    private static Launcher launcher;

    static Object host(String method, Object... args) {
        return launcher.run(ForgeHost.class.getName(), method, args);
    }

    @BeforeAll
    static void start() throws IOException {
        cleanConfig();
        launcher = Launcher.start("weatherglass.forge.mixins.json");
        host("start");
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void bakingWrapsGlassStateModelsWithFilmQuadsOnTheFacesOpenToTheRainAndLeavesStoneAlone() {
        host("joinRainyLevel");
        // Bakes again now that the level exists; the order is glass's state model, stone's, then
        // glass's item model.
        assertEquals(List.of("ForgeGlassModel", "SimpleBakedModel", "SimpleBakedModel"), host("bake"),
                "glass's state model, stone's, glass's item model");
        // Films only appear after ticks, so sixty are run before meshing.
        host("ticks", 60);

        // Rain films, outward and inward, on each side open to the rain (not the east one, against
        // the stone) and on the top.
        List<?> glass = (List<?>) host("mesh", 0, 64, 0);
        // Splitting at " block/rain" keeps only the face from each entry. Only film quads come
        // back from the translucent layer, so the glass's own faces are absent.
        assertEquals(List.of("UP", "NORTH", "SOUTH", "WEST", "SOUTH", "NORTH", "EAST", "DOWN"),
                glass.stream().map(q -> q.toString().split(" block/rain")[0]).toList(), glass.toString());
        // Stone yields no translucent quads at all.
        assertEquals(List.of(), host("mesh", 1, 64, 0));
    }

    @Test
    void glassOnUnderGlassTurnsAModsGlassOnWithItsNameWhileTheOldPathFails() throws IOException {
        host("joinRainyLevel");
        assertEquals("GlassBlocksScreen", ((List<?>) host("command", "/weatherglass glass")).get(0));

        List<?> on = (List<?>) host("command", "/weatherglass glass on examplemod");
        assertTrue(((String) on.get(1)).endsWith("weatherglass.glass.turned_on[Example Mod]"), on.toString());
        assertTrue(Files.readString(Path.of("config", "weatherglass.properties")).contains("glass_mods_auto=examplemod"));

        // The old form without "glass" before "on" must come back with "error" in first place.
        assertEquals("error", ((List<?>) host("command", "/weatherglass on examplemod")).get(0));
    }

    @Test
    void wipingRaisesTheThirdPersonArmAndItsSleeveWithIt() {
        List<?> arm = (List<?>) host("wipeInThirdPerson");
        assertNotEquals(0F, arm.get(0), "raised");
        // The sleeve's three values must equal the arm's.
        assertEquals(arm.subList(0, 3), arm.subList(3, 6), "the sleeve");
    }

    @Test
    void theFrameDrawsTheCondensationThroughTheWovenLevelRendererMixin() {
        // Expects 0 fogged faces before meshing and ticks, then 1 after, and a fog vertex buffer
        // on the device.
        assertEquals(List.of(0, 1, true), host("framesAtAFoggedWindow"));
    }
}
