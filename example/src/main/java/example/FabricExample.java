/*
 * Plays Weather Glass's Fabric scenario twice, each run in a JVM of its own. main reads two
 * things: from its arguments, whether this is the ModMenu run, and from the class path, whether
 * the wind mods are there. When both hold it turns wind on in the settings. It then starts the
 * Launcher with the Fabric mixin config, calls FabricScenario's run or withoutModMenu by name
 * inside it and prints the lines it returns. The ModMenu run then starts the other run as a child
 * java process.
 */
package example;

import com.garritor.weatherglass.WindHost;

import java.nio.file.Path;
import java.util.List;

import standin.launch.Launcher;

/**
 * Weather Glass on Fabric: starts the stand-in game through the stand-in loader, which weaves the
 * mod's Fabric mixins and calls its entrypoint, plays it ({@link FabricScenario}) and prints what
 * came back. Arguments: the command lines to type, separated by ';'. A second run, in a JVM of its
 * own (the mod starts once in a JVM), is without ModMenu. Where the stand-ins of Particle Rain and
 * WindLink are installed (-Dwind), the settings get wind=true, and both runs play the rain in
 * their winds.
 */
public final class FabricExample {
    private static final String WITHOUT_MODMENU = "--without-modmenu";

    private FabricExample() {}

    public static void main(String[] args) throws Exception {
        boolean modMenu = !List.of(args).contains(WITHOUT_MODMENU);
        // Wind counts as installed only when Particle Rain's class file is visible to this class
        // loader.
        boolean wind = FabricExample.class.getClassLoader().getResource("pigcart/particlerain/ParticleRain.class") != null;
        // Only the first run writes the setting, and it does so before Launcher.start; the child
        // run never does.
        if (wind && modMenu) WindHost.windOnInSettings();
        Launcher launcher = Launcher.start("weatherglass.fabric.mixins.json");
        // The method is named as a string and runs in the launcher's class loader, so only its
        // List result comes back here; the commands are args[0], or an empty string that types
        // nothing.
        List<?> lines = (List<?>) launcher.run(FabricScenario.class.getName(), modMenu ? "run" : "withoutModMenu",
                args.length > 0 ? args[0] : "", wind);
        lines.forEach(System.out::println);
        if (modMenu) {
            // The child gets the flag as args[0], which withoutModMenu takes as its commands and
            // never reads.
            int exit = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), FabricExample.class.getName(), WITHOUT_MODMENU)
                    .inheritIO().start().waitFor();
            // A failing child makes this process exit with the same code; exit 0 lets main end
            // normally.
            if (exit != 0) System.exit(exit);
        }
    }
}
