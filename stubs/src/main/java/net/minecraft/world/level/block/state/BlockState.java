// Stand-in for Minecraft's BlockState: one state of a block, with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BlockState {
    private final Block block;
    private final Map<BooleanProperty, Boolean> values;

    public BlockState(Block block) { this(block, Map.of()); }

    private BlockState(Block block, Map<BooleanProperty, Boolean> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }
    public int getLightEmission() { return block.lightEmission(); }
    public boolean canOcclude() { return block.canOcclude(); }
    public boolean blocksMotion() { return block.hasCollision(); }
    /** A pane's collision is its thin post, any other solid block's the whole cube. */
    public boolean isCollisionShapeFullBlock(BlockGetter view, BlockPos pos) {
        // Judged by block type alone, where Minecraft reads the collision shape.
        return block.hasCollision() && !(block instanceof IronBarsBlock);
    }
    public boolean isSolidRender(BlockGetter view, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(view, pos); }
    /**
     * Always false here, where Minecraft's block properties can turn it on.
     */
    public boolean emissiveRendering(BlockGetter view, BlockPos pos) { return false; }

    public Boolean getValue(BooleanProperty property) {
        Boolean value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No " + property.name() + " on " + this);
        return value;
    }

    public BlockState setValue(BooleanProperty property, Boolean value) {
        // A missing property is added, where Minecraft throws, and each call makes a new state, so
        // compare with equals.
        Map<BooleanProperty, Boolean> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, Map.copyOf(changed));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return BuiltInRegistries.BLOCK.getKey(block) + (values.isEmpty() ? "" : values.toString()); }
}
