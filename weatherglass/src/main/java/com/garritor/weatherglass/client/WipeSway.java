package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import org.jspecify.annotations.Nullable;

/**
 * The swing given to the arm while the player wipes, in first and third person.
 */
public final class WipeSway {
    /** How far the arm sways sideways at full amount. */
    private static final float SIDE = 0.07F;
    /** How far the arm rises and falls, at twice the rate of the sideways sway. */
    private static final float RISE = 0.035F;
    /**
     * The phase gains 1.5 full turns each second.
     */
    private static final float SPEED = 1.5F;
    /**
     * Easing rate per second: at 60 frames a second the amount closes about 12% of the gap each
     * frame.
     */
    private static final float EASE = 7F;

    static volatile boolean wiping;
    static volatile boolean finger;

    private static float amount;
    private static float phase;
    private static long last;

    private WipeSway() {}

    private static void advance() {
        // The dev panel pins the swing at a fixed phase.
        if (devPhase >= 0F) {
            amount = 1F;
            phase = devPhase;
            return;
        }
        long now = System.nanoTime();
        // Advance at most once a millisecond, since both offset and armAngles call this.
        if (now - last < 1_000_000 && last != 0) return;
        // The first call moves nothing, and a step is capped at 0.1 seconds so a stall does not
        // make the swing jump.
        float dt = last == 0 ? 0 : Math.min(0.1F, (now - last) / 1e9F);
        last = now;
        float target = wiping ? (finger ? 0.5F : 1F) : 0F;
        amount += (target - amount) * Math.min(1F, dt * EASE);
        // Snaps to rest and resets the phase, so the next wipe starts its swing from zero.
        if (amount < 0.002F) {
            amount = 0;
            phase = 0;
            return;
        }
        phase += dt * SPEED * (float) Math.PI * 2;
    }

    /**
     * The first-person arm offset, or null while not wiping or when it is turned off.
     */
    public static float @Nullable [] offset() {
        advance();
        if (amount <= 0 || !WeatherGlassConfig.get().wipeFirstPerson) return null;
        float side = SIDE * amount * (float) Math.sin(phase);
        float rise = RISE * amount * (float) Math.sin(2 * phase);
        return new float[] { side, rise, -0.02F * amount };
    }

    /** A model id chosen from the dev panel, or -1. */
    public static volatile int devModelId = -1;

    /** A frozen phase for the dev panel, or -1 for the live swing. */
    public static volatile float devPhase = -1;

    /**
     * The third-person arm swing and lift, halved for a finger wipe, and how far the swing is
     * eased in; or null while not wiping or when it is turned off.
     */
    public static float @Nullable [] armAngles() {
        advance();
        if (amount <= 0 || !WeatherGlassConfig.get().wipeThirdPerson) return null;
        float sway = 0.22F * (float) Math.sin(phase);
        float lift = 0.18F * (float) Math.cos(phase);
        float scale = finger ? 0.5F : 1F;
        // The third value is the amount over its target, reaching 1 once fully eased in for either
        // kind of wipe.
        return new float[] {sway * scale, lift * scale, Math.min(1F, amount / (finger ? 0.5F : 1F))};
    }
}
