// Stand-in for Minecraft's BlockStateModel: a block state's baked model. Fabric's loader injects
// Fabric API's FabricBlockStateModel into it, so every model emits its quads through an emitter;
// NeoForge adds its IBlockStateModelExtension (parts, particle material and flags in the level).
package net.minecraft.client.renderer.block.dispatch;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.neoforged.neoforge.client.extensions.IBlockStateModelExtension;

public interface BlockStateModel extends FabricBlockStateModel, IBlockStateModelExtension {
    /** Bits telling what the model's materials need (bit 1: translucency). */
    int materialFlags();
}
