package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Frosted glass faces that may get the fog blur: noted when their films are collected
 * ({@link #note}), handed out when near and seen from their front ({@link #visible}). */
public final class FogBlur {
    /** Distance within which noted faces are returned. */
    public static final double REACH = 48.0;

    /** A frosted face that may need blur. */
    public record Face(BlockPos pos, Direction side) {}
    /**
     * Concurrent because note may run on any thread.
     */
    private static final Set<Face> FACES = ConcurrentHashMap.newKeySet();
    /** Whether the blur is drawn by this mod itself; films then draw only their back quads. */
    private static volatile boolean selfDrawn;
    private static ClientLevel lastLevel;
    private static int calls;

    private FogBlur() {}

    /** Notes a frosted face (any thread). */
    public static void note(BlockPos pos, Direction side) {
        // Caller positions may be mutable and reused.
        FACES.add(new Face(pos.immutable(), side));
    }

    /** Blur strength from the frost level, capped at 1. */
    public static float strength() {
        // A frost level of 0.8 already reaches full strength.
        return Math.min(1, FilmSprites.frost() * 1.25f);
    }

    /** Noted faces within reach whose front faces the camera. A new level clears the notes;
     * every thirtieth call drops faces far away or no longer glass. */
    public static List<Face> visible(Vec3 camera) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var out = new ArrayList<Face>();
        if (level == null) return out;
        // The first call on a new level returns nothing.
        if (level != lastLevel) {
            FACES.clear();
            lastLevel = level;
            return out;
        }
        // Counts calls, not frames.
        boolean check = ++calls % 30 == 0;
        for (var face : FACES) {
            var pos = face.pos();
            // The centre of the side face, half a block out from the block centre.
            double fx = pos.getX() + 0.5 + face.side().getStepX() * 0.5;
            double fy = pos.getY() + 0.5;
            double fz = pos.getZ() + 0.5 + face.side().getStepZ() * 0.5;
            double ex = camera.x - fx, ey = camera.y - fy, ez = camera.z - fz;
            if (check && (ex * ex + ey * ey + ez * ez > 9216.0
                    || !GlassBlocks.is(level.getBlockState(pos)))) {
                // beyond twice the reach, or no longer glass
                FACES.remove(face);
                continue;
            }
            // Positive when the camera is on the side's half of the block centre plane.
            double facing = (camera.x - pos.getX() - 0.5) * face.side().getStepX()
                    + (camera.z - pos.getZ() - 0.5) * face.side().getStepZ();
            // 2304 is 48², that is REACH².
            if (facing > 0 && ex * ex + ey * ey + ez * ez < 2304.0)
                out.add(face);
        }
        return out;
    }

    /** Dev-overlay data: a render time, and a hook run each {@link #frame}. */
    public static long renderNanos;
    public static volatile Runnable devFrame;

    public static boolean selfDrawn() { return selfDrawn; }
    public static void setSelfDrawn(boolean drawn) { selfDrawn = drawn; }
    /** Per-frame upkeep: runs the dev hook when one is set. */
    public static void frame() {
        // Read once so that a concurrent reset cannot null it between the check and the run.
        var hook = devFrame;
        if (hook != null) hook.run();
    }

    /** Number of noted faces. */
    public static int noted() { return FACES.size(); }
}
