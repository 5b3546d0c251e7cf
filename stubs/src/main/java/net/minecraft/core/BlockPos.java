// Stand-in for Minecraft's BlockPos: an integer block position, with a mutable variant.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(Vec3 v) {
        return new BlockPos((int) Math.floor(v.x), (int) Math.floor(v.y), (int) Math.floor(v.z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** Packed as Minecraft does: 26 bits of x, 26 of z, 12 of y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }
    public static int getX(long packed) { return (int) (packed >> 38); }
    public static int getY(long packed) { return (int) (packed << 52 >> 52); }
    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }
    public long asLong() { return asLong(x, y, z); }

    /**
     * This stub always builds a new BlockPos, even for a zero offset, whereas Minecraft returns
     * this.
     */
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction side) { return relative(side, 1); }
    public BlockPos relative(Direction side, int n) {
        return offset(side.getStepX() * n, side.getStepY() * n, side.getStepZ() * n);
    }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos immutable() { return this; }
    /** immutable's SRG name. */
    public BlockPos m_7949_() { return immutable(); }
    public MutableBlockPos mutable() { return new MutableBlockPos(x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        public MutableBlockPos set(BlockPos p) { return set(p.getX(), p.getY(), p.getZ()); }
        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }
        public MutableBlockPos move(Direction side) { return move(side, 1); }
        public MutableBlockPos move(Direction side, int n) {
            return set(x + side.getStepX() * n, y + side.getStepY() * n, z + side.getStepZ() * n);
        }

        @Override
        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
