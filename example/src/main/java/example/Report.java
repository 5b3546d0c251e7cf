/*
 * Gathers the lines an example prints, in the order they are said. Scenarios call say directly or
 * use the helpers, which format what a host call returned: the open screen, each typed command's
 * error or chat and screen, the rain sprites, the plain-glass result and the rain by side. setting
 * and settings read config/weatherglass.properties under the working directory.
 */
package example;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.client.FilmSprites;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The lines an example prints, made in the weaving class loader from what the loader's test host gives back. */
final class Report {
    /**
     * The scenarios return this list itself, so everything said keeps its order.
     */
    final List<String> lines = new ArrayList<>();

    void say(String line) { lines.add(line); }

    /** The open screen: its class, then its widgets. */
    void screen(String what) {
        // The first element is the screen's class and must be there: getFirst throws
        // NoSuchElementException on an empty list.
        List<String> screen = GameHost.screen();
        say(what + ": " + screen.getFirst());
        screen.stream().skip(1).forEach(widget -> say("    " + widget));
    }

    /** The command lines (separated by ';'), each typed through the host: the error, or the chat's new lines and the screen it opened. */
    void commands(String commands, Function<String, List<String>> host) {
        // "a; ;b" splits into "a", " " and "b": the blank piece is skipped and the others are
        // stripped before being typed. An empty string gives one blank piece, so nothing is typed.
        for (String line : commands.split(";")) {
            if (line.isBlank()) continue;
            say("> " + line.strip());
            List<String> result = host.apply(line.strip());
            // The result is either "error" then the message, or the name of a screen opened
            // ("null" when none) followed by the chat's new lines: ["null", "Rain on"] prints one
            // chat line and no screen.
            if (result.getFirst().equals("error")) {
                say("  error: " + result.get(1));
                continue;
            }
            result.stream().skip(1).forEach(message -> say("  chat: " + message));
            // The screen is read again from GameHost, not from the result.
            if (!result.getFirst().equals("null")) screen("  screen");
        }
    }

    void rainSprites() {
        List<String> painted = GameHost.rainSprites();
        // Prints the size of painted against FilmSprites.RAIN_COUNT, then its first and last
        // entries; an empty list throws NoSuchElementException here.
        say("Rain sprites uploaded into the block atlas: " + painted.size() + " of " + FilmSprites.RAIN_COUNT
                + ", " + painted.getFirst() + " .. " + painted.getLast());
    }

    /** What the host's placing of plain glass gave back: the tooltip, and whether the place was marked. */
    void plainGlass(List<String> placed) {
        say("Tooltip: " + placed.get(0));
        say("Placing it at 2,64,2: kept free of weather: " + placed.get(1));
    }

    /** What the host's rain in the wind gave back: the rain by side, and the way across the top. */
    void rainInWind(String wind, List<List<String>> rain) {
        List<String> sides = rain.get(0);
        // Entries 0 to 3 are the rain texels on the south, west, north and east sides and entry 4
        // is the direction across the top, so the host must return them in that order.
        say(wind + ", after 100 ticks: rain texels on the glass's south " + sides.get(0) + ", west " + sides.get(1)
                + ", north " + sides.get(2) + ", east " + sides.get(3) + "; across its top toward " + sides.get(4));
    }

    /** A line of the settings file. */
    static String setting(String key) throws Exception {
        // Only lines starting with the key and '=' match, so announced_wind does not match
        // announced_winds=...; a missing file throws NoSuchFileException rather than giving the
        // fallback.
        return Files.readAllLines(Path.of("config", "weatherglass.properties")).stream()
                .filter(line -> line.startsWith(key + "=")).findFirst().orElse(key + " not set");
    }

    void settings() throws Exception {
        say("Settings file config/weatherglass.properties:");
        for (String line : Files.readAllLines(Path.of("config", "weatherglass.properties"))) say("    " + line);
    }
}
