// Stand-in for Minecraft's GuiGraphicsExtractor: the GUI drawing calls; they draw nothing.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public void text(Font font, Component text, int x, int y, int color) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void item(ItemStack stack, int x, int y) {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    /** A region of a texture, stretched over width by height. */
    public void blit(Identifier texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {}
}
