/*
 * Adds a film overlay to a block's model without changing the model's own parts. On each
 * collectParts call it lets the wrapped model add its parts first. For glass states it then
 * records the outlines of those parts' translucent quads. It asks FilmLayout for film faces, has
 * FilmClip cut each one against those outlines, and bakes what is left into one extra part. Both
 * materialFlags variants OR flag bit 1 into the wrapped model's flags.
 */
package com.garritor.weatherglass.neoforge;

import com.garritor.weatherglass.client.FilmClip;
import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Wraps the block's real model and adds the interference film quads as an
 * extra part, leaving the original parts untouched.
 */
public final class NeoGlassModel extends DelegateBlockStateModel {
    /**
     * Passed straight to FilmLayout.emit on every collectParts call; WeatherGlassNeoForge sets it
     * from GlassBlocks.isPane when wrapping.
     */
    private final boolean pane;
    private final FilmLayout.Films films;
    /**
     * Built once per bake and shared by all wrapped models; the film handed to the emit callback
     * is the key used to pick each quad's material info.
     */
    private final Map<Material.Baked, BakedQuad.MaterialInfo> infos;

    public NeoGlassModel(BlockStateModel delegate, boolean pane, FilmLayout.Films films,
                         Map<Material.Baked, BakedQuad.MaterialInfo> infos) {
        super(delegate);
        this.pane = pane;
        this.films = films;
        this.infos = infos;
    }

    @Override
    public void collectParts(
        BlockAndTintGetter level,
        BlockPos pos,
        BlockState state,
        RandomSource random,
        List<BlockStateModelPart> parts
    ) {
        // Taken before the delegate adds anything, so the scan below visits only the delegate's
        // parts and not parts the caller had already put in the list.
        int first = parts.size();
        super.collectParts(level, pos, state, random, parts);
        // For glass blocks, note the delegate's translucent quads so the film
        // can be clipped around them.
        List<FilmClip.Rect> glass = new ArrayList<>();
        if (GlassBlocks.is(state)) {
            for (int p = first; p < parts.size(); p++) {
                BlockStateModelPart part = parts.get(p);
                // The bound is inclusive: i values 0 to 5 map to the six directions, and 6 maps to
                // null, the unculled list, so every quad of the part is seen.
                for (int i = 0; i <= 6; i++) {
                    Direction side = i < 6 ? Direction.from3DDataValue(i) : null;
                    for (BakedQuad quad : part.getQuads(side)) {
                        // Only translucent-layer quads become clip outlines; opaque or cutout
                        // quads of the same part do not clip the film.
                        if (quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) {
                            FilmClip.note(glass,
                                v -> quad.position(v).x(),
                                v -> quad.position(v).y(),
                                v -> quad.position(v).z());
                        }
                    }
                }
            }
        }
        // One-element array so the lambda can create the builder lazily, since a lambda cannot
        // reassign a captured local; it stays null when nothing survives clipping.
        QuadCollection.Builder[] quads = new QuadCollection.Builder[1];
        // Runs the film callback for each face FilmLayout produces; the cull predicate always
        // returns false for a null side, so such faces are never dropped here.
        FilmLayout.emit(level, pos, state, pane,
            // Film faces hidden by the neighbouring block are skipped.
            side -> side != null && !Block.shouldRenderFace(state, level.getBlockState(pos.relative(side)), side),
            films,
            (filmVertices, filmLight, face, cull, film) -> FilmClip.clip(
                filmVertices, filmLight, glass, (vertices, light) -> {
                    // Created on the first quad that survives clipping, so a block whose film is
                    // entirely clipped away gets no extra part.
                    if (quads[0] == null) {
                        quads[0] = new QuadCollection.Builder();
                    }
                    // The film sprite selects the translucent MaterialInfo prepared in
                    // wrapGlassModels.
                    BakedQuad quad = quad(vertices, face, infos.get(film));
                    // Faces with no cull direction are always drawn; the rest are keyed by
                    // direction, so they can be skipped when that side is hidden.
                    if (cull == null) {
                        quads[0].addUnculledFace(quad);
                    } else {
                        quads[0].addCulledFace(cull, quad);
                    }
                }));
        // No builder means no film quads survived clipping, and the parts list keeps only the
        // delegate's parts.
        if (quads[0] != null) {
            // Particles use the delegate's particle material.
            parts.add(new FilmPart(quads[0].build(), delegate.particleMaterial(level, pos, state)));
        }
    }

    /** Builds a baked quad from four vertices of x, y, z, u, v, with the UVs
     * mapped into the film sprite. */
    private static BakedQuad quad(float[] vertices, Direction face, BakedQuad.MaterialInfo info) {
        // Each vertex takes five floats, so a quad needs 20 entries; vertex 0 is at index 0 and
        // vertex 3 at index 15.
        TextureAtlasSprite sprite = info.sprite();
        return new BakedQuad(
            position(vertices, 0), position(vertices, 1), position(vertices, 2), position(vertices, 3),
            uv(vertices, 0, sprite), uv(vertices, 1, sprite), uv(vertices, 2, sprite), uv(vertices, 3, sprite),
            face,
            info);
    }

    private static Vector3f position(float[] vertices, int index) {
        // The stride is 5 floats per vertex, so vertex 2 reads x, y and z from entries 10, 11 and
        // 12.
        return new Vector3f(vertices[index * 5], vertices[index * 5 + 1], vertices[index * 5 + 2]);
    }

    private static long uv(float[] vertices, int index, TextureAtlasSprite sprite) {
        // Entries 3 and 4 of each vertex are the film's own UVs; getU and getV move them into the
        // sprite's area of the atlas before they are packed into one long.
        return UVPair.pack(
            sprite.getU(vertices[index * 5 + 3]),
            sprite.getV(vertices[index * 5 + 4]));
    }

    @Override
    @Deprecated
    public int materialFlags() {
        // This variant has no state to check, so it always sets bit 1, unlike the position-aware
        // variant below.
        return super.materialFlags() | 1;
    }

    @Override
    public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // Sets bit 1 only for states GlassBlocks.is accepts; other wrapped states pass the
        // delegate's flags through unchanged.
        return super.materialFlags(level, pos, state)
            | (GlassBlocks.is(state) ? 1 : 0);
    }

    /** The emitted film quads as an extra model part. */
    private record FilmPart(QuadCollection quads, Material.Baked particle) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            return quads.getQuads(side);
        }

        public boolean useAmbientOcclusion() {
            // Film quads never get ambient occlusion, whatever the delegate uses.
            return false;
        }

        public Material.Baked particleMaterial() {
            return particle;
        }

        public int materialFlags() {
            // The flags come from the built quad collection, not from the delegate.
            return quads.materialFlags();
        }
    }
}
