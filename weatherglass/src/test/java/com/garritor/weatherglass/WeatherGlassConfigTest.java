/*
 * Tests how WeatherGlassConfig loads and saves config/weatherglass.properties. Each test starts
 * and ends with no file, and with the class's private static instance field set to null by
 * reflection, so the next get() loads from disk again. The cases cover defaults written when the
 * file is missing, a save-and-reload round trip, bad values falling back or being clamped, older
 * key names, a file that cannot be decoded being left untouched, and reset keeping the glass
 * lists.
 */
package com.garritor.weatherglass;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WeatherGlassConfigTest {
    private static final Path FILE = Path.of("config", "weatherglass.properties");

    @BeforeEach
    @AfterEach
    void fresh() throws Exception {
        Files.deleteIfExists(FILE);
        forget();
    }

    /** Drops the loaded settings, so the next get() reads the file again. */
    private static void forget() throws Exception {
        // Depends on the field's exact name; renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        Field instance = WeatherGlassConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static WeatherGlassConfig loadFrom(String text) throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, text);
        // Called only after fresh has cleared the instance, so get() reads the text just written.
        return WeatherGlassConfig.get();
    }

    private static Properties saved() throws IOException {
        Properties props = new Properties();
        // newBufferedReader decodes UTF-8 and throws on malformed input.
        try (var reader = Files.newBufferedReader(FILE)) {
            props.load(reader);
        }
        return props;
    }

    @Test
    void missingFileGivesDefaultsAndIsWritten() throws Exception {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        assertEquals(WeatherGlassConfig.NORMAL, c.rainAmount);
        assertTrue(c.inside && c.condensationOn());
        // With no file, get() writes the defaults, NORMAL as "2".
        assertEquals("2", saved().getProperty("rain_amount"));
        assertEquals("true", saved().getProperty("inside"));
    }

    @Test
    void savedValuesReadBack() throws Exception {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        c.rainAmount = WeatherGlassConfig.HEAVY;
        c.inside = false;
        c.snowPixels = 64;
        c.glassOn = List.of("mod:pane", "mod:window");
        c.save();
        forget();
        WeatherGlassConfig read = WeatherGlassConfig.get();
        assertEquals(WeatherGlassConfig.HEAVY, read.rainAmount);
        assertFalse(read.inside);
        assertFalse(read.condensationOn());
        assertEquals(64, read.snowPixels);
        assertEquals(List.of("mod:pane", "mod:window"), read.glassOn);
    }

    @Test
    void badValuesFallBackAndAreClamped() throws Exception {
        // Worked through: "abc" is not a number and gives NORMAL, 9 is above range and gives
        // HEAVY, 40 pixels becomes 32, opacity 5 rises to OPACITY_MIN, and "a, ,b" drops the blank
        // entry and trims the rest.
        WeatherGlassConfig c = loadFrom("rain_amount=abc\ndust_amount=9\nrain_pixels=40\nfog_opacity=5\nglass_on=a, ,b\n");
        assertEquals(WeatherGlassConfig.NORMAL, c.rainAmount);
        assertEquals(WeatherGlassConfig.HEAVY, c.dustAmount);
        assertEquals(32, c.rainPixels);
        assertEquals(WeatherGlassConfig.OPACITY_MIN, c.fogOpacity);
        assertEquals(List.of("a", "b"), c.glassOn);
    }

    @Test
    void olderKeysStillRead() throws Exception {
        // The old keys amount, style, snow and rim_style must map onto the current fields;
        // rim_style 4 gives RIM_OFF, which is written back as rim=2.
        WeatherGlassConfig c = loadFrom("amount=1\nstyle=1\nsnow=false\nrim_style=4\n");
        assertEquals(WeatherGlassConfig.LIGHT, c.rainAmount);
        assertEquals(WeatherGlassConfig.STYLE_STREAKS, c.rainStyle);
        assertEquals(WeatherGlassConfig.OFF, c.snowAmount);
        assertEquals(WeatherGlassConfig.RIM_OFF, c.rimStyle);
        // Written back with every key, under the current names.
        assertEquals("1", saved().getProperty("rain_amount"));
        assertEquals("2", saved().getProperty("rim"));
    }

    @Test
    void aFileThatCannotBeReadIsLeftAsItIs() throws Exception {
        // The é is the single byte 0xE9 in ISO-8859-1, which is not valid UTF-8 on its own;
        // loading falls back to NORMAL and must not overwrite the file.
        byte[] latin1 = "rain_amount=3\n# caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.createDirectories(FILE.getParent());
        Files.write(FILE, latin1);
        assertEquals(WeatherGlassConfig.NORMAL, WeatherGlassConfig.get().rainAmount);
        assertArrayEquals(latin1, Files.readAllBytes(FILE));
    }

    @Test
    void resetRestoresSettingsButKeepsGlassLists() throws Exception {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        c.inside = false;
        c.fogWhite = 80;
        c.glassOff = List.of("mod:pane");
        // Reset brings inside and fogWhite back to true and 0 but keeps glassOff.
        c.resetToDefaults();
        assertTrue(c.inside);
        assertEquals(0, c.fogWhite);
        assertEquals(List.of("mod:pane"), c.glassOff);
    }
}
