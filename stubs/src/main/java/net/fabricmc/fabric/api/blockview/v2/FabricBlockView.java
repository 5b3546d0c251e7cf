// Stand-in for Fabric API's FabricBlockView: what Fabric adds to the game's block views (Fabric's
// loader injects it into BlockAndTintGetter): the biome at a position, where the view has biomes.
package net.fabricmc.fabric.api.blockview.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

public interface FabricBlockView {
    default boolean hasBiomes() { return false; }

    default @Nullable Holder<Biome> getBiomeFabric(BlockPos pos) { return null; }
}
