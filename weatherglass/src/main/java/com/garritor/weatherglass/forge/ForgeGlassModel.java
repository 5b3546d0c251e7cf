/*
 * Glass blocks get extra film quads on the translucent pass, worked out per block position when
 * the model data is built. getModelData finds the translucent rectangles the wrapped model draws
 * and lets FilmLayout emit the films. It clips each film against those rectangles and stores the
 * baked pieces under FILMS, sorted by cull face. getRenderTypes and getQuads read that data back:
 * when FILMS is present they add the translucent pass and append the films after the model's own
 * quads. useAmbientOcclusion turns occlusion off on a translucent pass that holds nothing but
 * films.
 */
package com.garritor.weatherglass.forge;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.client.FilmClip;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;
import net.minecraftforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the films to a glass block's translucent pass. The model's own quads stay untouched; we only return more.
 */
public final class ForgeGlassModel extends BakedModelWrapper<BakedModel> {
    /**
     * Key under which getModelData hands the baked films to getRenderTypes and getQuads; its
     * presence is what marks a position as having films.
     */
    private static final ModelProperty<FilmQuads> FILMS = new ModelProperty<>();
    private static final ChunkRenderTypeSet TRANSLUCENT = ChunkRenderTypeSet.of(RenderType.translucent());

    private final Supplier<FilmLayout.Films> films;
    /**
     * Blocks already written to the debug log, so each block is logged at most once even when
     * several threads build model data.
     */
    private static final Set<Block> LOGGED = ConcurrentHashMap.newKeySet();

    public ForgeGlassModel(BakedModel original, Supplier<FilmLayout.Films> films) {
        super(original);
        this.films = films;
    }

    /** The film quads per cull face, with the unculled ones last. */
    private record FilmQuads(List<List<BakedQuad>> bySide) {
        List<BakedQuad> get(Direction side) {
            // Slots 0 to 5 follow Direction.ordinal, so for example NORTH (ordinal 2) reads slot
            // 2; a null side means unculled and reads slot 6.
            return bySide.get(side == null ? 6 : side.ordinal());
        }
    }

    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos,
                                           @NotNull BlockState state, @NotNull ModelData modelData) {
        // Start from the wrapped model's own data so the films are added to it rather than
        // replacing it.
        ModelData data = super.getModelData(level, pos, state, modelData);
        if (!GlassBlocks.is(state)) return data;
        boolean pane = GlassBlocks.isPane(state);
        // Seven slots, one per face plus one for unculled quads; it stays empty until the first
        // film piece arrives.
        List<List<BakedQuad>> bySide = new ArrayList<>(7);
        List<FilmClip.Rect> glass = translucentRects(originalModel, state, data);
        if (Boolean.getBoolean("weatherglass.autotest.debug") && LOGGED.add(state.getBlock())) {
            WeatherGlass.LOG.info("[films] Forge model {} for {}: render types {}, glass rects {}",
                    originalModel.getClass().getName(), state,
                    super.getRenderTypes(state, RandomSource.create(42), data), glass.size());
        }
        // A side counts as culled only when it is non-null and the neighbour at pos.relative(side)
        // hides that face; the unculled case never does.
        FilmLayout.emit(level, pos, state, pane,
                side -> side != null && !Block.shouldRenderFace(state, level, pos, side, pos.relative(side)),
                films.get(), (vertices, light, face, cull, film) -> {
                    // Fill all seven slots on the first film, so an empty bySide afterwards means
                    // no film was emitted at all.
                    if (bySide.isEmpty()) for (int i = 0; i < 7; i++) bySide.add(new ArrayList<>(2));
                    // Cut against every translucent rectangle the model draws.
                    FilmClip.clip(vertices, light, glass, (v, l) ->
                            bySide.get(cull == null ? 6 : cull.ordinal()).add(quad(v, l, face, film.sprite())));
                });
        // With no films the data is returned as it was, FILMS stays absent, and both overrides
        // below fall straight through to the wrapped model.
        return bySide.isEmpty() ? data : data.derive().with(FILMS, new FilmQuads(bySide)).build();
    }

    /// The rectangles a model draws on the translucent pass, asked with the same seed for every side.
    static List<FilmClip.Rect> translucentRects(BakedModel model, BlockState state, ModelData data) {
        // A fixed seed, so random model variants pick the same quads every time the rectangles are
        // gathered.
        RandomSource random = RandomSource.create(42);
        // A model with no translucent layer has no glass rectangles, so an empty list is returned
        // before any quads are queried.
        if (!model.getRenderTypes(state, random, data).contains(RenderType.translucent())) return List.of();
        List<FilmClip.Rect> rects = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
            // Reseeding before each side gives every getQuads call the same random sequence, as
            // described in the method comment.
            random.setSeed(42);
            for (BakedQuad quad : model.getQuads(state, side, random, data, RenderType.translucent())) {
                FilmClip.Rect rect = rectOf(quad);
                if (rect != null) rects.add(rect);
            }
        }
        return rects;
    }

    /// A quad's four corners as a rectangle, or null if they do not form one.
    static FilmClip.Rect rectOf(BakedQuad quad) {
        int[] data = quad.getVertices();
        // Ints per corner; for example a 32-int array gives stride 8, so corner 2 starts at index
        // 16.
        int stride = data.length / 4;
        float[] xyz = new float[12];
        for (int i = 0; i < 4; i++) {
            // The first three ints of each corner are the x, y and z floats, stored as raw bits.
            xyz[i * 3] = Float.intBitsToFloat(data[i * stride]);
            xyz[i * 3 + 1] = Float.intBitsToFloat(data[i * stride + 1]);
            xyz[i * 3 + 2] = Float.intBitsToFloat(data[i * stride + 2]);
        }
        return FilmClip.rect(xyz);
    }

    /**
     * Vertices are packed five floats per corner (x, y, z, u, v) with u and v in 0..1. They go to
     * getU/getV as they are, so u 0.5 lands in the sprite's middle.
     */
    private static BakedQuad quad(float[] vertices, int[] light, Direction face, TextureAtlasSprite sprite) {
        // The baker delivers its result through a callback, so the one-element array carries the
        // quad out to be returned.
        BakedQuad[] baked = new BakedQuad[1];
        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer(quad -> baked[0] = quad);
        baker.setSprite(sprite);
        baker.setDirection(face);
        // No tint, and ambient occlusion off, which matches useAmbientOcclusion returning false on
        // a pass that holds only films.
        baker.setTintIndex(-1);
        baker.setShade(true);
        baker.setHasAmbientOcclusion(false);
        for (int i = 0; i < 4; i++) {
            // Each corner takes five floats; corner 2, for example, starts at index 10.
            int at = i * 5;
            baker.vertex(vertices[at], vertices[at + 1], vertices[at + 2])
                    .color(255, 255, 255, 255)
                    .uv(sprite.getU(vertices[at + 3]), sprite.getV(vertices[at + 4]))
                    .uv2(light[i] & 0xFFFF, light[i] >>> 16)
                    .normal(face.getStepX(), face.getStepY(), face.getStepZ())
                    .endVertex();
        }
        return baked[0];
    }

    @Override
    public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand,
                                                      @NotNull ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, rand, data);
        // The translucent pass is added only where getModelData stored films, so blocks without
        // films keep the wrapped model's own set.
        return data.has(FILMS) ? ChunkRenderTypeSet.union(own, TRANSLUCENT) : own;
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(BlockState state, Direction side, @NotNull RandomSource rand,
                                             @NotNull ModelData data, RenderType renderType) {
        FilmQuads films = data.get(FILMS);
        // Without films, or on any other pass, the wrapped model answers unchanged.
        if (films == null || renderType != RenderType.translucent()) {
            return super.getQuads(state, side, rand, data, renderType);
        }
        List<BakedQuad> mine = films.get(side);
        // The wrapped model draws nothing on this pass, so only the films go in.
        if (!super.getRenderTypes(state, rand, data).contains(RenderType.translucent())) return mine;
        List<BakedQuad> own = super.getQuads(state, side, rand, data, renderType);
        // No film on this side, so the wrapped list is returned without copying.
        if (mine.isEmpty()) return own;
        List<BakedQuad> all = new ArrayList<>(own.size() + mine.size());
        // The model's own quads come first and the films follow them in the combined list.
        all.addAll(own);
        all.addAll(mine);
        return all;
    }

    /// No ambient occlusion on the translucent pass when the wrapped model has nothing of its own there.
    @Override
    public boolean useAmbientOcclusion(BlockState state, RenderType renderType) {
        // No model data is available here, so the translucent check uses ModelData.EMPTY and an
        // unseeded random.
        if (renderType == RenderType.translucent() && !super.getRenderTypes(state, RandomSource.create(),
                ModelData.EMPTY).contains(RenderType.translucent())) {
            return false;
        }
        return super.useAmbientOcclusion(state, renderType);
    }
}
