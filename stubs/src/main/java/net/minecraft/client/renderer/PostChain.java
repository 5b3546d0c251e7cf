// Stand-in for Minecraft's PostChain: a loaded post effect, with the targets it reads and writes.
// Processing it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class PostChain {
    private final Set<Identifier> targets;

    public PostChain(Set<Identifier> targets) { this.targets = targets; }

    public Set<Identifier> targets() { return targets; }

    public void process(RenderTarget main, GraphicsResourceAllocator allocator) {}
}
