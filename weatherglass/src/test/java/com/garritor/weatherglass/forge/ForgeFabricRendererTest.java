/*
 * Launches the mod on Forge inside the test method itself, then calls ForgeHost in order: start,
 * joinRainyLevel, registerFabricRenderer, and bake. The renderer is registered after start's own
 * bake, so only the final bake can see it. That bake must wrap glass's state model in
 * FrapiGlassModel and leave stone's state model and glass's item model as SimpleBakedModel. clean
 * carries both annotations, so it runs before and after the class.
 */
package com.garritor.weatherglass.forge;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** On Forge with the port of Fabric's renderer API and a renderer for it, glass goes through that API. */
class ForgeFabricRendererTest {
    @BeforeAll
    @AfterAll
    static void clean() throws IOException { cleanConfig(); }

    @Test
    void withAFabricRendererPresentGlassIsWrappedInTheFabricRenderingModel() {
        Launcher launcher = Launcher.start("weatherglass.forge.mixins.json");
        launcher.run(ForgeHost.class.getName(), "start");
        launcher.run(ForgeHost.class.getName(), "joinRainyLevel");
        launcher.run(ForgeHost.class.getName(), "registerFabricRenderer");
        assertEquals(List.of("FrapiGlassModel", "SimpleBakedModel", "SimpleBakedModel"),
                launcher.run(ForgeHost.class.getName(), "bake"));
    }
}
