/*
 * Wraps a baked block model so that, for states GlassBlocks.is accepts, the wrapped model's quads
 * are watched as they are emitted and the translucent or unlayered ones are collected as glass
 * rectangles. FilmLayout then proposes film quads, FilmClip cuts them to those rectangles, and
 * each piece is emitted as a translucent quad without ambient occlusion.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.client.FilmClip;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Emits the wrapped quads, then translucent film quads clipped to the glass faces. */
public final class WeatherGlassModel extends WrapperBlockStateModel {
    /**
     * Passed through to FilmLayout.emit; set from GlassBlocks.isPane when the model is wrapped.
     */
    private final boolean pane;
    private final FilmLayout.Films films;

    public WeatherGlassModel(BlockStateModel wrapped, boolean pane, FilmLayout.Films films) {
        super(wrapped);
        this.pane = pane;
        this.films = films;
    }

    @Override
    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter view, BlockPos pos, BlockState state,
                          RandomSource random, Predicate<@Nullable Direction> cullTest) {
        List<FilmClip.Rect> glass = new ArrayList<>();
        boolean isGlass = GlassBlocks.is(state);
        if (isGlass) {
            // The transform sees each wrapped quad and returns true, so every quad is still
            // emitted unchanged and only its corners are noted.
            emitter.pushTransform(quad -> {
                ChunkSectionLayer layer = quad.chunkLayer();
                if (layer == null || layer == ChunkSectionLayer.TRANSLUCENT) {
                    FilmClip.note(glass, quad::x, quad::y, quad::z);
                }
                return true;
            });
        }
        // The finally pops the transform even if the wrapped model throws, so it cannot stay on
        // the emitter for later quads.
        try {
            super.emitQuads(emitter, view, pos, state, random, cullTest);
        } finally {
            if (isGlass) {
                emitter.popTransform();
            }
        }

        // Films come after the wrapped model because clipping needs the complete glass list; for
        // non-glass states that list stays empty.
        FilmLayout.emit(view, pos, state, pane, cullTest, films,
                (filmVertices, filmLight, face, cull, film) -> FilmClip.clip(
                        filmVertices, filmLight, glass, (vertices, light) -> {
                            // Each clipped piece packs five floats per corner, x, y, z, u, v, so
                            // corner 2 reads indices 10 to 14.
                            for (int i = 0; i < 4; i++) {
                                emitter.pos(i, vertices[i * 5], vertices[i * 5 + 1], vertices[i * 5 + 2]);
                                emitter.uv(i, vertices[i * 5 + 3], vertices[i * 5 + 4]);
                                emitter.lightmap(i, light[i]);
                            }
                            finish(emitter, film, face, cull);
                        }));
    }

    private static void finish(QuadEmitter emitter, Material.Baked film, Direction face, @Nullable Direction cull) {
        emitter.nominalFace(face);
        emitter.cullFace(cull);
        emitter.materialBake(film, 32);
        // Color -1 on all four corners is opaque white in ARGB, and tint index -1 skips block
        // tinting.
        emitter.color(-1, -1, -1, -1);
        emitter.tintIndex(-1);
        emitter.chunkLayer(ChunkSectionLayer.TRANSLUCENT);
        emitter.ambientOcclusion(TriState.FALSE);
        emitter.emissive(false);
        emitter.emit();
    }

    public @Nullable Object createGeometryKey(BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                                              RandomSource random) {
        return null;
    }

    @Override
    public int materialFlags() {
        // Bit 1 is always added here, while the positional overload below adds it only for glass
        // states.
        return super.materialFlags() | 1;
    }

    @Override
    public int materialFlags(BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource random) {
        return super.materialFlags(blockView, pos, state, random)
                | (GlassBlocks.is(state) ? 1 : 0);
    }

    public boolean hasMaterialFlag(int flags) {
        // True when any requested bit is set: flags 3 against material flags 1 gives 1, so true.
        return (materialFlags() & flags) != 0;
    }

    public boolean hasMaterialFlag(BlockAndTintGetter blockView, BlockPos pos, BlockState state, RandomSource random,
                                   int flags) {
        return (materialFlags(blockView, pos, state, random) & flags) != 0;
    }
}
