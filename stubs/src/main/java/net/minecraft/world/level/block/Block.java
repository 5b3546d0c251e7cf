// Stand-in for Minecraft's Block: a block type with its collision, occlusion, light and tags.
// Its id is its key in BuiltInRegistries.BLOCK. Set up another mod's glass as the game would:
//   Registry.register(BuiltInRegistries.BLOCK, "somemod:blue_glass", new Block(Block.Properties.of().noOcclusion()));
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Properties properties;
    /** The tags the block is in. */
    public final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState state = createState();
    private Item item;

    public Block(Properties properties) { this.properties = properties; }

    protected BlockState createState() { return new BlockState(this); }

    public BlockState defaultBlockState() { return state; }
    public boolean hasCollision() { return properties.collision; }
    public boolean canOcclude() { return properties.occlusion; }
    public int lightEmission() { return properties.light; }

    /** The name by its translation key, block.<namespace>.<path>. */
    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    /** The block's item, made on first use. */
    public Item asItem() {
        // Makes an item for any block, where Minecraft gives blocks with no item the air item.
        if (item == null) item = new BlockItem(this);
        return item;
    }

    /** Whether the face toward the neighbour shows: not behind an opaque block nor the same see-through one. */
    public static boolean shouldRenderFace(BlockState state, BlockState neighbour, Direction face) {
        // Tests whole blocks only, where Minecraft also compares the two faces' occlusion shapes
        // and lets a block hide faces through skipRendering.
        return !neighbour.canOcclude() && !(neighbour.getBlock() == state.getBlock() && !state.canOcclude());
    }

    /** The older API's form: the neighbour is read from the level. */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        return shouldRenderFace(state, level.getBlockState(neighbourPos), face);
    }

    public static final class Properties {
        boolean collision = true, occlusion = true;
        int light;

        public static Properties of() { return new Properties(); }

        public Properties noCollission() {
            collision = false;
            occlusion = false;
            return this;
        }

        public Properties noOcclusion() {
            occlusion = false;
            return this;
        }

        /**
         * Takes one fixed level, where Minecraft's takes a function of the block state.
         */
        public Properties lightLevel(int light) {
            this.light = light;
            return this;
        }
    }
}
