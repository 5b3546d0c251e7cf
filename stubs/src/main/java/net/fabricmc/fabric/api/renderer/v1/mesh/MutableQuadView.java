// Stand-in for the Fabric Rendering API's MutableQuadView (renderer.v1): writes a quad.
package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public interface MutableQuadView extends QuadView {
    /** spriteBake flag: the uvs are 0..1 over the sprite. */
    int BAKE_NORMALIZED = 32;

    MutableQuadView pos(int vertexIndex, float x, float y, float z);

    MutableQuadView uv(int vertexIndex, float u, float v);

    MutableQuadView lightmap(int vertexIndex, int lightmap);

    MutableQuadView spriteBake(TextureAtlasSprite sprite, int bakeFlags);

    MutableQuadView color(int c0, int c1, int c2, int c3);

    MutableQuadView colorIndex(int colorIndex);

    MutableQuadView nominalFace(Direction face);

    MutableQuadView cullFace(Direction face);

    MutableQuadView material(RenderMaterial material);

    MutableQuadView fromVanilla(BakedQuad quad, RenderMaterial material, Direction cullFace);
}
