/*
 * Sets the wind that the mod reads from WindLink's PlunderWindData and Particle Rain's WIND
 * statics, installs a streak whitelist in ParticleLoader, and reads back what the mod made of
 * them. rainBySide reuses GameHost.rainTexels to sum painted texels per side, so the block atlas
 * must already hold the rain sprites.
 */
package com.garritor.weatherglass;

import com.garritor.weatherglass.client.WindSource;
import com.plunderpixels.wind.api.PlunderWindData;
import com.plunderpixels.windsource.WindSample;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import pigcart.particlerain.ParticleLoader;
import pigcart.particlerain.ParticleRain;
import pigcart.particlerain.config.ParticleData;
import pigcart.particlerain.config.Whitelist;

/**
 * Particle Rain and WindLink, in the runs that install them: the winds they blow, Particle Rain's
 * streak whitelist, and what the rain on glass shows of the wind. Gives plain JDK values.
 */
public final class WindHost {
    private WindHost() {}

    /** Sets wind=true in the settings file, as a player does before starting the game. */
    public static void windOnInSettings() throws IOException {
        Path file = Path.of("config", "weatherglass.properties");
        // Keeps every other line and drops any existing wind= line, so exactly one wind=true
        // remains, appended last.
        List<String> lines = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        lines.removeIf(line -> line.startsWith("wind="));
        lines.add("wind=true");
        Files.createDirectories(file.getParent());
        Files.write(file, lines);
    }

    /** WindLink's wind (x, z), none known when null, and Particle Rain's (x, z), in blocks a tick. */
    public static void blow(double[] windLink, float[] particleRain) {
        // A null array gives a sample marked not known, with both components 0.
        PlunderWindData.wind = windLink == null ? new WindSample(false, 0, 0) : new WindSample(true, windLink[0], windLink[1]);
        // Particle Rain's wind gets 0 for y; the array needs at least two elements.
        ParticleRain.WIND.set(particleRain[0], 0, particleRain[1]);
    }

    /** Particle Rain's streaks drawn only on the blocks of these entries ("#tag" or block id). */
    public static void streaks(List<String> entries) {
        // Replaces any streak entry; the first two ParticleData arguments are left null.
        ParticleLoader.particles.put("streak", new ParticleData(null, null, new Whitelist(true, entries)));
    }

    /** The tags ("#" and name) and block ids that Particle Rain's streak whitelist holds now. */
    public static List<String> streakWhitelist() {
        Whitelist list = ParticleLoader.particles.get("streak").blockList;
        // Tags come first, then ids: entries ["minecraft:glass", "#minecraft:ice"] come back as
        // ["#minecraft:ice", "minecraft:glass"].
        List<String> out = new ArrayList<>(list.tags.stream().map(tag -> "#" + tag.location()).toList());
        list.ids.forEach(id -> out.add(id.toString()));
        return out;
    }

    /**
     * The rain on glass in the wind: the texels painted in the 16 px rain sprites of each side's
     * panel (south, west, north, east), then the way rain runs across glass tops.
     */
    public static List<String> rainBySide() {
        List<String> out = new ArrayList<>();
        for (int panel = 0; panel < 4; panel++) {
            // Panel p sums the sprites with indices 16p to 16p + 15, so panel 1 covers 16 to 31.
            out.add(String.valueOf(IntStream.range(panel * 16, panel * 16 + 16).map(GameHost::rainTexels).sum()));
        }
        out.add(String.valueOf(WindSource.topWay()));
        return out;
    }
}
