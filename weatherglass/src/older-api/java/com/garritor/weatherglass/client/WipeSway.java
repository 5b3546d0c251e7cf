package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Sways the arm while wiping: a side-to-side swing with a little lift, eased in and out, and
 * smaller when wiping with a finger.
 */
public final class WipeSway {

    /** The swing from side to side. */
    private static final float SIDE = 0.07f;
    /** The lift, half the swing. */
    private static final float RISE = SIDE * 0.5f;
    /** Swings per second. */
    private static final float SPEED = 1.5f;
    /** How fast the wiping eases in and out. */
    private static final float EASE = 7f;

    /** Whether the player is wiping. */
    static volatile boolean wiping;
    /** Wiping with a finger, for a smaller sway. */
    static volatile boolean finger;

    /**
     * amount eases toward 0, 0.5 or 1; phase is the sweep angle in radians.
     */
    private static float amount, phase;
    private static long last;

    private WipeSway() {}

    /** Ease the wiping and cycle the sweep, once however many callers ask. */
    private static void advance() {
        // a set dev phase pins the arm mid-stroke
        if (devPhase >= 0) {
            amount = 1f;
            phase = devPhase;
            return;
        }

        var now = System.nanoTime();
        // several calls within the same frame advance it only once
        if (now - last < 1_000_000L && last != 0L) return;

        // The first call has no gap to measure. Longer pauses are capped at 0.1 s so the arm does
        // not jump.
        var dt = last == 0 ? 0f : Math.min(0.1f, (now - last) / 1e9f);
        last = now;

        var target = !wiping ? 0f : finger ? 0.5f : 1f;
        // At 60 frames a second, dt × 7 is about 0.117, so amount closes about 12% of the gap each
        // frame.
        amount += (target - amount) * Math.min(1f, dt * EASE);
        if (amount < 0.002f) {
            amount = 0;
            // Resetting the phase makes every new wipe start from the middle of the swing.
            phase = 0;
            return;
        }

        // At 1.5 swings a second the phase advances 3π radians a second.
        phase += dt * SPEED * (float) Math.PI * 2;
    }

    /** The first-person arm offset, or null when the arm should not move. */
    public static float @Nullable [] offset() {
        advance();
        if (amount <= 0 || !WeatherGlassConfig.get().wipeFirstPerson) return null;

        var side = SIDE * amount * (float) Math.sin(phase);
        // The lift runs at twice the swing rate, so it rises twice per side-to-side stroke.
        var lift = RISE * amount * (float) Math.sin(2 * phase);
        return new float[] {side, lift, -0.02f * amount};
    }

    /** A debug model id, -1 when unset. */
    public static volatile int devModelId = -1;

    /** -1 is normal motion; 0 and up freezes the sweep at that phase. */
    public static volatile float devPhase = -1f;

    /**
     * The swing for the third-person arm: a side angle and an up angle going round in a circle,
     * and as the third value how far the sway has eased in. Null when the arm should hang as usual.
     */
    public static float @Nullable [] armAngles() {
        advance();
        if (amount <= 0 || !WeatherGlassConfig.get().wipeThirdPerson) return null;

        var side = 0.22f * (float) Math.sin(phase);
        var up = 0.18f * (float) Math.cos(phase);
        var scale = (finger ? 0.5f : 1f);
        // The third value divides out the finger target, so a finger wipe that has fully eased in
        // also reports 1.
        return new float[] {side * scale, up * scale, Math.min(1f, amount / (finger ? 0.5f : 1f))};
    }
}
