// Stand-in for Minecraft's Mth: math constants and helpers.
package net.minecraft.util;

public final class Mth {
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);

    private Mth() {}

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp's SRG name. */
    public static float m_14179_(float delta, float start, float end) { return lerp(delta, start, end); }
}
