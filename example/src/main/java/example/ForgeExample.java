/*
 * Starts the Launcher with the Forge mixin config, runs ForgeScenario.run inside it with the first
 * argument as the command lines, and prints the lines it returns.
 */
package example;

import java.util.List;

import standin.launch.Launcher;

/**
 * Weather Glass on Forge: starts the stand-in game through the stand-in loader, which weaves the
 * mod's Forge mixins and calls its @Mod constructor, plays it ({@link ForgeScenario}) and prints
 * what came back. Argument: the command lines to type, separated by ';'.
 */
public final class ForgeExample {
    private ForgeExample() {}

    public static void main(String[] args) {
        Launcher launcher = Launcher.start("weatherglass.forge.mixins.json");
        // With no argument the commands are an empty string, which Report.commands skips as blank.
        List<?> lines = (List<?>) launcher.run(ForgeScenario.class.getName(), "run", args.length > 0 ? args[0] : "");
        lines.forEach(System.out::println);
    }
}
