// Stand-in for the renderer's PrimitiveTopology: how vertices make shapes.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { QUADS }
