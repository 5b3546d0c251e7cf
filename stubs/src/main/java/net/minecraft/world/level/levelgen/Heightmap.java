// Stand-in for Minecraft's Heightmap: which blocks a height column counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /**
         * Ignores fluids, which Minecraft's MOTION_BLOCKING also counts.
         */
        MOTION_BLOCKING(BlockState::blocksMotion);

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
