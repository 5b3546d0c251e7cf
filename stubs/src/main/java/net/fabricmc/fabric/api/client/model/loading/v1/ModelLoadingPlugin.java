// Stand-in for Fabric API's ModelLoadingPlugin: a plugin that each model load initializes, so it
// can hook that load's events.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoading;

@FunctionalInterface
public interface ModelLoadingPlugin {
    static void register(ModelLoadingPlugin plugin) {
        ModelLoading.register(plugin);
    }

    void initialize(Context context);

    interface Context {
        Event<ModelModifier.AfterBakeBlock> modifyBlockModelAfterBake();
    }
}
