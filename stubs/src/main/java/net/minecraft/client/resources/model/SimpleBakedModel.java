// Stand-in for Minecraft's SimpleBakedModel (older model API): a block model whose quads all lie on
// one chunk pass, with no cull face.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public class SimpleBakedModel implements BakedModel {
    private final RenderType pass;
    private final List<BakedQuad> quads;

    public SimpleBakedModel(RenderType pass, List<BakedQuad> quads) {
        this.pass = pass;
        this.quads = quads;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        return side == null && renderType == pass ? quads : List.of();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return ChunkRenderTypeSet.of(pass);
    }

    /**
     * Always true in this stub, where Minecraft's SimpleBakedModel returns the ambient-occlusion
     * flag it was built with.
     */
    @Override
    public boolean useAmbientOcclusion(BlockState state, RenderType renderType) { return true; }
}
