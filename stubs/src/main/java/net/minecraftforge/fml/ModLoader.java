// Stand-in for FML's ModLoader: reads each META-INF/mods.toml on the class path (mod ids and display
// names), builds the containers and calls the @Mod constructors, each with its container active.
package net.minecraftforge.fml;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private ModLoader() {}

    /** Loads the mods of the class path; the named classes are their @Mod entry classes. */
    public static void loadMods(ClassLoader loader, String... modClasses) throws Exception {
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                for (String table : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\[\\[")) {
                    // Reads only modId and displayName in [[mods]] tables, by pattern, so other
                    // TOML forms are missed.
                    String id = table.startsWith("mods]]") ? value(table, "modId", null) : null;
                    if (id != null) ModList.get().mods.put(id, new ModContainer(id, value(table, "displayName", id)));
                }
            }
        }
        for (String name : modClasses) {
            Class<?> type = Class.forName(name, true, loader);
            String id = type.getAnnotation(Mod.class).value();
            // A @Mod class with no mods.toml entry still gets a container, where FML fails.
            ModLoadingContext.get().active = ModList.get().mods.computeIfAbsent(id, i -> new ModContainer(i, i));
            try {
                type.getConstructor().newInstance();
            } finally {
                ModLoadingContext.get().active = null;
            }
        }
    }

    private static String value(String table, String key, String otherwise) {
        Matcher m = Pattern.compile(key + "\\s*=\\s*\"([^\"]*)\"").matcher(table);
        return m.find() ? m.group(1) : otherwise;
    }

    /** Posts an event on every mod's bus. */
    public static void postEvent(Event event) {
        ModList.get().mods.values().forEach(c -> c.getEventBus().post(event));
    }
}
