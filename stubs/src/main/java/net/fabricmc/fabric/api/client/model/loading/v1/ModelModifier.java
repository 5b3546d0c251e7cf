// Stand-in for Fabric API's ModelModifier: the phases of the model modifier events, and the
// modifier that sees each block state's model once it is baked.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelModifier {
    /** The last of the wrapping phases, after the default phase. */
    public static final Identifier WRAP_LAST_PHASE = Identifier.fromNamespaceAndPath("fabric", "wrap_last");

    private ModelModifier() {}

    @FunctionalInterface
    public interface AfterBakeBlock {
        /** The model to use for the state: the one given, or one that replaces or wraps it. */
        BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

        interface Context {
            BlockState state();

            ModelBaker baker();
        }
    }
}
