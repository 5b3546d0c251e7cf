/*
 * Drives the Fabric test host through one run and turns what each host call returns into report
 * lines. start prints the header and starts the host with or without ModMenu. run then goes
 * through the models, sixty ticks of rain, the rain sprites, a frame, placing plain glass, the
 * typed commands, ModMenu's config button and the options screen, and ends with the settings file.
 * withoutModMenu only checks the options screen. When wind is set, wind runs first in both.
 */
package example;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.WindHost;
import com.garritor.weatherglass.fabric.FabricHost;

import java.util.List;

/** The host's part, run in the weaving class loader: the Fabric test host's steps, and what they give back. */
public final class FabricScenario {
    private FabricScenario() {}

    /** With ModMenu: models, ticks in the rain, a tooltip, a placement, the commands, ModMenu, the options screen. */
    public static List<String> run(String commands, boolean wind) throws Exception {
        Report report = start(true);
        if (wind) wind(report, true);
        List<List<String>> meshes = FabricHost.rainOnGlass();
        // meshes.get(i) is printed as the mesh of blocks.get(i), so this list must keep the order
        // in which rainOnGlass returns its lists.
        List<String> blocks = List.of("minecraft:glass", "minecraft:stone", "minecraft:glass_pane");
        // Entry 0 of each block's list is its baked model; entries from 1 on are its quads after
        // the rain.
        for (int i = 0; i < blocks.size(); i++) report.say("Baked model of " + blocks.get(i) + ": " + meshes.get(i).getFirst());
        for (int i = 0; i < blocks.size(); i++) {
            report.say("Quads of " + blocks.get(i) + " after 60 ticks in the rain: " + meshes.get(i).subList(1, meshes.get(i).size()));
        }
        report.rainSprites();
        report.say("A frame then: the fog pass ran at the end of LevelRenderer.render: " + GameHost.frame());
        report.plainGlass(FabricHost.placePlainGlass());
        // FabricHost::command serves as the Function that Report.commands calls once per typed
        // line.
        report.commands(commands, FabricHost::command);
        FabricHost.modMenu();
        // Prints whatever screen is open once modMenu has returned.
        report.screen("ModMenu's config button opens");
        optionsScreen(report);
        // Read after the commands, so it shows the settings file as they left it.
        report.settings();
        return report.lines;
    }

    /** Without ModMenu: the options screen, and its button pressed. */
    public static List<String> withoutModMenu(String commands, boolean wind) throws Exception {
        Report report = start(false);
        // Here first is false, so the streak whitelist is not checked a second time.
        if (wind) wind(report, false);
        optionsScreen(report);
        return report.lines;
    }

    private static Report start(boolean modMenu) throws Exception {
        Report report = new Report();
        report.say("== Fabric" + (modMenu ? ", with ModMenu" : ", without ModMenu"));
        FabricHost.start(modMenu);
        return report;
    }

    /**
     * With Particle Rain and WindLink installed: the rain on glass in WindLink's wind, then in
     * Particle Rain's alone, the chat lines that name a wind mod and, the first time, Particle Rain's
     * streak whitelist while it rains and once the rain is turned off.
     */
    private static void wind(Report report, boolean first) throws Exception {
        report.say("Particle Rain and WindLink installed, wind=true in the settings");
        // The next line labels {0.2, 0} as WindLink's wind 0.2 east and {0, -0.05F} as Particle
        // Rain's 0.05 north; change the label along with the values.
        WindHost.blow(new double[] {0.2, 0}, new float[] {0, -0.05F});
        report.rainInWind("WindLink's wind 0.2 east (Particle Rain's 0.05 north)", FabricHost.rainInWind(100));
        // null leaves WindLink's wind unknown, while Particle Rain's wind stays as it was.
        WindHost.blow(null, new float[] {0, -0.05F});
        List<List<String>> rain = FabricHost.rainInWind(100);
        report.rainInWind("WindLink's wind unknown, Particle Rain's 0.05 north", rain);
        // Only the second measurement's chat (list 1) is searched for lines holding a
        // weatherglass.wind. key; list 0 holds the rain by side.
        List<String> named = rain.get(1).stream().filter(line -> line.contains("weatherglass.wind.")).toList();
        report.say("Chat lines naming a wind mod:" + (named.isEmpty() ? " none" : ""));
        named.forEach(line -> report.say("    " + line));
        // Prints the announced_wind line of the settings file, or "announced_wind not set".
        report.say("Settings: " + Report.setting("announced_wind"));
        if (!first) return;
        // streaks gives three lists in order: as configured, while the rain is on, and after it is
        // turned off.
        List<List<String>> streaks = FabricHost.streaks(List.of("#c:glass_blocks", "#minecraft:impermeable",
                "#minecraft:logs", "minecraft:glass", "minecraft:glass_pane", "minecraft:stone"));
        report.say("Particle Rain's streak whitelist as configured: " + streaks.get(0));
        report.say("  while Weather Glass's rain is on: " + streaks.get(1));
        report.say("  once its rain is turned off: " + streaks.get(2));
    }

    private static void optionsScreen(Report report) {
        FabricHost.openOptionsScreen();
        report.screen("The options screen");
        // When the press still gives OptionsScreen, nothing new opened and no second screen is
        // printed; any other name prints the screen then open.
        if (!FabricHost.pressOptionsButton().equals("OptionsScreen")) report.screen("Its Weather Glass button opens");
    }
}
