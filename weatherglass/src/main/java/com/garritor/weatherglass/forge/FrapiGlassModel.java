/*
 * Glass films are drawn through the Fabric Rendering API when a Fabric renderer hosts it on Forge.
 * emitBlockQuads first emits the wrapped model for the current pass. It does this quad by quad
 * through emitVanilla for a vanilla adapter; otherwise it lets the model emit itself while a
 * transform records the rectangles it draws. It then lays out the films, clips them against those
 * rectangles and emits them into the same context with a translucent material that has occlusion
 * off. The pass and model data come from the context by reflection, looked up once by look. When
 * the pass cannot be found, every pass is treated as translucent.
 */
package com.garritor.weatherglass.forge;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.client.FilmClip;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.RendererAccess;
import net.fabricmc.fabric.api.renderer.v1.material.BlendMode;
import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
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

import org.jetbrains.annotations.NotNull;

/**
 * The same films over the Fabric Rendering API, for when a Fabric renderer is present on Forge. The model's geometry
 * and the films are emitted through the same context.
 *
 * <p>The context's render pass and model data are reached only through reflection; without the pass the films are
 * drawn in every pass.
 */
public final class FrapiGlassModel extends BakedModelWrapper<BakedModel> implements FabricBakedModel {
    /**
     * Always merged into the render types, because whether a block has films is only decided while
     * it is being emitted.
     */
    private static final ChunkRenderTypeSet TRANSLUCENT = ChunkRenderTypeSet.of(RenderType.translucent());

    /**
     * Material for the film quads, built on first use by material() once a renderer exists.
     */
    private static RenderMaterial material;

    private final Supplier<FilmLayout.Films> films;

    public FrapiGlassModel(BakedModel original, Supplier<FilmLayout.Films> films) {
        super(original);
        this.films = films;
    }

    /// Is there a renderer hosting the Rendering API.
    static boolean available() {
        return RendererAccess.INSTANCE.hasRenderer();
    }

    @Override
    public boolean isVanillaAdapter() {
        // Returning false makes the renderer call emitBlockQuads instead of reading getQuads
        // directly.
        return false;
    }

    @Override
    public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource rand,
                                                      @NotNull ModelData data) {
        return ChunkRenderTypeSet.union(super.getRenderTypes(state, rand, data), TRANSLUCENT);
    }

    @Override
    public void emitBlockQuads(BlockAndTintGetter view, BlockState state, BlockPos pos, Supplier<RandomSource> random,
                               RenderContext context) {
        RenderType pass = pass(context);
        // An unknown pass (null) counts as translucent, so films and the model's geometry are
        // emitted on every pass.
        boolean translucent = pass == null || pass == RenderType.translucent();
        // The wrapped model is emitted only on passes it renders in; with the pass unknown it is
        // always emitted.
        boolean own = pass == null || originalModel.getRenderTypes(state, random.get(), modelData(context)).contains(pass);
        List<FilmClip.Rect> drawn = new ArrayList<>();
        if (own) {
            // A vanilla adapter is emitted quad by quad for this pass only.
            FabricBakedModel fabric = (FabricBakedModel) originalModel;
            if (pass != null && fabric.isVanillaAdapter()) {
                emitVanilla(state, random, context, pass);
                // The glass rectangles come from the model's translucent quads.
                if (translucent) for (FilmClip.Rect rect : ForgeGlassModel.translucentRects(originalModel, state, modelData(context))) drawn.add(rect);
            } else {
                // Otherwise the model emits itself; on the translucent pass of a glass block its quads are watched to
                // collect the glass rectangles.
                boolean note = translucent && GlassBlocks.is(state);
                // The transform only reads corner positions and returns true, so every quad is
                // still emitted unchanged.
                if (note) context.pushTransform(quad -> {
                    float[] xyz = new float[12];
                    for (int i = 0; i < 4; i++) {
                        xyz[i * 3] = quad.x(i);
                        xyz[i * 3 + 1] = quad.y(i);
                        xyz[i * 3 + 2] = quad.z(i);
                    }
                    FilmClip.Rect rect = FilmClip.rect(xyz);
                    if (rect != null) drawn.add(rect);
                    return true;
                });
                try {
                    fabric.emitBlockQuads(view, state, pos, random, context);
                } finally {
                    // Popped in finally so the context's transform stack stays balanced even if
                    // the model throws.
                    if (note) context.popTransform();
                }
            }
        }
        // Films go only on the translucent pass, or on an unknown pass, and only for glass blocks.
        if (!translucent || !GlassBlocks.is(state)) return;
        boolean pane = GlassBlocks.isPane(state);
        QuadEmitter emitter = context.getEmitter();
        RenderMaterial material = material();
        // Logs once per block while the debug property is set.
        if (DEBUG && LOGGED.add(state.getBlock())) {
            WeatherGlass.LOG.info("[films] {} model {} vanilla adapter {} pass {} own {} data {} glass rects {}",
                    state, originalModel.getClass().getName(), ((FabricBakedModel) originalModel).isVanillaAdapter(),
                    pass, own, modelData(context), drawn.size());
        }
        // The context's own face culling decides which films are culled, and the films are emitted
        // after the model's geometry.
        FilmLayout.emit(view, pos, state, pane, context::isFaceCulled, films.get(), (filmVertices, filmLight, face, cull, film) ->
                // Cut the film against every translucent rectangle the model draws.
                FilmClip.clip(filmVertices, filmLight, drawn, (vertices, light) -> {
                    for (int i = 0; i < 4; i++) {
                        emitter.pos(i, vertices[i * 5], vertices[i * 5 + 1], vertices[i * 5 + 2]);
                        emitter.uv(i, vertices[i * 5 + 3], vertices[i * 5 + 4]);
                        emitter.lightmap(i, light[i]);
                    }
                    // BAKE_NORMALIZED reads the 0..1 uv values as positions within the film
                    // sprite.
                    emitter.spriteBake(film.sprite(), MutableQuadView.BAKE_NORMALIZED);
                    // -1 in every channel is opaque white, and colorIndex -1 means no tint.
                    emitter.color(-1, -1, -1, -1);
                    emitter.colorIndex(-1);
                    emitter.nominalFace(face);
                    // The cull face comes from FilmLayout and may be null for films that are never
                    // culled.
                    emitter.cullFace(cull);
                    emitter.material(material);
                    emitter.emit();
                }));
    }

    private static final boolean DEBUG = Boolean.getBoolean("weatherglass.autotest.debug");
    private static final Set<Block> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * One material per pass, with its blend mode derived from that pass's render type; built once
     * and then reused.
     */
    private static final Map<RenderType, RenderMaterial> PASS_MATERIALS = new ConcurrentHashMap<>();
    /**
     * Context methods found by look; each stays null when the context class lacks it.
     */
    private static Method renderTypeOf, modelDataOf;
    /**
     * Set as the lookup starts, so the lookup runs at most once, using the class of the first
     * context seen.
     */
    private static boolean looked;

    /// Emits the wrapped model's quads for this pass, the way the vanilla model renderer would draw them.
    private void emitVanilla(BlockState state, Supplier<RandomSource> random, RenderContext context, RenderType pass) {
        // The material keeps the quads on the blend mode of the pass they are emitted for.
        RenderMaterial material = PASS_MATERIALS.computeIfAbsent(pass, p -> RendererAccess.INSTANCE.getRenderer()
                .materialFinder().blendMode(BlendMode.fromRenderLayer(p)).find());
        ModelData data = modelData(context);
        QuadEmitter emitter = context.getEmitter();
        // Sides 0 to 5 and then null, so the unculled quads are emitted last, each quad with its
        // own side as its cull face.
        for (int i = 0; i <= 6; i++) {
            Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
            for (BakedQuad quad : originalModel.getQuads(state, side, random.get(), data, pass)) {
                emitter.fromVanilla(quad, material, side);
                emitter.emit();
            }
        }
    }

    /** The pass being emitted for, or null when the context does not say. */
    private static RenderType pass(RenderContext context) {
        look(context);
        try {
            // A missing method or a failed call both yield null, which the caller treats as an
            // unknown pass.
            return renderTypeOf == null ? null : (RenderType) renderTypeOf.invoke(context);
        } catch (ReflectiveOperationException e) { return null; }
    }

    private static ModelData modelData(RenderContext context) {
        look(context);
        try {
            // Without a getModelData method, or when the call fails, ModelData.EMPTY is used.
            return modelDataOf == null ? ModelData.EMPTY : (ModelData) modelDataOf.invoke(context);
        } catch (ReflectiveOperationException e) { return ModelData.EMPTY; }
    }

    private static synchronized void look(RenderContext context) {
        if (looked) return;
        looked = true;
        // The names are tried in order and the first public method found wins.
        for (String name : new String[]{"getRenderLayer", "getRenderType"}) {
            try {
                renderTypeOf = context.getClass().getMethod(name);
                break;
            } catch (NoSuchMethodException ignored) { }
        }
        if (renderTypeOf == null) WeatherGlass.LOG.warn("Forgified Fabric API without the pass in its render context: the films are drawn in every pass");
        try {
            modelDataOf = context.getClass().getMethod("getModelData");
        } catch (NoSuchMethodException ignored) { }
    }

    private static RenderMaterial material() {
        if (material == null) {
            // Translucent blending with ambient occlusion forced off for every film quad.
            material = RendererAccess.INSTANCE.getRenderer().materialFinder()
                    .blendMode(BlendMode.TRANSLUCENT).ambientOcclusion(TriState.FALSE).find();
        }
        return material;
    }
}
