/*
 * Drives the NeoForge test host once. It starts the host, bakes and prints the glass and stone
 * models, meshes the glass, ticks sixty times and prints both meshes. It then places plain glass
 * and draws a frame in one host call, types the commands and ends on the config screen, without
 * printing the settings file.
 */
package example;

import com.garritor.weatherglass.neoforge.NeoForgeHost;

import java.util.List;

/** The host's part, run in the weaving class loader: the NeoForge test host's steps, and what they give back. */
public final class NeoForgeScenario {
    private NeoForgeScenario() {}

    /** Models, ticks in the rain, a tooltip, a placement and a frame, the commands, the config screen. */
    public static List<String> run(String commands) throws Exception {
        Report report = new Report();
        report.say("== NeoForge");
        NeoForgeHost.start();
        // bake's list holds glass's model at 0 and stone's at 1.
        List<String> models = NeoForgeHost.bake();
        report.say("Baked model of minecraft:glass: " + models.get(0));
        report.say("Baked model of minecraft:stone: " + models.get(1));
        NeoForgeHost.meshGlass();
        NeoForgeHost.ticks(60);
        // mesh(0, 64, 0) and mesh(1, 64, 0) are taken as glass and stone, as the labels read them.
        report.say("Quads of minecraft:glass after 60 ticks in the rain: " + NeoForgeHost.mesh(0, 64, 0));
        report.say("Quads of minecraft:stone after 60 ticks in the rain: " + NeoForgeHost.mesh(1, 64, 0));
        // One call gives the tooltip (0) and the marked flag (1) that Report.plainGlass prints,
        // and the fog-pass answer at 3.
        List<String> placed = NeoForgeHost.placePlainGlassAndDrawAFrame();
        report.plainGlass(placed);
        report.say("A frame then: the fog pass ran at the end of renderLevel: " + placed.get(3));
        report.commands(commands, NeoForgeHost::command);
        NeoForgeHost.configScreen();
        report.screen("The mods list's config button opens");
        return report.lines;
    }
}
