package com.garritor.weatherglass.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * What is outside a windowpane, read from the client level: the weather of the biome in front
 * of the pane and whether the open sky reaches down to it.
 */
public final class RainExposure {

    /** Deepest offset behind the pane we look for what is (or clips) the outside. */
    public static final int REACH = 3;

    /**
     * Bit values OR-ed into check's result; 0 (WALL) means the side is closed.
     */
    public static final int OPEN = 0x1;     //open air on the outside
    public static final int REACHED = 0x2;  //open sky down to the pane itself, drops may land on the glass
    public static final int COLD = 0x4;     //snowfall outdoors
    public static final int RAINY = 0x8;    //rainfall outdoors
    public static final int DUSTY = 0x10;   //dry outdoors under a sky
    public static final int RED = 0x20;     //badlands outdoors

    private static final int WALL = 0;       //solid or glass right in front of the frame
    private static final int OPEN_LANE = 1;  //air at this offset, the sky is not reached yet
    private static final int SKY = 2;        //the lane reaches the open sky

    /** Biome overrides known to the client mesh, null where there is none. */
    @FunctionalInterface
    public interface MeshBiomes {
        @Nullable
        Holder<Biome> at(BlockAndTintGetter view, BlockPos pos);
    }

    public static MeshBiomes meshBiomes = (view, pos) -> null;

    private RainExposure() {}

    /** Outside flags for the given side of a windowpane, 0 when it is closed. */
    public static int check(BlockAndTintGetter view, BlockPos pos, Direction side) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level, every side counts as closed.
        if (level == null) return WALL;
        BlockPos front = pos.relative(side);
        if (closes(view, front)) return WALL; //glass or a solid block closing the frame
        int result = OPEN;
        // An override from meshBiomes wins; the level's biome is only the fallback.
        Holder<Biome> biome = meshBiomes.at(view, front);
        if (biome == null) biome = level.getBiome(front);
        Biome.Precipitation precipitation = biome.value().getPrecipitationAt(front);
        if (precipitation == Biome.Precipitation.SNOW) result |= COLD;
        else if (precipitation == Biome.Precipitation.RAIN) result |= RAINY;
        else if (biome.is(BiomeTags.IS_BADLANDS)) result |= DUSTY | RED;
        else if (!(level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling())) {
            // Returns before the lane search, so only OPEN is set and REACHED never is.
            return result; //no sky light or a ceiling: never dusty
        } else result |= DUSTY;
        BlockPos.MutableBlockPos cell = front.mutable();
        // Depth 1 is front itself; each further depth is one block farther out, up to REACH cells.
        for (int depth = 1; depth <= REACH; depth++) {
            if (depth > 1) cell.move(side);
            int lane = lane(view, level, cell, false);
            if (lane == SKY) return result | REACHED;
            // A wall before the sky keeps OPEN and the weather flags but not REACHED.
            if (lane == WALL) return result;
        }
        return result;
    }

    /** How open the two-block lane at this cell is, one of WALL, OPEN_LANE and SKY. */
    private static int lane(BlockAndTintGetter view, ClientLevel level, BlockPos cell, boolean glassBlocks) {
        BlockPos above = cell.above();
        boolean low = free(view.getBlockState(cell), glassBlocks);
        boolean high = free(view.getBlockState(above), glassBlocks);
        if (!low && !high) return WALL;
        // MOTION_BLOCKING gives the Y just above the highest blocking block, so a cell at or above
        // it has nothing overhead that stops rain.
        int sky = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cell.getX(), cell.getZ());
        // Either cell of the lane counts. Example: with a heightmap value of 70, a blocked cell at
        // Y 69 under a free cell at Y 70 gives SKY.
        if ((low && cell.getY() >= sky) || (high && above.getY() >= sky)) return SKY;
        return OPEN_LANE;
    }

    /** A block the sky can be reached through; with glassBlocks, glass is in the way too. */
    private static boolean free(BlockState state, boolean glassBlocks) {
        return !blocksRain(state) && (!glassBlocks || !GlassBlocks.is(state));
    }

    /** Whether rain falls on top of this block. */
    public static boolean rainsOnTop(BlockAndTintGetter view, BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        // The height is one above the topmost blocking block. Example: for pos Y 64, a height of
        // 65 means pos is the top and it rains on it; 66 means something above covers it.
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY() + 1) return false;
        Holder<Biome> biome = meshBiomes.at(view, pos);
        if (biome == null) biome = level.getBiome(pos);
        return biome.value().getPrecipitationAt(pos.above()) == Biome.Precipitation.RAIN;
    }

    /** Steps searched for the open sky on either side of the glass. */
    public static final int SKY_SEARCH = 8;

    /** On the outside of the glass within a few blocks, not in a room with a small window. */
    public static boolean outside(BlockAndTintGetter view, BlockPos pos, Direction side) {
        int here = skyDistance(view, pos, side);
        // A tie goes to this side. If this side is beyond SKY_SEARCH, the result is false whatever
        // the other side gives.
        return here <= SKY_SEARCH && here <= skyDistance(view, pos, side.getOpposite()); //the nearer opening wins
    }

    /** Steps to the open sky on this side, SKY_SEARCH + 1 when walled in or too far. */
    private static int skyDistance(BlockAndTintGetter view, BlockPos pos, Direction side) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return SKY_SEARCH + 1;
        BlockPos.MutableBlockPos cell = pos.mutable();
        for (int depth = 1; depth <= SKY_SEARCH; depth++) {
            cell.move(side);
            // a closed first block means there is no opening on this side
            if (depth == 1 && closes(view, cell)) return SKY_SEARCH + 1;
            int lane = lane(view, level, cell, true); //glass counts as wall here
            if (lane == SKY) return depth;
            if (lane == WALL) return SKY_SEARCH + 1;
        }
        return SKY_SEARCH + 1;
    }

    /** Bits top, bottom, clockwise side, counter-clockwise side: which neighbours are not glass. */
    public static int windowEdges(BlockAndTintGetter view, BlockPos pos, Direction side) {
        int mask = 0;
        // Bits are 1 top, 2 bottom, 4 clockwise, 8 counter-clockwise; 0 means glass on all four
        // sides.
        if (!GlassBlocks.is(view.getBlockState(pos.above()))) mask |= 0b0001;
        if (!GlassBlocks.is(view.getBlockState(pos.below()))) mask |= 0b0010;
        if (!GlassBlocks.is(view.getBlockState(pos.relative(side.getClockWise())))) mask |= 0b0100;
        if (!GlassBlocks.is(view.getBlockState(pos.relative(side.getCounterClockWise())))) mask |= 0b1000;
        return mask;
    }

    /** A pane closes the frame too, and a solid block sealing it is not an opening either. */
    private static boolean closes(BlockAndTintGetter view, BlockPos front) {
        BlockState state = view.getBlockState(front);
        // Only a full collision shape closes; a block with a partial shape still leaves an
        // opening.
        return GlassBlocks.is(state) || state.isCollisionShapeFullBlock(view, front);
    }

    /** Rain catches on this block. */
    private static boolean blocksRain(BlockState state) {
        // This is the same test the MOTION_BLOCKING heightmap uses, so free cells agree with the
        // sky height read in lane.
        return Heightmap.Types.MOTION_BLOCKING.isOpaque().test(state);
    }

}
