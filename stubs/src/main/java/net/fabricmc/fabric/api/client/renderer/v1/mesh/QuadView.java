// Stand-in for Fabric API's QuadView: reads one quad.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface QuadView {
    float x(int vertex);

    float y(int vertex);

    float z(int vertex);

    float u(int vertex);

    float v(int vertex);

    int lightmap(int vertex);

    Direction nominalFace();

    @Nullable Direction cullFace();

    /** The layer set on the quad; null: the block's own layer. */
    @Nullable ChunkSectionLayer chunkLayer();
}
