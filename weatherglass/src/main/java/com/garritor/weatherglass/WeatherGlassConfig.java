package com.garritor.weatherglass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The mod's settings, kept in {@code config/weatherglass.properties}. The file is simple: a
 * {@code key = value} per line, read and written with the properties reader that ships with Java.
 *
 * <p>A missing file or a missing key falls back to a default.
 */
public final class WeatherGlassConfig {
    // How much of the weather lands on the glass, from nothing at all to heavy.
    public static final int OFF = 0;
    /**
     * clampAll and factor treat OFF..HEAVY as the range, so these values must stay in order of
     * strength.
     */
    public static final int LIGHT = 1;
    public static final int NORMAL = 2;
    public static final int HEAVY = 3;

    public static final int STYLE_DROPS = 0;
    public static final int STYLE_STREAKS = 1;

    private static final Path FILE = Path.of("config", "weatherglass.properties");

    /**
     * Volatile so a config published by get() is seen fully built by every thread.
     */
    private static volatile WeatherGlassConfig instance;

    /**
     * Each setting is volatile on its own, so a change is seen by other threads, but several
     * settings changed together are not seen as one step.
     */
    public volatile int rainAmount = NORMAL;
    public volatile int rainStyle = STYLE_DROPS;
    /** Rain pixels per block: 16, 32 or 64. */
    public volatile int rainPixels = 16;

    public volatile int snowAmount = NORMAL;
    public volatile int snowPixels = 16;

    /** Films on the inside face of windows: inside frost, condensation and its wiping. */
    public volatile boolean inside = true;

    /** Frost also forms on the inside of windows. */
    public volatile boolean insideFrost = true;

    public volatile int fogBlur = 1;

    /** Breathing on cold glass makes it a little foggy. */
    public volatile boolean breath = true;

    /** The arm moves while wiping fogged glass, in first person. */
    public volatile boolean wipeFirstPerson = true;

    /** The arm moves while wiping fogged glass, in third person. */
    public volatile boolean wipeThirdPerson = true;

    /** Opacity of breath, in percent. */
    public volatile int breathOpacity = 150;
    /** Opacity of fog, in percent. */
    public volatile int fogOpacity = 100;

    /** Dust storms in hot biomes, from OFF to HEAVY. */
    public volatile int dustAmount = NORMAL;
    /** Dust pixels per block: 16, 32 or 64. */
    public volatile int dustPixels = 16;

    /** Follow the wind of Particle Rain or WindLink. */
    public volatile boolean wind = false;

    /** The mods already named in the chat. */
    public volatile List<String> announcedWind = List.of();

    /** Blocks of other mods set to be glass. */
    public volatile List<String> glassOn = List.of();

    /** Blocks of other mods set not to be glass. */
    public volatile List<String> glassOff = List.of();

    /** Other mods' glass found in a world, made ready at the start. */
    public volatile List<String> glassSeen = List.of();

    /** Other mods' glass at all. */
    public volatile boolean glassMods = true;

    /** Mods whose glass is found by itself. */
    public volatile List<String> glassModsAuto = List.of();

    /** Mods where only the blocks set to glass are glass. */
    public volatile List<String> glassModsChosen = List.of();

    /** Mods whose glass is left alone. */
    public volatile List<String> glassModsOff = List.of();

    /** How white breath and fog are, in percent. */
    public volatile int breathWhite = 100;
    public volatile int fogWhite = 0;

    /** How the rim around a clean place looks. */
    public volatile int rimStyle = RIM_FROSTED;
    /**
     * The stored rim value runs 0..2; clampAll keeps it there and save writes it under "rim".
     */
    public static final int RIM_CRYSTALS = 0;
    public static final int RIM_FROSTED = 1;
    public static final int RIM_OFF = 2;

    /** The range of the opacity settings, in percent. */
    public static final int OPACITY_MIN = 50;
    public static final int OPACITY_MAX = 250;

    /** Restore the defaults of the settings; the glass lists are kept. */
    public void resetToDefaults() {
        // A fresh instance supplies the defaults from the field initialisers, so they live in one
        // place. announcedWind and glassMods are kept as well.
        WeatherGlassConfig d = new WeatherGlassConfig();
        rainAmount = d.rainAmount;
        rainStyle = d.rainStyle;
        rainPixels = d.rainPixels;
        snowAmount = d.snowAmount;
        snowPixels = d.snowPixels;
        inside = d.inside;
        insideFrost = d.insideFrost;
        breath = d.breath;
        wipeFirstPerson = d.wipeFirstPerson;
        wipeThirdPerson = d.wipeThirdPerson;
        fogBlur = d.fogBlur;
        dustAmount = d.dustAmount;
        dustPixels = d.dustPixels;
        wind = d.wind;
        breathOpacity = d.breathOpacity;
        fogOpacity = d.fogOpacity;
        breathWhite = d.breathWhite;
        fogWhite = d.fogWhite;
        rimStyle = d.rimStyle;
    }

    /**
     * Instances come only from load and defaults.
     */
    private WeatherGlassConfig() {}

    /** A config with the default settings, not read from nor written to the file. */
    static WeatherGlassConfig defaults() {
        return new WeatherGlassConfig();
    }

    public static WeatherGlassConfig get() {
        WeatherGlassConfig config = instance;
        if (config == null) {
            // Double-checked locking: the volatile read outside the lock skips locking once
            // loaded, and the second read inside stops two threads from both loading the file.
            synchronized (WeatherGlassConfig.class) {
                config = instance;
                if (config == null) {
                    config = load();
                    instance = config;
                }
            }
        }

        return config;
    }

    public boolean rainOn() {
        return rainAmount != OFF;
    }

    public boolean snowOn() {
        return snowAmount != OFF;
    }

    public boolean dustOn() {
        return dustAmount != OFF;
    }

    /** Condensation forms on the inside of windows: the inside films and the frost there are on. */
    public boolean condensationOn() {
        return inside && insideFrost;
    }

    /**
     * True when any one of rain, snow or dust is on.
     */
    public boolean enabled() {
        return rainOn() || snowOn() || dustOn();
    }

    public float rainFactor() {
        return factor(rainAmount);
    }

    public float snowFactor() {
        return factor(snowAmount);
    }

    public float dustFactor() {
        // Same as factor except HEAVY, which is 1.4 for dust instead of 1.7.
        return switch (dustAmount) {
            case OFF -> 0f;
            case LIGHT -> 0.5f;
            case HEAVY -> 1.4f;
            default -> 1.0f;
        };
    }

    private static float factor(int amount) {
        return switch (amount) {
            case OFF -> 0f;
            case LIGHT -> 0.5f;
            case HEAVY -> 1.7f;
            // Values outside 0..3 are read as NORMAL; after clampAll they cannot come from the
            // file.
            default -> 1.0f;
        };
    }

    private static WeatherGlassConfig load() {
        WeatherGlassConfig config = new WeatherGlassConfig();

        // Without a file, the defaults are written out at once.
        if (Files.exists(FILE)) {
            Properties props = new Properties();

            try (var reader = Files.newBufferedReader(FILE)) {
                props.load(reader);
            } catch (IOException e) {
                WeatherGlass.LOG.warn("Could not read {}, using defaults", FILE, e);
                // Not written back, so the settings in the file are kept for the next start.
                return config;
            }

            // The older keys "amount" and "style" are read when the new ones are missing.
            config.rainAmount = parseInt(props, "rain_amount", parseInt(props, "amount", config.rainAmount));
            config.rainStyle = parseInt(props, "rain_style", parseInt(props, "style", config.rainStyle));
            config.rainPixels = parseInt(props, "rain_pixels", config.rainPixels);
            // The older on/off key: honoured only when no amount sits beside it.
            boolean oldSnow = Boolean.parseBoolean(props.getProperty("snow", "true").trim());
            config.snowAmount = parseInt(props, "snow_amount", oldSnow ? config.snowAmount : OFF);
            config.snowPixels = parseInt(props, "snow_pixels", config.snowPixels);

            config.inside = Boolean.parseBoolean(props.getProperty("inside", "true").trim());
            config.insideFrost = Boolean.parseBoolean(props.getProperty("inside_frost", "true").trim());
            config.breath = Boolean.parseBoolean(props.getProperty("breath", "true").trim());
            config.wipeFirstPerson = Boolean.parseBoolean(props.getProperty("wipe_first_person", "true").trim());
            config.wipeThirdPerson = Boolean.parseBoolean(props.getProperty("wipe_third_person", "true").trim());
            config.fogBlur = parseInt(props, "fog_blur", config.fogBlur);

            config.dustAmount = parseInt(props, "dust_amount", config.dustAmount);
            config.dustPixels = parseInt(props, "dust_pixels", config.dustPixels);

            config.wind = Boolean.parseBoolean(props.getProperty("wind", "false").trim());
            // Lists of namespaces and ids, separated by commas.
            config.announcedWind = list(props, "announced_wind");
            config.glassOn = list(props, "glass_on");
            config.glassOff = list(props, "glass_off");
            config.glassSeen = list(props, "glass_seen");
            config.glassMods = Boolean.parseBoolean(props.getProperty("glass_mods", "true").trim());
            config.glassModsAuto = list(props, "glass_mods_auto");
            config.glassModsChosen = list(props, "glass_mods_chosen");
            config.glassModsOff = list(props, "glass_mods_off");
            config.breathOpacity = parseInt(props, "breath_opacity", config.breathOpacity);
            config.fogOpacity = parseInt(props, "fog_opacity", config.fogOpacity);
            config.breathWhite = parseInt(props, "breath_white", config.breathWhite);
            config.fogWhite = parseInt(props, "fog_white", config.fogWhite);
            // "rim" is the current key; the older "rim_style" maps 0 to crystals, 4 to none and
            // anything else to the frosted band.
            if (props.containsKey("rim")) {
                config.rimStyle = parseInt(props, "rim", config.rimStyle);
            } else if (props.containsKey("rim_style")) {
                // An unparsable rim_style reads as 3, which maps to the frosted band.
                int old = parseInt(props, "rim_style", 3);
                config.rimStyle = old == 0 ? RIM_CRYSTALS : old == 4 ? RIM_OFF : RIM_FROSTED;
            }

            // Runs after every key is read, so out-of-range values from the file are brought into
            // range before use.
            config.clampAll();

            // A file without rain_amount or dust_amount is written back with every key.
            if (!props.containsKey("rain_amount") || !props.containsKey("dust_amount")) config.save();
        } else {
            config.save();
        }

        return config;
    }

    private static List<String> list(Properties props, String key) {
        // An empty or missing value yields an empty list: "" splits to one empty string that the
        // filter drops. "a, ,b" gives [a, b]. The result is unmodifiable.
        return Arrays.stream(props.getProperty(key, "").split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private static int parseInt(Properties props, String key, int fallback) {
        try {
            // The fallback goes in as the default text, so a missing key and a bad one both end at
            // it; "abc" or a number beyond int range also returns the fallback.
            return Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Clamps every value into its range. */
    public void clampAll() {
        // For example -1 becomes OFF and 7 becomes HEAVY.
        rainAmount = Math.max(OFF, Math.min(HEAVY, rainAmount));
        rainStyle = Math.max(STYLE_DROPS, Math.min(STYLE_STREAKS, rainStyle));
        rainPixels = pixels(rainPixels);
        snowAmount = Math.max(OFF, Math.min(HEAVY, snowAmount));
        snowPixels = pixels(snowPixels);
        dustAmount = Math.max(OFF, Math.min(HEAVY, dustAmount));
        dustPixels = pixels(dustPixels);
        fogBlur = Math.max(0, Math.min(3, fogBlur));

        breathOpacity = Math.max(OPACITY_MIN, Math.min(OPACITY_MAX, breathOpacity));
        fogOpacity = Math.max(OPACITY_MIN, Math.min(OPACITY_MAX, fogOpacity));
        breathWhite = Math.max(0, Math.min(100, breathWhite));
        fogWhite = Math.max(0, Math.min(100, fogWhite));
        rimStyle = Math.max(RIM_CRYSTALS, Math.min(RIM_OFF, rimStyle));
    }

    /** Rounds down to 16, 32 or 64; anything below 32 becomes 16. */
    private static int pixels(int value) {
        // For example 40 gives 32, 100 gives 64, and 0 or a negative value gives 16.
        return value >= 64 ? 64 : value >= 32 ? 32 : 16;
    }

    /** Writes the file, with a comment on what every key does. */
    public void save() {
        Properties props = new Properties();
        props.setProperty("rain_amount", Integer.toString(rainAmount));
        props.setProperty("rain_style", Integer.toString(rainStyle));
        props.setProperty("rain_pixels", Integer.toString(rainPixels));
        props.setProperty("snow_amount", Integer.toString(snowAmount));
        props.setProperty("snow_pixels", Integer.toString(snowPixels));
        props.setProperty("inside", Boolean.toString(inside));
        props.setProperty("inside_frost", Boolean.toString(insideFrost));
        props.setProperty("breath", Boolean.toString(breath));
        props.setProperty("wipe_first_person", Boolean.toString(wipeFirstPerson));
        props.setProperty("wipe_third_person", Boolean.toString(wipeThirdPerson));
        props.setProperty("fog_blur", Integer.toString(fogBlur));
        props.setProperty("dust_amount", Integer.toString(dustAmount));
        props.setProperty("dust_pixels", Integer.toString(dustPixels));
        props.setProperty("wind", Boolean.toString(wind));
        props.setProperty("announced_wind", String.join(",", announcedWind));
        props.setProperty("glass_on", String.join(",", glassOn));
        props.setProperty("glass_off", String.join(",", glassOff));
        props.setProperty("glass_seen", String.join(",", glassSeen));
        props.setProperty("glass_mods", Boolean.toString(glassMods));
        props.setProperty("glass_mods_auto", String.join(",", glassModsAuto));
        props.setProperty("glass_mods_chosen", String.join(",", glassModsChosen));
        props.setProperty("glass_mods_off", String.join(",", glassModsOff));
        props.setProperty("breath_opacity", Integer.toString(breathOpacity));
        props.setProperty("fog_opacity", Integer.toString(fogOpacity));
        props.setProperty("breath_white", Integer.toString(breathWhite));
        props.setProperty("fog_white", Integer.toString(fogWhite));
        props.setProperty("rim", Integer.toString(rimStyle));

        try {
            // Makes the config folder on a first run; does nothing when it already exists.
            Files.createDirectories(FILE.getParent());

            try (var writer = Files.newBufferedWriter(FILE)) {
                // Properties.store writes this text as a header comment and the keys in no fixed
                // order, not the order set above.
                props.store(
                        writer,
                        "Weather Glass. "
                                + "rain_amount / snow_amount: 0 off, 1 light, 2 normal, 3 heavy; "
                                + "rain_style: 0 drops, 1 streaks; "
                                + "rain_pixels / snow_pixels: 16, 32 or 64 per block; "
                                + "inside: films on the inside of windows (frost, condensation); "
                                + "inside_frost: frost on the inside of windows too; "
                                + "breath: breathing on cold glass fogs it a little; "
                                + "dust_amount: 0 off .. 3 heavy, dust storms in hot biomes; "
                                + "dust_pixels: 16, 32 or 64; "
                                + "wind: follow the wind of Particle Rain or WindLink; "
                                + "announced_wind: the mods already named in the chat; "
                                + "glass_on / glass_off: blocks of other mods set to be glass or not (ids, comma separated); "
                                + "glass_seen: glass of other mods found in a world, made ready at the start; "
                                + "glass_mods: other mods' glass at all; "
                                + "glass_mods_auto / _chosen / _off: mods whose glass is found by itself, only the blocks set to glass, or none; "
                                + "breath_opacity / fog_opacity: 50..250 percent; "
                                + "breath_white / fog_white: 0..100 percent; "
                                + "rim: 0 crystals, 1 frosted band, 2 none; "
                                + "wipe_first_person / wipe_third_person: the arm moves while wiping fogged glass");
            }
        } catch (IOException e) {
            // Only logged: the settings in memory stay as they are.
            WeatherGlass.LOG.warn("Could not write {}", FILE, e);
        }
    }
}
