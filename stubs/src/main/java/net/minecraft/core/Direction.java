// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    /** The four sides, in Minecraft's order: north, east, south, west. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override
        public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }

    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };

    private final int x, y, z, data2d;

    Direction(int x, int y, int z, int data2d) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.data2d = data2d;
    }

    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public int get2DDataValue() { return data2d; }
    public int get3DDataValue() { return ordinal(); }

    public static Direction from3DDataValue(int value) { return values()[Math.abs(value % 6)]; }
    public static Direction from2DDataValue(int value) { return BY_2D[Math.abs(value % 4)]; }

    public Axis getAxis() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection getAxisDirection() { return x + y + z > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    /** The next side clockwise seen from above: north, east, south, west. */
    public Direction getClockWise() { return from2DDataValue(data2d + 1); }
    /**
     * For UP and DOWN, getClockWise gives SOUTH here and this gives NORTH, unlike Minecraft, which
     * throws IllegalStateException for either.
     */
    public Direction getCounterClockWise() { return from2DDataValue(data2d + 3); }
}
