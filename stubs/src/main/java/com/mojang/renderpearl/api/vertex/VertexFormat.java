// Stand-in for the renderer's VertexFormat: the byte size of one vertex.
package com.mojang.renderpearl.api.vertex;

public record VertexFormat(String name, int getVertexSize) {
    public enum IndexType { SHORT, INT }
}
