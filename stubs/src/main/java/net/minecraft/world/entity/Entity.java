// Stand-in for Minecraft's Entity: a position with a view direction.
// yRot 0 looks south (+z) and 90 west; xRot 90 looks straight down.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int lastId;

    private final int id = ++lastId;
    private double x, y, z;
    public float xRot, yRot;
    public boolean shiftKeyDown, spectator;

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() { return id; }
    /** getId's SRG name. */
    public int m_19879_() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    /**
     * Fixed at 1.62 here; in Minecraft it varies with entity type and pose.
     */
    public float getEyeHeight() { return 1.62F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isSpectator() { return spectator; }

    /**
     * partialTick is ignored here, whereas Minecraft blends the old and new rotation by it.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
