// Stand-in for Fabric API's MutableQuadView: writes one quad.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface MutableQuadView extends QuadView {
    MutableQuadView pos(int vertex, float x, float y, float z);

    MutableQuadView uv(int vertex, float u, float v);

    MutableQuadView lightmap(int vertex, int lightmap);

    MutableQuadView nominalFace(Direction face);

    MutableQuadView cullFace(@Nullable Direction face);

    /** Maps the uv onto the material's sprite in the atlas, as the flags say. */
    MutableQuadView materialBake(Material.Baked material, int bakeFlags);

    MutableQuadView color(int c0, int c1, int c2, int c3);

    MutableQuadView tintIndex(int tintIndex);

    MutableQuadView chunkLayer(@Nullable ChunkSectionLayer layer);

    MutableQuadView ambientOcclusion(TriState ao);

    MutableQuadView emissive(boolean emissive);
}
