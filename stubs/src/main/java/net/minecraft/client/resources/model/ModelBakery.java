// Stand-in for Minecraft's ModelBakery: bakes each block state's model, boxes with faces (a full
// cube, or a pane's post with an arm toward each side it joins), and the materials that models ask
// for, from the block atlas; and, for the Forge part, the older API's models by model id.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBakery implements ModelBaker {
    private static final float NEAR = 7 / 16F, FAR = 9 / 16F;

    private final MaterialBaker materials;

    /** What a bake gives: each block state's model. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {}

    public ModelBakery(TextureAtlas atlas) { materials = (material, name) -> new Material.Baked(atlas.getSprite(material.texture())); }

    @Override
    public MaterialBaker materials() { return materials; }

    public Map<BlockState, BlockStateModel> bakeBlockStateModels(List<BlockState> states) {
        Map<BlockState, BlockStateModel> models = new LinkedHashMap<>();
        for (BlockState state : states) {
            List<float[]> boxes = new ArrayList<>();
            if (state.getBlock() instanceof IronBarsBlock) {
                boxes.add(new float[] { NEAR, 0, NEAR, FAR, 1, FAR });
                IronBarsBlock.PROPERTY_BY_DIRECTION.forEach((side, joined) -> {
                    if (state.getValue(joined)) {
                        int x = side.getStepX(), z = side.getStepZ();
                        boxes.add(new float[] { x < 0 ? 0 : x > 0 ? FAR : NEAR, 0, z < 0 ? 0 : z > 0 ? FAR : NEAR,
                                                x < 0 ? NEAR : x > 0 ? 1 : FAR, 1, z < 0 ? NEAR : z > 0 ? 1 : FAR });
                    }
                });
            } else {
                boxes.add(new float[] { 0, 0, 0, 1, 1, 1 });
            }
            models.put(state, new Boxes(boxes, state.canOcclude() ? 0 : 1));
        }
        return models;
    }

    /**
     * The bake under the older model API that the Forge part uses: each registered block's state
     * model (variant "") and item model (variant "inventory") by model id, with no quads of their own.
     */
    public Map<ResourceLocation, BakedModel> getBakedTopLevelModels() {
        Map<ResourceLocation, BakedModel> models = new LinkedHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            for (String variant : new String[] { "", "inventory" }) {
                models.put(new ModelResourceLocation(id.getNamespace(), id.getPath(), variant),
                        new SimpleBakedModel(RenderType.solid(), List.of()));
            }
        }
        return models;
    }

    /** The faces of boxes given as {x0, y0, z0, x1, y1, z1}; a face on the block's edge culls with it. */
    private record Boxes(List<float[]> boxes, int materialFlags) implements BlockStateModel {
        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter view, BlockPos pos, BlockState state,
                              RandomSource random, Predicate<Direction> cullTest) {
            for (float[] box : boxes) {
                for (Direction face : Direction.values()) {
                    int axis = face.getAxis().ordinal(), u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
                    float plane = box[face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axis + 3 : axis];
                    Direction cull = plane == 0 || plane == 1 ? face : null;
                    if (cull != null && cullTest.test(cull)) continue;
                    for (int i = 0; i < 4; i++) {
                        float[] at = new float[3];
                        at[axis] = plane;
                        at[u] = box[i < 2 ? u : u + 3];
                        at[v] = box[i == 1 || i == 2 ? v + 3 : v];
                        emitter.pos(i, at[0], at[1], at[2]);
                    }
                    // Only corner positions and faces are set, with no sprite, UV or color, unlike
                    // Minecraft's baked block models.
                    emitter.nominalFace(face).cullFace(cull);
                    emitter.emit();
                }
            }
        }
    }
}
