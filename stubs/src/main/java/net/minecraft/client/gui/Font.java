// Stand-in for Minecraft's Font: the text renderer that screens hand to widgets; nothing is drawn.
package net.minecraft.client.gui;

public class Font {
}
