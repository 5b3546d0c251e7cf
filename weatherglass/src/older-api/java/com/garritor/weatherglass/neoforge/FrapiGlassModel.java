package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.RendererAccess;
import net.fabricmc.fabric.api.renderer.v1.material.BlendMode;
import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Glass model wrapper for the Fabric renderer API: emits the original model and adds the film quads
 * in the translucent pass.
 */
public final class FrapiGlassModel extends BakedModelWrapper<BakedModel> implements FabricBakedModel {
	/**
	 * Shared by all instances and unioned into every state's render types, whether or not that
	 * state has films.
	 */
	private static final ChunkRenderTypeSet TRANSLUCENT = ChunkRenderTypeSet.of(RenderType.translucent());

	/**
	 * Static and filled lazily by material(), so every model instance uses the same looked-up
	 * material.
	 */
	private static RenderMaterial material;

	private final FilmLayout.Films films;

	public FrapiGlassModel(BakedModel original, FilmLayout.Films films) {
		super(original);
		this.films = films;
	}

	/** Whether a Fabric renderer API implementation is present. */
	static boolean available() {
		return RendererAccess.INSTANCE.hasRenderer();
	}

	@Override
	public boolean isVanillaAdapter() {
		// False makes the Fabric renderer call emitBlockQuads below instead of reading quads the
		// vanilla way, which the film quads depend on.
		return false;
	}

	/** The original model's render types plus the translucent pass for the films. */
	@Override
	public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		return ChunkRenderTypeSet.union(super.getRenderTypes(state, rand, data), TRANSLUCENT);
	}

	@Override
	public void emitBlockQuads(BlockAndTintGetter view, BlockState state, BlockPos pos,
			Supplier<RandomSource> random, RenderContext context) {
		var pass = context.getRenderType();
		// When the context reports no pass, everything is emitted at once, so films and the
		// original model both go out.
		boolean translucent = pass == null || pass == RenderType.translucent();
		// only hand the original model the passes it renders; re-emitting its solid pass in the translucent
		// chunk section would draw that geometry a second time
		boolean own = pass == null || originalModel.getRenderTypes(state, random.get(), context.getModelData())
				.contains(pass);

		// The cast throws ClassCastException unless the wrapped model implements FabricBakedModel.
		if (own) {
			((FabricBakedModel) originalModel).emitBlockQuads(view, state, pos, random, context);
		}

		// Films are added only for states GlassBlocks accepts; any other wrapped state renders
		// just the original quads.
		if (translucent && GlassBlocks.is(state)) {
			boolean pane = GlassBlocks.isPane(state);
			QuadEmitter emitter = context.getEmitter();
			RenderMaterial material = material();
			FilmLayout.emit(view, pos, state, pane, context::isFaceCulled, films,
				(vertices, light, face, cull, film) -> {
					// Each vertex takes 5 floats (x, y, z, u, v), so vertices holds 20 and vertex
					// i starts at i * 5, e.g. vertex 2 at index 10.
					for (int i = 0; i < 4; i++) {
						emitter.pos(i, vertices[i * 5], vertices[i * 5 + 1], vertices[i * 5 + 2]);
						emitter.uv(i, vertices[i * 5 + 3], vertices[i * 5 + 4]);
						emitter.lightmap(i, light[i]);
					}
					// bake flag 32: the uv above are normalized 0-1 sprite coordinates
					emitter.spriteBake(film, 32);
					// -1 sets all colour bits, so the sprite colour is unchanged; colorIndex -1
					// means no tint.
					emitter.color(-1, -1, -1, -1);
					emitter.colorIndex(-1);
					emitter.nominalFace(face);
					emitter.cullFace(cull);
					emitter.material(material);
					emitter.emit();
				});
		}
	}

	/** Translucent material without ambient occlusion, created on first use. */
	private static RenderMaterial material() {
		// Looked up on first emit rather than at class load, then reused.
		if (material == null) {
			material = RendererAccess.INSTANCE.getRenderer().materialFinder()
				.blendMode(BlendMode.TRANSLUCENT)
				.ambientOcclusion(TriState.FALSE)
				.find();
		}

		return material;
	}
}
