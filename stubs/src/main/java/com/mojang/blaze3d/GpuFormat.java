// Stand-in for Minecraft's GpuFormat: the texel format of render targets.
package com.mojang.blaze3d;

public enum GpuFormat { RGBA8_UNORM }
