/*
 * Exercises the main settings screen through ScreensDriver: each test opens
 * WeatherGlassConfigScreen, presses widgets by their translation-key messages, and checks the
 * WeatherGlassConfig object and the saved properties file. The hook before and after each test
 * closes any screen, deletes the config folder and resets the settings in memory, so every test
 * starts from defaults with no file on disk. Done must save, Cancel and Escape must restore what
 * the screen opened with, the fog and glass pages must return to their parent, reset must not
 * save, and preview textures must be released.
 */
package com.garritor.weatherglass;

import static com.garritor.weatherglass.TestFiles.cleanConfig;
import static com.garritor.weatherglass.ScreensDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreensConfigTest {
    /**
     * The assertions read this object's fields straight after presses, so they rely on the screens
     * editing the same object that get() returns.
     */
    private final WeatherGlassConfig config = WeatherGlassConfig.get();

    @BeforeEach
    @AfterEach
    void clean() throws IOException {
        // Runs before and after each test, so neither a file nor a changed field carries over into
        // the next test.
        open(null);
        cleanConfig();
        config.resetToDefaults();
    }

    @Test
    void doneSavesTheChangesAndCancelPutsBackWhatTheScreenOpenedWith() throws IOException {
        open(new WeatherGlassConfigScreen(null));
        // From the default NORMAL, one press moves the rain amount to HEAVY.
        assertTrue(press("weatherglass.config.rain:"));
        assertEquals(WeatherGlassConfig.HEAVY, config.rainAmount);
        assertTrue(press("gui.done"));
        assertNull(MC.screen);
        // HEAVY is written as "3"; the config test shows NORMAL written as "2".
        assertEquals("3", saved().getProperty("rain_amount"));

        // Cancel also undoes what was changed on the fog page meanwhile.
        WeatherGlassConfigScreen screen = new WeatherGlassConfigScreen(null);
        open(screen);
        // Reopened with HEAVY loaded, one press wraps the amount round to OFF.
        press("weatherglass.config.rain:");
        // The second pixels widget is the snow one; a click near its left edge takes snowPixels
        // from 16 to 32.
        click(find("weatherglass.config.pixels").get(1), 1);
        assertEquals(WeatherGlassConfig.OFF, config.rainAmount);
        assertEquals(32, config.snowPixels);
        press("weatherglass.config.fog_page");
        // The left end of the first thickness slider turns the inside frost off, as ScreensFogTest
        // also checks.
        click(find("weatherglass.fog.thickness").get(0), 1);
        assertFalse(config.insideFrost);
        press("gui.done");
        // Done on the fog page returns to this same parent object rather than closing it.
        assertSame(screen, MC.screen);
        press("gui.cancel");
        assertNull(MC.screen);
        // Cancel puts back the values the screen opened with, including those changed on the fog
        // page, and the file still holds only the first save.
        assertEquals(WeatherGlassConfig.HEAVY, config.rainAmount);
        assertEquals(16, config.snowPixels);
        assertTrue(config.insideFrost);
        assertEquals("3", saved().getProperty("rain_amount"));
        assertEquals("16", saved().getProperty("snow_pixels"), "Cancel saves nothing");
    }

    @Test
    void escapeBacksOutAsCancelDoes() {
        open(new WeatherGlassConfigScreen(null));
        press("weatherglass.config.rain:");
        // onClose is what Escape calls on a Minecraft screen; it must revert the press and write
        // nothing, which the missing file proves because clean deleted the folder.
        MC.screen.onClose();
        assertNull(MC.screen);
        assertEquals(WeatherGlassConfig.NORMAL, config.rainAmount);
        assertFalse(Files.exists(Path.of("config", "weatherglass.properties")), "nothing saved");
    }

    @Test
    void theFogAndGlassButtonsOpenTheirScreensWhichReturnHere() {
        WeatherGlassConfigScreen screen = new WeatherGlassConfigScreen(null);
        open(screen);
        press("weatherglass.config.fog_page");
        assertInstanceOf(FogScreen.class, MC.screen);
        press("gui.done");
        assertSame(screen, MC.screen);
        press("weatherglass.config.glass");
        assertInstanceOf(GlassBlocksScreen.class, MC.screen);
        press("gui.done");
        assertSame(screen, MC.screen);
    }

    @Test
    void resetBringsBackTheDefaultsWithoutSaving() throws IOException {
        open(new WeatherGlassConfigScreen(null));
        // One press each moves the style to the value saved as "1" and the dust amount from NORMAL
        // to HEAVY, saved as "3".
        press("weatherglass.config.style:");
        press("weatherglass.config.dust:");
        press("gui.done");
        open(new WeatherGlassConfigScreen(null));
        // Reset restores the defaults in memory only, which is why the file below still holds the
        // pressed values.
        press("weatherglass.config.reset");
        assertEquals(WeatherGlassConfig.STYLE_DROPS, config.rainStyle);
        assertEquals(WeatherGlassConfig.NORMAL, config.dustAmount);
        // The rebuilt widgets show the defaults.
        assertEquals(1, find("weatherglass.config.dust: weatherglass.config.amount.2").size());
        assertEquals("1", saved().getProperty("rain_style"));
        assertEquals("3", saved().getProperty("dust_amount"));
    }

    /**
     * Probes preview/<kind>_1 to _99 and keeps the ids the texture manager has registered; a
     * suffix of 100 or more would not be seen.
     */
    private static List<Identifier> previews(String kind) {
        return IntStream.range(1, 100).mapToObj(n -> Identifier.fromNamespaceAndPath("weatherglass", "preview/" + kind + "_" + n))
                .filter(id -> MC.getTextureManager().getTexture(id) != null).toList();
    }

    @Test
    void thePreviewsDrawIntoTheirOwnTexturesWhichCloseWithTheScreen() {
        TextureManager textures = MC.getTextureManager();
        open(new WeatherGlassConfigScreen(null));
        // The previews are checked only after a tick.
        MC.screen.tick();
        List<Identifier> backs = previews("back"), films = previews("film");
        assertEquals(3, backs.size());
        assertEquals(3, films.size());
        // The back is a dark gradient, uploaded as RGBA.
        byte[] back = textures.getTexture(backs.get(0)).getTexture().pixels(0);
        assertArrayEquals(new byte[] {0x3C, 0x3F, 0x46, (byte) 0xFF}, Arrays.copyOf(back, 4));
        // The rain film is two by two quarters of the rain's pixels, and is remade when they change.
        GpuTexture rain = textures.getTexture(films.get(0)).getTexture();
        // The film is twice the rain's pixel count wide: 16 gives 32, and after the first pixels
        // widget raises the rain to 32 the film is 64.
        assertEquals(32, rain.getWidth(0));
        click(find("weatherglass.config.pixels").get(0), 1);
        MC.screen.tick();
        GpuTexture finer = textures.getTexture(films.get(0)).getTexture();
        assertEquals(64, finer.getWidth(0));
        // Replacing the film must close the texture it replaced.
        assertTrue(rain.isClosed());

        // Cancel must unregister every preview and close the film still in use.
        press("gui.cancel");
        assertEquals(List.of(), previews("back"));
        assertEquals(List.of(), previews("film"));
        assertTrue(finer.isClosed());
    }
}
