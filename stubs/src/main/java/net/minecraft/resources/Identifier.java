// Stand-in for Minecraft's Identifier: a namespaced id such as "minecraft:glass".
package net.minecraft.resources;

import org.jspecify.annotations.Nullable;

public final class Identifier implements Comparable<Identifier> {
    private final String namespace, path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = of(namespace, path);
        if (id == null) throw new IllegalArgumentException("Bad id " + namespace + ":" + path);
        return id;
    }

    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath("minecraft", path); }

    public static Identifier parse(String id) {
        Identifier out = tryParse(id);
        if (out == null) throw new IllegalArgumentException("Bad id " + id);
        return out;
    }

    /** Null when the text is no valid id; no namespace means "minecraft". */
    public static @Nullable Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        // Here ":x" and an empty path give null, whereas Minecraft reads ":x" as minecraft:x and
        // allows an empty path.
        return colon < 0 ? of("minecraft", id) : of(id.substring(0, colon), id.substring(colon + 1));
    }

    private static @Nullable Identifier of(String namespace, String path) {
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(namespace, path) : null;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
}
