// Stand-in for the renderer's GpuDevice. The GPU is a device: textures keep their texels and
// buffers their bytes in memory, so what the mod uploads can be read back; nothing is drawn.
// The device keeps the buffers it made until they are closed.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
    public final List<GpuBuffer> buffers = new ArrayList<>();

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
        return new GpuTexture(label, format, width, height, mips);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        GpuBuffer buffer = new GpuBuffer(label.get(), size, buffers::remove);
        buffers.add(buffer);
        return buffer;
    }
}
