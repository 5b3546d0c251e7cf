// Stand-in for Minecraft's ShaderManager: loads post chains from assets/<namespace>/post_effect/
// <path>.json on the class path. As in the game, a chain that is missing or names an outside
// target not offered gives null; its own targets are those under "targets".
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class ShaderManager {
    private final Map<Identifier, PostChain> chains = new HashMap<>();

    public @Nullable PostChain getPostChain(Identifier id, Set<Identifier> allowedTargets) {
        PostChain chain = chains.get(id);
        if (chain == null) chains.put(id, chain = load(id));
        return chain != null && allowedTargets.containsAll(chain.targets()) ? chain : null;
    }

    private static @Nullable PostChain load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/post_effect/" + id.getPath() + ".json";
        // This stub reads from the class path; the game reads post effects through its resource
        // manager, so resource packs can replace them.
        try (InputStream in = ShaderManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            JsonObject json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> own = new HashSet<>();
            if (json.has("targets")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("targets").entrySet()) own.add(e.getKey());
            Set<Identifier> outside = new HashSet<>();
            for (JsonElement element : json.getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                outside.add(Identifier.parse(pass.get("output").getAsString()));
                for (JsonElement input : pass.getAsJsonArray("inputs"))
                    if (input.getAsJsonObject().has("target"))
                        outside.add(Identifier.parse(input.getAsJsonObject().get("target").getAsString()));
            }
            outside.removeIf(target -> target.getNamespace().equals("minecraft") && own.contains(target.getPath()));
            return new PostChain(outside);
        } catch (Exception e) {
            return null;
        }
    }
}
