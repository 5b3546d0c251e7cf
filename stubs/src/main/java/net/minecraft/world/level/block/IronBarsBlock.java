// Stand-in for Minecraft's IronBarsBlock, the pane shape: a thin post joined to its four sides.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class IronBarsBlock extends Block {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = Map.of(
            Direction.NORTH, new BooleanProperty("north"), Direction.EAST, new BooleanProperty("east"),
            Direction.SOUTH, new BooleanProperty("south"), Direction.WEST, new BooleanProperty("west"));

    public IronBarsBlock(Properties properties) { super(properties.noOcclusion()); }

    @Override
    protected BlockState createState() {
        BlockState state = new BlockState(this);
        // Only the four sides, all false, where Minecraft's pane state also has waterlogged.
        for (BooleanProperty side : PROPERTY_BY_DIRECTION.values()) state = state.setValue(side, false);
        return state;
    }
}
