// Stand-in for Minecraft's ClientLevel: a small level held in memory, with its blocks, weather,
// clock, biome and light. Set it up as the game would have it, for example a rainy night:
//   ClientLevel level = new ClientLevel();
//   level.setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState());
//   level.rain = 1; level.dayTime = 18000;
//   Minecraft.getInstance().level = level;
// Sky light is 15 under open sky (nothing opaque above) and 0 otherwise; block light falls off by
// one a block from each block that gives light. Every block is loaded; the level ends below at MIN_Y.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level implements BlockAndTintGetter {
    public static final int MIN_Y = -64;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create(0);
    /** Rain and thunder strength, 0..1. */
    public float rain, thunder;
    /** Ticks since the world began, and the time of day (0 sunrise, 18000 midnight). */
    public long gameTime, dayTime;
    public Holder<Biome> biome = Holder.direct(new Biome(Biome.Precipitation.RAIN));
    public DimensionType dimensionType = new DimensionType(false);

    public ClientLevel() { super(OVERWORLD); }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.getBlock() == Blocks.AIR) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override
    public int getBlockLight(BlockPos pos) {
        int light = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos at = e.getKey();
            // Distance here counts through any block; in the game opaque blocks stop block light.
            int d = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
            light = Math.max(light, e.getValue().getLightEmission() - d);
        }
        return light;
    }

    @Override
    public int getSkyLight(BlockPos pos) {
        // Sky light is all or nothing here; in the game it also dims through water and leaves and
        // spreads in under overhangs.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet())
            if (e.getKey().getX() == pos.getX() && e.getKey().getZ() == pos.getZ() && e.getKey().getY() > pos.getY()
                    && e.getValue().canOcclude()) return 0;
        return 15;
    }

    /** The y just above the highest block the heightmap counts in a column, or MIN_Y. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = MIN_Y;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet())
            if (e.getKey().getX() == x && e.getKey().getZ() == z && type.isOpaque().test(e.getValue()))
                top = Math.max(top, e.getKey().getY() + 1);
        return top;
    }

    public float getRainLevel(float partialTick) { return rain; }
    public float getThunderLevel(float partialTick) { return thunder * rain; }
    public boolean isThundering() { return getThunderLevel(1) > 0.9F; }
    public boolean canHaveWeather() { return !dimensionType.hasFixedTime(); }
    /** Night, or a thunderstorm, where the sky has a day. */
    public boolean isDarkOutside() {
        long time = Math.floorMod(dayTime, 24000L);
        return !dimensionType.hasFixedTime() && (time >= 13000 && time < 23000 || isThundering());
    }
    public DimensionType dimensionType() { return dimensionType; }
    public long getDefaultClockTime() { return dayTime; }
    public long getGameTime() { return gameTime; }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public int getSeaLevel() { return 63; }
    public RandomSource getRandom() { return random; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    /**
     * Particles are dropped here; Minecraft's ClientLevel spawns them.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override
    public boolean isClientSide() { return true; }

    /** The first block with collision that the line from..to enters, each counted as a whole cube. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), d = context.getTo().subtract(from);
        int[] cell = { (int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z) };
        double[] start = { from.x, from.y, from.z }, dir = { d.x, d.y, d.z }, next = new double[3], step = new double[3];
        Direction[] enter = { Direction.WEST, Direction.DOWN, Direction.NORTH };
        for (int a = 0; a < 3; a++) {
            step[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[a]);
            next[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY
                    : (dir[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * step[a];
        }
        while (true) {
            // The cell the line starts in is never tested here, unlike the game's clip, which
            // tests that block first.
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            double t = next[a];
            // A miss always faces UP here; the game's miss faces the direction nearest to the line
            // pointing back toward its start.
            if (t > 1) return BlockHitResult.miss(context.getTo(), Direction.UP, BlockPos.containing(context.getTo()));
            cell[a] += dir[a] > 0 ? 1 : -1;
            next[a] += step[a];
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (getBlockState(pos).getBlock().hasCollision())
                return new BlockHitResult(from.add(d.scale(t)), dir[a] > 0 ? enter[a] : enter[a].getOpposite(), pos, false);
        }
    }
}
