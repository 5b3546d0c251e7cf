// Stand-in for Fabric API's FabricBlockStateModel: what Fabric adds to every block state model
// (Fabric's loader injects it into the game's BlockStateModel): emitting its quads through an
// emitter, and per-state material flags.
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * emitQuads has no default here, so every model must supply it. Fabric's default emits the quads
 * of the model's vanilla parts.
 */
public interface FabricBlockStateModel {
    /** Emits the model's quads; a face whose cullTest is true is left out. */
    void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                   RandomSource random, Predicate<@Nullable Direction> cullTest);

    default int materialFlags(BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource random) {
        return ((BlockStateModel) this).materialFlags();
    }
}
