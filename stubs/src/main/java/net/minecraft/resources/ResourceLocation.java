// Stand-in for Minecraft's ResourceLocation, the older name of Identifier that the Forge part uses:
// a namespaced id such as "minecraft:glass".
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace, path;

    /**
     * This stub accepts any strings, whereas Minecraft's constructor throws on characters that an
     * id may not hold.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.getClass() == getClass() && r.toString().equals(toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
