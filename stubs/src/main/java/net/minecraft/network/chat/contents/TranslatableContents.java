// Stand-in for Minecraft's TranslatableContents: the contents of a component by translation key.
package net.minecraft.network.chat.contents;

public record TranslatableContents(String key) {
    public String getKey() { return key; }
}
