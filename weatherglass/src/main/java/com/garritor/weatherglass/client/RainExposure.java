package com.garritor.weatherglass.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Decides for a glass face whether the weather reaches it, and what kind of weather it is.
 */
public final class RainExposure {
    /** How many blocks out from a face open sky is looked for. */
    public static final int REACH = 3;
    /** The face is not closed off by glass or a full block in front of it. */
    public static final int OPEN = 1;
    /** Open sky lies within REACH blocks in front of the face. */
    public static final int REACHED = 2;
    /** The precipitation there is snow. */
    public static final int COLD = 4;
    /** The precipitation there is rain. */
    public static final int RAINY = 8;
    /** No precipitation there, but dust. */
    public static final int DUSTY = 16;
    /** Badlands: the dust is red. */
    public static final int RED = 32;

    /**
     * A hook giving the biome at a pos as the mesh being built sees it. The default gives
     * null: ask the level.
     */
    public static MeshBiomes meshBiomes = (view, pos) -> null;
    /**
     * Both the cell and the one above it block rain.
     */
    private static final int WALL = 0;
    /** The lane is free but not yet under open sky. */
    private static final int OPEN_LANE = 1;
    /** The lane is free and under open sky. */
    private static final int SKY = 2;

    /** How far out from each side of a pane open sky is searched. */
    public static final int SKY_SEARCH = 8;

    private RainExposure() {
    }

    /**
     * The flags of a face: 0 when there is no level or the face is closed off, otherwise OPEN
     * with the kind of weather, plus REACHED when open sky is within REACH.
     */
    public static int check(BlockAndTintGetter view, BlockPos pos, Direction side) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0;
        }

        BlockPos front = pos.relative(side);
        if (closes(view, front)) {
            return 0; // closed off right in front
        }

        int flags = OPEN;
        // The mesh's biome first, the level's otherwise.
        Holder<Biome> biome = meshBiomes.at(view, front);
        if (biome == null) {
            biome = level.getBiome(front);
        }

        Biome.Precipitation precipitation = biome.value().getPrecipitationAt(front, level.getSeaLevel());
        if (precipitation == Biome.Precipitation.SNOW) {
            flags |= COLD;
        } else if (precipitation == Biome.Precipitation.RAIN) {
            flags |= RAINY;
        } else if (biome.is(BiomeTags.IS_BADLANDS)) {
            flags |= RED | DUSTY;
        } else if (!level.canHaveWeather()) {
            // In a dimension without weather, the result is OPEN alone (1): no kind and no
            // REACHED.
            return flags;
        } else {
            flags |= DUSTY;
        }

        // Look up to REACH blocks out for open sky.
        BlockPos.MutableBlockPos cell = front.mutable();
        // d = 1 is the front cell itself, so the cells looked at are front, front + 1 and front +
        // 2.
        for (int d = 1; d <= REACH; d++) {
            if (d > 1) {
                cell.move(side);
            }

            // Glass does not block the lane here. The front cell was already checked by closes.
            int lane = lane(view, level, cell, false);
            if (lane == SKY) {
                return flags | REACHED;
            }

            if (lane == WALL) {
                // Sky beyond a wall does not count.
                return flags;
            }
        }

        return flags;
    }

    /**
     * WALL when both the cell and the one above it are blocked, SKY when a free one of them is
     * at or above the rain heightmap, OPEN_LANE otherwise. With glassBlocks, glass blocks too.
     */
    private static int lane(BlockAndTintGetter view, ClientLevel level, BlockPos cell, boolean glassBlocks) {
        BlockPos above = cell.above();
        boolean low = free(view.getBlockState(cell), glassBlocks);
        boolean high = free(view.getBlockState(above), glassBlocks);
        if (!low && !high) {
            return WALL;
        }

        int sky = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cell.getX(), cell.getZ());
        // MOTION_BLOCKING gives the y just above the highest blocking block, so a free cell at or
        // above it is under open sky. Either of the two cells is enough.
        return (low && cell.getY() >= sky) || (high && above.getY() >= sky) ? SKY : OPEN_LANE;
    }

    private static boolean free(BlockState state, boolean glassBlocks) {
        return !blocksRain(state) && (!glassBlocks || !GlassBlocks.is(state));
    }

    /**
     * Whether rain falls onto the top of the block at pos.
     */
    public static boolean rainsOnTop(BlockAndTintGetter view, BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // The top of the block is at y + 1. Rain reaches it only when the heightmap is not above
        // that.
        if (level == null || level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY() + 1) {
            return false;
        }

        Holder<Biome> biome = meshBiomes.at(view, pos);
        if (biome == null) {
            biome = level.getBiome(pos);
        }

        // Taken at the cell above, where the rain lands, since precipitation can depend on height.
        return biome.value().getPrecipitationAt(pos.above(), level.getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    /**
     * Whether open sky is within SKY_SEARCH on this side and no farther than on the opposite side.
     */
    public static boolean outside(BlockAndTintGetter view, BlockPos pos, Direction side) {
        int here = skyDistance(view, pos, side);
        // Ties count for both sides. SKY_SEARCH + 1 (9) means no sky, which fails the first test.
        return here <= SKY_SEARCH && here <= skyDistance(view, pos, side.getOpposite());
    }

    /**
     * The distance of the first open sky out along side, glass counting as blocking, or
     * SKY_SEARCH + 1 when there is none within SKY_SEARCH.
     */
    private static int skyDistance(BlockAndTintGetter view, BlockPos pos, Direction side) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return SKY_SEARCH + 1;
        }

        BlockPos.MutableBlockPos cell = pos.mutable();
        for (int d = 1; d <= SKY_SEARCH; d++) {
            cell.move(side);
            // closes is checked only for the adjacent cell. Farther cells rely on lane with glass
            // blocking.
            if (d == 1 && closes(view, cell)) {
                return SKY_SEARCH + 1; // closed off right in front
            }

            // Glass blocks here, so sky seen only through another pane does not count.
            int lane = lane(view, level, cell, true);
            if (lane == SKY) {
                return d;
            }

            if (lane == WALL) {
                return SKY_SEARCH + 1;
            }
        }

        return SKY_SEARCH + 1;
    }

    /**
     * A bit mask of the neighbours that are not glass: 1 above, 2 below, 4 clockwise and
     * 8 counter-clockwise of side.
     */
    public static int windowEdges(BlockAndTintGetter view, BlockPos pos, Direction side) {
        int mask = 0;
        if (!GlassBlocks.is(view.getBlockState(pos.above()))) mask |= 1;
        if (!GlassBlocks.is(view.getBlockState(pos.below()))) mask |= 2;
        if (!GlassBlocks.is(view.getBlockState(pos.relative(side.getClockWise())))) mask |= 4;
        if (!GlassBlocks.is(view.getBlockState(pos.relative(side.getCounterClockWise())))) mask |= 8;
        // For example, glass above and below with other blocks on both sides gives 4 | 8 = 12.
        return mask;
    }

    /**
     * Whether glass or a block with a full collision shape stands in front.
     */
    private static boolean closes(BlockAndTintGetter view, BlockPos front) {
        BlockState state = view.getBlockState(front);
        return GlassBlocks.is(state) || state.isCollisionShapeFullBlock(view, front);
    }

    private static boolean blocksRain(BlockState state) {
        // Uses the heightmap's own test, so "blocks rain" matches what the rain heightmap in lane
        // counts.
        return Heightmap.Types.MOTION_BLOCKING.isOpaque().test(state);
    }

    /**
     * The biome of a pos in the mesh view, or null to ask the level.
     */
    @FunctionalInterface
    public interface MeshBiomes {
        @Nullable
        Holder<Biome> at(BlockAndTintGetter view, BlockPos pos);
    }
}
