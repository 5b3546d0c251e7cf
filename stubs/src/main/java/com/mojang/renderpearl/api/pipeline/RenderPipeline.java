// Stand-in for the renderer's RenderPipeline: named shaders and state, built once.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Identifier location;

        /**
         * Every with- method but withLocation ignores its argument, so the built pipeline keeps
         * only its location.
         */
        public Builder withBindGroupLayout(Object layout) { return this; }
        public Builder withVertexShader(String shader) { return this; }
        public Builder withFragmentShader(String shader) { return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { return this; }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public RenderPipeline build() { return new RenderPipeline(location); }
    }
}
