// Stand-in for the renderer's GpuFormat: texel formats, four bytes a texel.
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, DEPTH32_FLOAT }
