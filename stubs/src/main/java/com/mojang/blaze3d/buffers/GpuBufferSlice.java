// Stand-in for Minecraft's GpuBufferSlice: a range of a GPU buffer.
package com.mojang.blaze3d.buffers;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {}
