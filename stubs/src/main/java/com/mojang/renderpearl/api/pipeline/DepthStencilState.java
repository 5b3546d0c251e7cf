// Stand-in for the renderer's DepthStencilState: the depth test and whether depth is written.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compare, boolean write) {}
