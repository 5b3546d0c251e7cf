// Stand-in for Minecraft's QuadCollection: a part's quads, by the side that culls them (null: never culled).
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public final class QuadCollection {
    private final Map<Direction, List<BakedQuad>> bySide;

    private QuadCollection(Map<Direction, List<BakedQuad>> bySide) { this.bySide = bySide; }

    public List<BakedQuad> getQuads(@Nullable Direction side) { return bySide.getOrDefault(side, List.of()); }

    /** Bit 1: some quad is drawn in the translucent layer. */
    public int materialFlags() {
        return bySide.values().stream().flatMap(List::stream)
            .anyMatch(q -> q.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) ? 1 : 0;
    }

    public static final class Builder {
        private final Map<Direction, List<BakedQuad>> bySide = new HashMap<>();

        public Builder addUnculledFace(BakedQuad quad) { return addCulledFace(null, quad); }

        public Builder addCulledFace(@Nullable Direction side, BakedQuad quad) {
            bySide.computeIfAbsent(side, s -> new ArrayList<>()).add(quad);
            return this;
        }

        public QuadCollection build() { return new QuadCollection(bySide); }
    }
}
