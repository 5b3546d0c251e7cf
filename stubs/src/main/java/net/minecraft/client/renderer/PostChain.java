// Stand-in for Minecraft's PostChain: a loaded post effect, with the targets it reads and writes.
// Processing it counts the run; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class PostChain {
    private final Identifier id;
    private final Set<Identifier> targets;
    private int runs;

    public PostChain(Identifier id, Set<Identifier> targets) {
        this.id = id;
        this.targets = targets;
    }

    public Identifier id() { return id; }
    public Set<Identifier> targets() { return targets; }
    public int runs() { return runs; }

    public void process(RenderTarget main, GraphicsResourceAllocator allocator) { runs++; }
}
