// Stand-in for FML's ModLoader: reads each META-INF/neoforge.mods.toml on the class path (mod ids and
// display names), builds the containers, calls the client @Mod constructors and posts mod-bus events.
package net.neoforged.fml;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private static final Pattern ENTRY = Pattern.compile(
        "modId\\s*=\\s*\"([^\"]+)\"(?:[^\\[]*?displayName\\s*=\\s*\"([^\"]*)\")?");

    private ModLoader() {}

    /** Loads the mods of the class path; the named classes are their @Mod entry classes. */
    public static void loadMods(ClassLoader loader, String... modClasses) throws Exception {
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    ModList.get().mods.put(m.group(1), new ModContainer(m.group(1), m.group(2) != null ? m.group(2) : m.group(1)));
                }
            }
        }
        for (String name : modClasses) {
            Class<?> type = Class.forName(name, true, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                continue;
            }
            ModContainer container = ModList.get().mods.computeIfAbsent(mod.value(), id -> new ModContainer(id, id));
            Constructor<?> ctor = type.getConstructors()[0];
            Object[] args = Arrays.stream(ctor.getParameterTypes()).map(p -> p == IEventBus.class ? container.getEventBus()
                : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null).toArray();
            ctor.newInstance(args);
        }
    }

    /** Posts an event on every mod's bus. */
    public static <T extends Event> void postEvent(T event) {
        ModList.get().mods.values().forEach(c -> c.getEventBus().post(event));
    }
}
