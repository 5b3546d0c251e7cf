// Stand-in for Minecraft's AABB: an axis-aligned box in the world.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(BlockPos pos) {
        minX = pos.getX();
        minY = pos.getY();
        minZ = pos.getZ();
        maxX = minX + 1;
        maxY = minY + 1;
        maxZ = minZ + 1;
    }
}
