// Stand-in for Minecraft's BlockStateModel: a block state's baked model. Fabric's loader injects
// Fabric API's FabricBlockStateModel into it, so every model emits its quads through an emitter.
package net.minecraft.client.renderer.block.dispatch;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;

public interface BlockStateModel extends FabricBlockStateModel {
    /** Bits telling what the model's materials need (bit 1: translucency). */
    int materialFlags();
}
