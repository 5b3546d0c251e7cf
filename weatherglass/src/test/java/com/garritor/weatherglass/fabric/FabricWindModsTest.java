/*
 * Checks how rain on glass follows the wind mods on Fabric and how Particle Rain's streak lists
 * change around rain. Set-up order matters: cleanConfig, then WindHost turns wind on in the
 * settings, then the launch, so the mod starts with wind enabled. Each test drives FabricHost and
 * WindHost by class name through the one shared launcher. The first test also checks that each
 * wind source is announced in chat once and recorded under announced_wind.
 */
package com.garritor.weatherglass.fabric;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static org.junit.jupiter.api.Assertions.*;

import com.garritor.weatherglass.WindHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** The mod on Fabric with Particle Rain and WindLink installed, and wind=true in the settings. */
class FabricWindModsTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        cleanConfig();
        // Runs after cleanConfig and before the launch, so the wind setting is in place when the
        // mod starts.
        WindHost.windOnInSettings();
        launcher = Launcher.start("weatherglass.fabric.mixins.json");
        launcher.run(FabricHost.class.getName(), "start", false);
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void rainOnGlassFollowsWindLinksWindThenParticleRainsAndEachModIsNamedOnce() throws IOException {
        // WindLink's wind blows east; Particle Rain's, north, is used only while WindLink knows none.
        launcher.run(WindHost.class.getName(), "blow", new double[] {0.2, 0}, new float[] {0, -0.05F});
        // The result's index 0 is the per-side list, with the chosen direction at index 4. Index 1
        // holds the chat lines announced so far.
        List<?> east = (List<?>) launcher.run(FabricHost.class.getName(), "rainInWind", 100);
        List<?> sides = (List<?>) east.get(0), chat = (List<?>) east.get(1);
        // Compares the figure at index 1 with the one at index 3, parsed from strings; the message
        // names them west and east.
        assertTrue(Integer.parseInt((String) sides.get(1)) > Integer.parseInt((String) sides.get(3)), "into the wind, west, more than east: " + sides);
        assertEquals("EAST", sides.get(4));
        assertEquals(List.of("[Weather Glass] weatherglass.wind.found[WindLink]",
                "[Weather Glass] weatherglass.wind.found.particlerain[Particle Rain]"), chat);
        // The announced sources are saved comma-separated, in the order they were found.
        assertTrue(Files.readAllLines(Path.of("config", "weatherglass.properties")).contains("announced_wind=WindLink,Particle Rain"));

        // A null first array leaves WindLink with no wind, so Particle Rain's northward wind is
        // the one followed.
        launcher.run(WindHost.class.getName(), "blow", null, new float[] {0, -0.05F});
        List<?> north = (List<?>) launcher.run(FabricHost.class.getName(), "rainInWind", 100);
        assertEquals("NORTH", ((List<?>) north.get(0)).get(4));
        // The chat is unchanged from the first run, so neither mod was announced a second time.
        assertEquals(chat, north.get(1), "named once");
    }

    @Test
    void particleRainsStreaksLeaveGlassWhileItRainsAndTheListsAreRebuiltOnceItStops() {
        // The list mixes tags, marked with '#', and plain block ids.
        List<String> configured = List.of("#c:glass_blocks", "#minecraft:logs", "minecraft:glass", "minecraft:stone");
        List<?> lists = (List<?>) launcher.run(FabricHost.class.getName(), "streaks", configured);
        assertEquals(configured, lists.get(0));
        // The second list, taken while it rains, drops both glass entries (the glass tag and
        // minecraft:glass) and keeps logs and stone. The third list, taken once the rain stops,
        // matches the input again.
        assertEquals(List.of("#minecraft:logs", "minecraft:stone"), lists.get(1));
        assertEquals(configured, lists.get(2));
    }
}
