// Stand-in for Minecraft's MeshData: built vertices, ready to upload.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, int vertexCount, VertexFormat format) implements AutoCloseable {
    /**
     * Releases nothing, unlike Minecraft's.
     */
    @Override
    public void close() {}
}
