// Stand-in for Minecraft's ByteBufferBuilder: memory that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    final ByteBuffer buffer;

    private ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder()); }

    public static ByteBufferBuilder exactlySized(int capacity) { return new ByteBufferBuilder(capacity); }

    /**
     * Frees nothing; Minecraft's frees its native memory.
     */
    @Override
    public void close() {}
}
