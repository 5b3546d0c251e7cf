/*
 * Starts the mod once under the Fabric launcher with ModMenu installed. It checks that ModMenu's
 * config button opens the mod's config screen and that the options screen carries no button of the
 * mod's own. Every call into FabricHost goes by class and method name through the launcher.
 */
package com.garritor.weatherglass.fabric;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** The mod started by the stand-in Fabric Loader with ModMenu installed. */
class FabricModMenuTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        cleanConfig();
        launcher = Launcher.start("weatherglass.fabric.mixins.json");
        launcher.run(FabricHost.class.getName(), "start", true);
    }

    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void modMenuOpensTheConfigScreenAndTheOptionsScreenGetsNoButton() {
        assertEquals("WeatherGlassConfigScreen", launcher.run(FabricHost.class.getName(), "modMenu"));
        List<?> options = (List<?>) launcher.run(FabricHost.class.getName(), "optionsScreen");
        // The list holds only the video options key and then, since no button was found to press,
        // the class of the options screen still open.
        assertEquals(List.of("options.video", "OptionsScreen"), options);
    }
}
