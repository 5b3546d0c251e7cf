package example;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.fabric.FabricHost;

import java.util.List;

/** The host's part, run in the weaving class loader: the Fabric test host's steps, and what they give back. */
public final class FabricScenario {
    private FabricScenario() {}

    /** With ModMenu: models, ticks in the rain, a tooltip, a placement, the commands, ModMenu, the options screen. */
    public static List<String> run(String commands) throws Exception {
        Report report = start(true);
        List<List<String>> meshes = FabricHost.rainOnGlass();
        List<String> blocks = List.of("minecraft:glass", "minecraft:stone", "minecraft:glass_pane");
        for (int i = 0; i < blocks.size(); i++) report.say("Baked model of " + blocks.get(i) + ": " + meshes.get(i).getFirst());
        for (int i = 0; i < blocks.size(); i++) {
            report.say("Quads of " + blocks.get(i) + " after 60 ticks in the rain: " + meshes.get(i).subList(1, meshes.get(i).size()));
        }
        report.rainSprites();
        report.say("A frame then: the fog pass ran at the end of LevelRenderer.render: " + GameHost.frame());
        report.plainGlass(FabricHost.placePlainGlass());
        report.commands(commands, FabricHost::command);
        FabricHost.modMenu();
        report.screen("ModMenu's config button opens");
        optionsScreen(report);
        report.settings();
        return report.lines;
    }

    /** Without ModMenu: the options screen, and its button pressed. */
    public static List<String> withoutModMenu(String commands) throws Exception {
        Report report = start(false);
        optionsScreen(report);
        return report.lines;
    }

    private static Report start(boolean modMenu) throws Exception {
        Report report = new Report();
        report.say("== Fabric" + (modMenu ? ", with ModMenu" : ", without ModMenu"));
        FabricHost.start(modMenu);
        return report;
    }

    private static void optionsScreen(Report report) {
        FabricHost.openOptionsScreen();
        report.screen("The options screen");
        if (!FabricHost.pressOptionsButton().equals("OptionsScreen")) report.screen("Its Weather Glass button opens");
    }
}
