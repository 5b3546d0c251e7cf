// Stand-in for Minecraft's Registry: values by id, kept in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // There is no freeze check in this stub, so values can be added at any time, whereas
        // Minecraft's registry throws once it is frozen.
        if (registry.byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Already registered: " + id);
        registry.keys.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    public @Nullable T getValue(@Nullable Identifier id) { return byId.get(id); }
    public Optional<T> getOptional(@Nullable Identifier id) { return Optional.ofNullable(getValue(id)); }
    public @Nullable Identifier getKey(T value) { return keys.get(value); }

    /** The older API's lookups, by ResourceLocation. */
    public boolean containsKey(ResourceLocation id) { return get(id) != null; }
    public @Nullable T get(ResourceLocation id) { return getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath())); }
    public Stream<T> stream() { return byId.values().stream(); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
