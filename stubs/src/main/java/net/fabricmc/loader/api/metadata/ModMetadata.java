// Stand-in for Fabric Loader's ModMetadata: a mod's display name.
package net.fabricmc.loader.api.metadata;

public final class ModMetadata {
    private final String name;

    public ModMetadata(String name) { this.name = name; }

    public String getName() { return name; }
}
