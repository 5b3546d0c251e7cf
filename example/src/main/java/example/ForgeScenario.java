/*
 * Drives the Forge test host once and turns its answers into report lines. It starts the host,
 * joins a rainy level, and prints the baked models and how many of them are wrapped. It then ticks
 * sixty times, prints three meshes, the rain sprites and a frame, places plain glass, types the
 * commands, opens the config screen and ends with the settings file.
 */
package example;

import com.garritor.weatherglass.GameHost;
import com.garritor.weatherglass.forge.ForgeHost;

import java.util.List;
import java.util.Map;

/** The host's part, run in the weaving class loader: the Forge test host's steps, and what they give back. */
public final class ForgeScenario {
    private ForgeScenario() {}

    /** Models, ticks in the rain and a frame, a tooltip, a placement, the commands, the config screen. */
    public static List<String> run(String commands) throws Exception {
        Report report = new Report();
        report.say("== Forge");
        ForgeHost.start();
        ForgeHost.joinRainyLevel();
        Map<String, String> models = ForgeHost.models();
        // Model keys are the id, '#', then a variant, which is empty for the block and inventory
        // for the item; a key the host lacks prints null.
        for (String id : List.of("minecraft:glass#", "minecraft:glass_pane#", "minecraft:stone#", "minecraft:glass#inventory")) {
            report.say("Baked model " + id + ": " + models.get(id));
        }
        // Counts the models whose value is exactly ForgeGlassModel: 3 such among 10 models prints
        // "3 of 10".
        report.say("Models wrapped in all: " + models.values().stream().filter("ForgeGlassModel"::equals).count() + " of " + models.size());
        ForgeHost.ticks(60);
        // The coordinates pick the block, as the labels read them: glass at 0,64,0, the pane at
        // 0,64,3, stone at 1,64,0.
        report.say("Translucent quads of minecraft:glass after 60 ticks in the rain: " + ForgeHost.mesh(0, 64, 0));
        report.say("Translucent quads of minecraft:glass_pane after 60 ticks in the rain: " + ForgeHost.mesh(0, 64, 3));
        report.say("Translucent quads of minecraft:stone after 60 ticks in the rain: " + ForgeHost.mesh(1, 64, 0));
        report.rainSprites();
        // frame() is read as a boolean here: some time in the fog pass, or none.
        report.say("Time in the fog pass at the end of renderLevel in a frame: " + (GameHost.frame() ? "some" : "none"));
        report.plainGlass(ForgeHost.placePlainGlass());
        report.commands(commands, ForgeHost::command);
        ForgeHost.configScreen();
        report.screen("The mods list's Config button opens");
        report.settings();
        return report.lines;
    }
}
