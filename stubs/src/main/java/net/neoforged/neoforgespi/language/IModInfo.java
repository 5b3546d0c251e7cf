// Stand-in for NeoForge's IModInfo: a mod's id and display name from its mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
