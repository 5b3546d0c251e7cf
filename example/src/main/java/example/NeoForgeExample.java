/*
 * Starts the Launcher with the NeoForge mixin config, runs NeoForgeScenario.run inside it with the
 * first argument as the command lines, and prints the lines it returns; no argument means no
 * commands.
 */
package example;

import java.util.List;

import standin.launch.Launcher;

/**
 * Weather Glass on NeoForge: starts the stand-in game through the stand-in loader, which weaves the
 * mod's NeoForge mixins and calls its @Mod constructor, plays it ({@link NeoForgeScenario}) and
 * prints what came back. Argument: the command lines to type, separated by ';'.
 */
public final class NeoForgeExample {
    private NeoForgeExample() {}

    public static void main(String[] args) {
        Launcher launcher = Launcher.start("weatherglass.neoforge.mixins.json");
        List<?> lines = (List<?>) launcher.run(NeoForgeScenario.class.getName(), "run", args.length > 0 ? args[0] : "");
        lines.forEach(System.out::println);
    }
}
