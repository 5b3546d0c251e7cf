// Stand-in for the renderer's ColorTargetState: how colour is written.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(String blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState("default");
}
