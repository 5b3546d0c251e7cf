// Stand-in for Forge's IModInfo: a mod's id and display name, as its mods.toml gives them.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
