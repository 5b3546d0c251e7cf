// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the mod writes.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    /** Position (3 floats) and colour (4 bytes). */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    /** Position, colour, texture u v (2 floats), overlay and light (2 shorts each) and normal (3 bytes and a pad). */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);

    private DefaultVertexFormat() {}
}
