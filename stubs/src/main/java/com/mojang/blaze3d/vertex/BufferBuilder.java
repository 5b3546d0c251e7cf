// Stand-in for Minecraft's BufferBuilder: writes vertices, element by element, in the order given.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class BufferBuilder {
    private final ByteBuffer out;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.out = memory.buffer;
        this.format = format;
    }

    /**
     * Bytes go out in call order with no check against the format, unlike Minecraft, which throws
     * when a vertex lacks one of its format's elements.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertices++;
        out.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public BufferBuilder setColor(int r, int g, int b, int a) {
        out.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
        return this;
    }

    /** A whole entity vertex; colour is ARGB. */
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
        out.putFloat(u).putFloat(v).putInt(overlay).putInt(light);
        out.put((byte) (nx * 127)).put((byte) (ny * 127)).put((byte) (nz * 127)).put((byte) 0);
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(out.duplicate().flip(), vertices, format);
    }
}
