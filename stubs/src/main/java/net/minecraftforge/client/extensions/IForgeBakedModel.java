// Stand-in for Forge's IForgeBakedModel: what Forge adds to every baked model, the quads and passes
// per position and model data.
package net.minecraftforge.client.extensions;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public interface IForgeBakedModel {
    /**
     * Abstract here, where Forge gives getQuads, getRenderTypes and useAmbientOcclusion default
     * bodies.
     */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType);

    ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data);

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    boolean useAmbientOcclusion(BlockState state, RenderType renderType);
}
