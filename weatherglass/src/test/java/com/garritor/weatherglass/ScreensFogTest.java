/*
 * Tests FogScreen against the shared settings, clearing the client level and the config around
 * each test. The first test checks that the left end of the condensation thickness slider switches
 * condensation off, keeps the stored opacity and asks for exactly one chunk reload. The second
 * checks that turning inside off greys out the fog controls, and that reset restores this page's
 * settings while leaving others alone.
 */
package com.garritor.weatherglass;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.ScreensDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreensFogTest {
    private final WeatherGlassConfig config = WeatherGlassConfig.get();

    @BeforeEach
    @AfterEach
    void clean() throws IOException {
        open(null);
        // Cleared so a level set by one test does not leak into the next; the first test sets its
        // own so that reloads can be counted.
        MC.level = null;
        cleanConfig();
        config.resetToDefaults();
    }

    @Test
    void theThicknessSliderAtOffTurnsCondensationOffAndReloadsTheChunks() {
        MC.level = new ClientLevel();
        open(new FogScreen(null));
        // The extractor's counter is read before the click, so only reloads caused by this test
        // count.
        int reloads = MC.levelExtractor.allChanged;
        // The left column is the condensation's.
        AbstractWidget thickness = find("weatherglass.fog.thickness").get(0);
        click(thickness, 1);
        assertFalse(config.insideFrost);
        assertFalse(config.condensationOn());
        assertEquals(100, config.fogOpacity, "Off keeps the thickness");
        assertEquals("weatherglass.fog.thickness: options.off", thickness.getMessage().getString());
        assertEquals(reloads + 1, MC.levelExtractor.allChanged);

        // Whiteness leaves condensation as it was, so the chunks stay.
        AbstractWidget whiteness = find("weatherglass.fog.whiteness").get(0);
        // A click one pixel short of the right edge sets whiteness to its top value of 100, which
        // changes no chunks.
        click(whiteness, whiteness.getWidth() - 1);
        assertEquals(100, config.fogWhite);
        assertEquals(reloads + 1, MC.levelExtractor.allChanged);
    }

    @Test
    void insideOffGreysTheFogControlsAndResetOnlyTouchesThisScreen() {
        // Set outside this page, to show that this page's reset leaves it as it was.
        config.rainAmount = WeatherGlassConfig.HEAVY;
        open(new FogScreen(null));
        press("weatherglass.config.inside");
        assertFalse(config.inside);
        AbstractWidget thickness = find("weatherglass.fog.thickness").get(0);
        assertFalse(thickness.active);
        // An inactive widget does not take the click, so the frost setting stays on.
        assertFalse(click(thickness, 1));
        assertTrue(config.insideFrost);

        assertFalse(press("weatherglass.fog.wipe_first"), "greyed out as well");
        assertTrue(press("weatherglass.config.reset"));
        assertTrue(config.inside);
        assertTrue(find("weatherglass.fog.thickness").get(0).active);
        assertEquals(WeatherGlassConfig.HEAVY, config.rainAmount);
    }
}
