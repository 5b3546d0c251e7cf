/*
 * Wraps a baked glass model so that the film quads laid out by FilmLayout are baked once per block
 * position in getModelData and stored in the model data, grouped by cull face. getRenderTypes adds
 * the translucent pass only when such quads were stored. getQuads serves them in that pass, after
 * the wrapped model's own translucent quads if it has any. useAmbientOcclusion turns ambient
 * occlusion off for a translucent pass that holds only films, and every other pass goes straight
 * to the wrapped model.
 */
package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Glass model wrapper for the plain NeoForge pipeline: the film quads are baked per block into the model data
 * and served in the translucent pass, which is only added when there are films.
 */
public final class NeoGlassModel extends BakedModelWrapper<BakedModel> {
    /**
     * Key for the per-block FilmQuads; when it is absent, getRenderTypes, getQuads and
     * useAmbientOcclusion all answer exactly as the wrapped model does.
     */
    private static final ModelProperty<FilmQuads> FILMS = new ModelProperty<>();
    private static final ChunkRenderTypeSet TRANSLUCENT = ChunkRenderTypeSet.of(RenderType.translucent());

    private final FilmLayout.Films films;

    public NeoGlassModel(BakedModel original, FilmLayout.Films films) {
        super(original);
        this.films = films;
    }

    /**
     * Seven lists indexed by Direction ordinal, with index 6 for a null side (the unculled query);
     * for example get(null) reads list 6 and get(Direction.UP) reads list 1.
     */
    private record FilmQuads(List<List<BakedQuad>> bySide) {
        List<BakedQuad> get(Direction side) {
            return bySide.get(side == null ? 6 : side.ordinal());
        }
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        ModelData data = super.getModelData(level, pos, state, modelData);
        boolean pane = GlassBlocks.isPane(state);

        // Non-glass states keep the wrapped model's data unchanged, so they get no FILMS entry and
        // no extra pass.
        if (!GlassBlocks.is(state)) {
            return data;
        }

        // one list per cull face, index 6 holds the unculled quads
        List<List<BakedQuad>> bySide = new ArrayList<>(7);
        // One baker is reused for every quad of this block; quad() sets sprite, face, tint, shade
        // and ambient occlusion again before adding each quad's four vertices.
        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer();

        // A side counts as culled only when Block.shouldRenderFace says the neighbour hides it; a
        // null side is never culled.
        FilmLayout.emit(level, pos, state, pane,
            side -> side != null && !Block.shouldRenderFace(state, level, pos, side, pos.relative(side)),
            films,
            (vertices, light, face, cull, film) -> {
                // The seven lists are created only on the first emitted quad, so a glass block
                // that yields no films leaves bySide empty and gets no FILMS entry.
                if (bySide.isEmpty()) {
                    for (int i = 0; i < 7; i++) {
                        bySide.add(new ArrayList<>(2));
                    }
                }
                // Quads are filed under their cull face, with null in list 6, matching the lookup
                // in FilmQuads.get.
                bySide.get(cull == null ? 6 : cull.ordinal()).add(quad(baker, vertices, light, face, film));
            });

        return bySide.isEmpty() ? data : data.derive().with(FILMS, new FilmQuads(bySide)).build();
    }

    /**
     * vertices holds four vertices of five floats each (x, y, z, u, v), and light holds one packed
     * lightmap value per vertex.
     */
    private static BakedQuad quad(QuadBakingVertexConsumer baker, float[] vertices, int[] light, Direction face,
                                  TextureAtlasSprite sprite) {
        baker.setSprite(sprite);
        baker.setDirection(face);
        baker.setTintIndex(-1);
        baker.setShade(true);
        baker.setHasAmbientOcclusion(false);

        // The low and high 16 bits of each packed light value become the two lightmap coordinates,
        // and the normal is the face's unit step.
        for (int i = 0; i < 4; i++) {
            // Stride of five floats: vertex 2 starts at index 10.
            int at = i * 5;
            // u/v are relative to the sprite and mapped into the atlas here
            baker.addVertex(vertices[at], vertices[at + 1], vertices[at + 2])
              .setColor(255, 255, 255, 255)
              .setUv(sprite.getU(vertices[at + 3]), sprite.getV(vertices[at + 4]))
              .setUv2(light[i] & 0xffff, light[i] >>> 16)
              .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
        }

        return baker.bakeQuad();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, rand, data);
        // The translucent pass is added only for blocks whose model data carries baked films.
        return data.has(FILMS) ? ChunkRenderTypeSet.union(own, TRANSLUCENT) : own;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data,
                                    RenderType renderType) {
        FilmQuads films = data.get(FILMS);

        // Without films, or in any pass other than translucent, only the wrapped model answers.
        if (films == null || renderType != RenderType.translucent()) {
            return super.getQuads(state, side, rand, data, renderType);
        }

        List<BakedQuad> mine = films.get(side);

        // When the wrapped model has no translucent pass of its own, the films alone make up this
        // pass, so its quads are not requested.
        if (!super.getRenderTypes(state, rand, data).contains(RenderType.translucent())) {
            return mine;
        }

        List<BakedQuad> own = super.getQuads(state, side, rand, data, renderType);

        // No films on this side means the wrapped model's list is returned without copying.
        if (mine.isEmpty()) {
            return own;
        }

        // A new list is built so that neither the wrapped model's list nor the stored film list is
        // changed.
        List<BakedQuad> all = new ArrayList<>(own.size() + mine.size());

        all.addAll(own);
        all.addAll(mine);

        return all;
    }

    /**
     * RandomSource.create() is passed only because getRenderTypes requires a random source.
     */
    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
        // the translucent pass holding only films gets no ambient occlusion
        if (data.has(FILMS) && renderType == RenderType.translucent()
          && !super.getRenderTypes(state, RandomSource.create(), data).contains(RenderType.translucent())) {
            return TriState.FALSE;
        }

        return super.useAmbientOcclusion(state, data, renderType);
    }
}
