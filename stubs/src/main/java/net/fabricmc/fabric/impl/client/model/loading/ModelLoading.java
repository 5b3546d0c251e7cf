// Stand-in for Fabric API's model loading internals: the registered plugins, run at each model
// load over the block state models that the game has baked.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelLoading {
    private static final List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    private ModelLoading() {}

    public static void register(ModelLoadingPlugin plugin) { PLUGINS.add(plugin); }

    /** One model load: initializes every plugin, then passes each baked model through the modifiers. */
    public static Map<BlockState, BlockStateModel> afterBake(Map<BlockState, BlockStateModel> baked, ModelBaker baker) {
        Event<ModelModifier.AfterBakeBlock> afterBake = new Event<>(modifiers -> (model, context) -> {
            for (ModelModifier.AfterBakeBlock modifier : modifiers) {
                model = modifier.modifyModelAfterBake(model, context);
            }
            return model;
        }, Event.DEFAULT_PHASE, ModelModifier.WRAP_LAST_PHASE);
        PLUGINS.forEach(plugin -> plugin.initialize(() -> afterBake));
        Map<BlockState, BlockStateModel> models = new LinkedHashMap<>();
        baked.forEach((state, model) -> models.put(state,
                afterBake.invoker().modifyModelAfterBake(model, new Context(state, baker))));
        return models;
    }

    private record Context(BlockState state, ModelBaker baker) implements ModelModifier.AfterBakeBlock.Context {
    }
}
