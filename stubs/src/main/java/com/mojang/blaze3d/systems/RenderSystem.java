// Stand-in for Minecraft's RenderSystem: the one GPU device, the shared quad index buffer, the
// compiled pipelines, the default uniforms and the current model-view matrix.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    /** The model-view matrix of the frame being drawn. */
    public static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    /**
     * The topology is ignored and every kind gets the quad indices, unlike Minecraft, which keeps
     * separate sequences for quads, lines and the rest.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return QUAD_INDICES; }
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }
    /**
     * Binds nothing in this stub, unlike Minecraft, which binds its shared uniform buffers.
     */
    public static void bindDefaultUniforms(RenderPass pass) {}
    public static DynamicUniforms getDynamicUniforms() { return UNIFORMS; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }

    /** Indices 0 1 2 2 3 0 for each quad, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private int count;
        private GpuBuffer buffer;

        public void requestIndexCount(int indices) {
            if (buffer != null && indices <= count) return;
            if (buffer != null) buffer.close();
            count = indices;
            buffer = DEVICE.createBuffer(() -> "Quad indices", 64, indices * 4L);
            ByteBuffer out = ByteBuffer.wrap(buffer.bytes()).order(ByteOrder.nativeOrder());
            for (int q = 0; q < indices / 6; q++)
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) out.putInt(q * 4 + corner);
        }

        public GpuBuffer getBuffer(int indices) {
            requestIndexCount(indices);
            return buffer;
        }

        /**
         * Always INT here; Minecraft uses SHORT while the count fits.
         */
        public VertexFormat.IndexType type() { return VertexFormat.IndexType.INT; }
    }

    /** Writes per-draw transforms into small uniform buffers. */
    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView) {
            GpuBuffer buffer = new GpuBuffer("Dynamic transforms", 64, b -> {});
            ByteBuffer out = ByteBuffer.wrap(buffer.bytes()).order(ByteOrder.nativeOrder());
            for (float f : modelView.get(new float[16])) out.putFloat(f);
            return buffer.slice();
        }
    }
}
