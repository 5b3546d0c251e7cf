// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod's text uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, BOLD, DARK_GRAY, GRAY, GREEN, RED, WHITE, YELLOW;

    public boolean isColor() { return this != BOLD; }
}
