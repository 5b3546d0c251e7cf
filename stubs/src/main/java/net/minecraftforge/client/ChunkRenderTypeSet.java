// Stand-in for Forge's ChunkRenderTypeSet: the chunk passes a block model draws on.
package net.minecraftforge.client;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) { this.types = types; }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Keeps the order given, where Forge's keeps chunk layer order.
        return new ChunkRenderTypeSet(new LinkedHashSet<>(Arrays.asList(types)));
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) all.addAll(set.types);
        return new ChunkRenderTypeSet(all);
    }

    public boolean contains(RenderType type) { return types.contains(type); }

    @Override
    public String toString() { return types.toString(); }
}
