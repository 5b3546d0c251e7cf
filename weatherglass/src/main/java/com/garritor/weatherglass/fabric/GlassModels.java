/*
 * Hooks into Fabric model loading so every block state model, after baking, passes through wrap,
 * which returns non-candidates untouched and wraps the rest in WeatherGlassModel. Film sprites are
 * resolved through the current baker's materials and cached until a different baker arrives.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.client.FilmLayout;
import com.garritor.weatherglass.client.GlassBlocks;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.resources.Identifier;

/** Wraps every eligible block's baked model. */
public final class GlassModels implements ModelLoadingPlugin {
    private static final Identifier AFTER_ALL = Identifier.fromNamespaceAndPath("weatherglass", "after_all_wrapping");

    private MaterialBaker bakerOfFilms;
    private FilmLayout.Films films;

    @Override
    public void initialize(Context context) {
        GlassBlocks.startWrapping();
        // AFTER_ALL is ordered after Fabric's last wrap phase, so this wrapper goes around models
        // that other modifiers have already wrapped.
        context.modifyBlockModelAfterBake().addPhaseOrdering(ModelModifier.WRAP_LAST_PHASE, AFTER_ALL);
        context.modifyBlockModelAfterBake().register(AFTER_ALL, this::wrap);
    }

    private BlockStateModel wrap(BlockStateModel model, ModelModifier.AfterBakeBlock.Context context) {
        if (!GlassBlocks.candidate(context.state())) {
            return model;
        }
        // Each wrapped block is reported to GlassBlocks, whose wrapping pass was started in
        // initialize.
        GlassBlocks.wrapped(context.state().getBlock());
        return new WeatherGlassModel(model, GlassBlocks.isPane(context.state()), films(context.baker().materials()));
    }

    /**
     * Synchronized so the baker check and both cached fields change together; films are rebuilt
     * only when the baker differs by identity from the last one.
     */
    private synchronized FilmLayout.Films films(MaterialBaker materials) {
        if (materials != bakerOfFilms) {
            films = FilmLayout.films(id -> materials.get(
                    new Material(id, true), () -> "weatherglass film"));
            bakerOfFilms = materials;
        }
        return films;
    }
}
