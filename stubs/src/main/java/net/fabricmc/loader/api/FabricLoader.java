// Stand-in for Fabric Loader: the mods that a fabric.mod.json on the class path declares (and the
// mods that the host puts beside them), and their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = new JsonParser().parse(in).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    addMod(id, json.has("name") ? json.get("name").getAsString() : id);
                    if (json.has("entrypoints")) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                            e.getValue().getAsJsonArray().forEach(c -> entrypoints
                                    .computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(c.getAsString()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Stand-in for a mod jar that lies in the mods folder beside this one (no entrypoints). */
    public void addMod(String id, String name) { mods.put(id, new ModContainer(new ModMetadata(name))); }

    /**
     * Only mods from a fabric.mod.json or from addMod count here; Fabric Loader also lists
     * built-in mods such as minecraft and java.
     */
    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /** New instances of the classes listed under this key, loaded through this loader's class loader. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                // Each call builds new instances, from plain class names only. Fabric Loader
                // reuses one instance per entry, also takes field and method references, and
                // throws EntrypointException.
                list.add(type.cast(Class.forName(name, true, FabricLoader.class.getClassLoader())
                        .getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Entrypoint " + key + ": " + name, e);
            }
        }
        return list;
    }

    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        getEntrypoints(key, type).forEach(invoker);
    }
}
