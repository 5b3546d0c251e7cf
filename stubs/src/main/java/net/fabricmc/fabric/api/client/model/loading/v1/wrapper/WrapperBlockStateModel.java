// Stand-in for Fabric API's WrapperBlockStateModel: a block state model that hands everything on
// to the model it wraps.
package net.fabricmc.fabric.api.client.model.loading.v1.wrapper;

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
 * Only the methods shown are handed on to the wrapped model, so every other method is left to the
 * subclass. Fabric's wrapper hands on all of the model's methods.
 */
public abstract class WrapperBlockStateModel implements BlockStateModel {
    protected final BlockStateModel wrapped;

    protected WrapperBlockStateModel(BlockStateModel wrapped) { this.wrapped = wrapped; }

    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                          RandomSource random, Predicate<@Nullable Direction> cullTest) {
        wrapped.emitQuads(emitter, blockView, pos, state, random, cullTest);
    }

    @Override
    public int materialFlags() { return wrapped.materialFlags(); }

    @Override
    public int materialFlags(BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource random) {
        return wrapped.materialFlags(blockView, pos, state, random);
    }
}
