// Stand-in for Minecraft's BakedQuad: one baked quad, its four corners with packed UVs, its face and
// its material (sprite and the section layer it is drawn in).
package net.minecraft.client.resources.model.geometry;

import com.mojang.blaze3d.platform.Transparency;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            default -> position3;
        };
    }

    /** The item render type and light emission that {@code of} takes are not kept: nothing reads them. */
    public record MaterialInfo(@Nullable TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex) {
        public static MaterialInfo of(Material.Baked material, Transparency transparency, int tintIndex,
                                      @Nullable Object itemRenderType, int lightEmission) {
            return new MaterialInfo(material.sprite(),
                transparency == Transparency.TRANSLUCENT ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.SOLID, tintIndex);
        }
    }
}
