package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.client.FilmClip;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

import org.jspecify.annotations.Nullable;

/**
 * Fabric renderer API variant of the glass model: emits the delegate's quads
 * through the Fabric mesh emitter and adds the film, clipped against the
 * translucent glass quads, on top.
 */
public final class FrapiGlassModel extends DelegateBlockStateModel implements FabricBlockStateModel {

	private final boolean pane;

	private final FilmLayout.Films films;

	public FrapiGlassModel(BlockStateModel delegate, boolean pane, FilmLayout.Films films) {
		super(delegate);
		this.pane = pane;
		this.films = films;
	}

	/** Wraps the given model. */
	static BlockStateModel wrap(BlockStateModel delegate, boolean pane, FilmLayout.Films films) {
		return new FrapiGlassModel(delegate, pane, films);
	}

	/** True when a Fabric renderer is present. */
	static boolean available() {
		return Renderer.get() != null;
	}

	public @Nullable Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource randomSource) {
		return null;
	}

	@Override
	public void emitQuads(
			QuadEmitter emitter,
			BlockAndTintGetter level,
			BlockPos pos,
			BlockState state,
			RandomSource randomSource,
			Predicate<@Nullable Direction> cullTest) {
		// Filled by the transform below while the delegate emits, so it must be complete before
		// the film is clipped against it further down.
		List<FilmClip.Rect> glass = new ArrayList<>();
		boolean isGlass = GlassBlocks.is(state);

		if (isGlass) {
			// Record translucent (or layer-less) quads so the film can be clipped against them.
			emitter.pushTransform(quad -> {
				ChunkSectionLayer layer = quad.chunkLayer();
				if (layer == null || layer == ChunkSectionLayer.TRANSLUCENT) {
					FilmClip.note(glass, quad::x, quad::y, quad::z);
				}
				// Returning true keeps every quad; the transform only records geometry and never
				// drops or changes delegate output.
				return true;
			});
		}

		// The finally pops the transform even if the delegate throws, so the recorder never stays
		// on the emitter's stack for later emissions.
		try {
			if (this.delegate instanceof FabricBlockStateModel fabricDelegate) {
				fabricDelegate.emitQuads(emitter, level, pos, state, randomSource, cullTest);
			} else {
				// Non-Fabric delegates go through the interface default, which still passes
				// through the pushed transform.
				FabricBlockStateModel.super.emitQuads(emitter, level, pos, state, randomSource, cullTest);
			}
		} finally {
			if (isGlass) {
				emitter.popTransform();
			}
		}

		if (!GlassBlocks.is(state)) {
			return;
		}
		FilmLayout.emit(level, pos, state, this.pane, cullTest, this.films, (filmVertices, filmLight, face, cull, film) -> FilmClip.clip(filmVertices, filmLight, glass, (vertices, light) -> {
			// Each vertex is five floats: x, y, z, u, v.
			for (int i = 0; i < 4; i++) {
				// Vertex i starts at float i * 5; for vertex 2 that is x = vertices[10], y = vertices[11], z =
				// vertices[12], u = vertices[13], v = vertices[14].
				emitter.pos(i, vertices[i * 5], vertices[i * 5 + 1], vertices[i * 5 + 2]);
				emitter.uv(i, vertices[i * 5 + 3], vertices[i * 5 + 4]);
				emitter.lightmap(i, light[i]);
			}
			emitter.nominalFace(face);
			emitter.cullFace(cull);
			emitter.materialBake(film, 32);
			// -1 packs to all bits set, so every vertex is opaque white and leaves the film
			// texture uncoloured.
			emitter.color(-1, -1, -1, -1);
			emitter.tintIndex(-1);
			emitter.chunkLayer(ChunkSectionLayer.TRANSLUCENT);
			// No ambient occlusion or emissive lighting, so only the per-vertex lightmap values
			// above shade the film.
			emitter.ambientOcclusion(TriState.FALSE);
			emitter.emissive(false);
			emitter.emit();
		}));
	}

	@Override
	@Deprecated
	public int materialFlags() {
		// The context-free variant sets bit 1 for every state, while the contextual variant below
		// sets it only for glass states.
		return super.materialFlags() | 1;
	}

	@Override
	public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource randomSource) {
		int inner = this.delegate instanceof FabricBlockStateModel fabricDelegate
				? fabricDelegate.materialFlags(level, pos, state, randomSource)
				: this.delegate.materialFlags();
		return inner | (GlassBlocks.is(state) ? 1 : 0);
	}

	public boolean hasMaterialFlag(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource randomSource, int flag) {
		// True when any bit of flag is set, not only when all of them are.
		return (this.materialFlags(level, pos, state, randomSource) & flag) != 0;
	}
}
