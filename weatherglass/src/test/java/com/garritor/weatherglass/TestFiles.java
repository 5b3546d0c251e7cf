/*
 * Deletes the working folder's config directory with everything in it, and does nothing when it is
 * absent.
 */
package com.garritor.weatherglass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The files that the mod writes in the working folder, cleared between test classes. */
public final class TestFiles {
    private TestFiles() {}

    /** Deletes the config folder: the settings and the plain-glass marks. */
    public static void cleanConfig() throws IOException {
        if (!Files.exists(Path.of("config"))) return;
        try (Stream<Path> files = Files.walk(Path.of("config"))) {
            // Reverse order puts every entry before its parent folder, since Files.delete fails on
            // a folder that is not empty.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }
}
