// Stand-in for Minecraft's TextureAtlasSprite: where one sprite sits in its atlas, as UVs.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name, int x, int y, int width, int height, int atlasWidth, int atlasHeight) {
    public float getU0() { return (float) x / atlasWidth; }
    public float getU1() { return (float) (x + width) / atlasWidth; }
    public float getV0() { return (float) y / atlasHeight; }
    public float getV1() { return (float) (y + height) / atlasHeight; }
    /** A sprite-local coordinate, 0 to 1, mapped into the atlas. */
    public float getU(float u) { return getU0() + (getU1() - getU0()) * u; }
    public float getV(float v) { return getV0() + (getV1() - getV0()) * v; }
}
