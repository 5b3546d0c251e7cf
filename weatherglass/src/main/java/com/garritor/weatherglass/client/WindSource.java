package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The wind Weather Glass carries rain and dust along, read from another mod when one is there.
 *
 * <ul>
 *   <li>WindLink, through PlunderPixels' wind data API.
 *   <li>Particle Rain, through its wind and its particle settings.
 * </ul>
 * When neither is found, or reading one fails, there is no wind.
 *
 * <p>The mods are found by class name through {@link MethodHandles.Lookup}, and every call is
 * caught: a failure turns the wind off rather than stopping the effects.
 */
public final class WindSource {
    public static final String PARTICLE_RAIN = "Particle Rain";
    public static final String WINDLINK = "WindLink";

    /** Particle Rain's wind, times strength, that counts as full wind. */
    private static final float PARTICLE_RAIN_FULL = 0.033839997F;
    /** WindLink's wind speed that counts as full wind. */
    private static final float WINDLINK_FULL = 0.4F;
    /**
     * Detection runs once per session, even when it finds nothing.
     */
    private static boolean detected;
    private static final List<String> FOUND = new ArrayList<>();

    private static MethodHandle particleRainWind;
    private static MethodHandle windLinkTarget;
    private static MethodHandle windLinkKnown;
    private static MethodHandle windLinkVx;
    private static MethodHandle windLinkVz;
    private static Field particleRainParticles;
    private static Field windStrength;
    private static Field stormWindStrength;

    private static boolean announced;
    private static int ticks;

    /** The wind the rain is carried by, smoothed so that droplets do not jitter. */
    private static float rainX, rainZ;
    /** The wind the dust is carried by, smoothed more slowly. */
    private static float dustX, dustZ;
    /** Whether the wind was on last tick, to notice when it is turned off. */
    private static boolean windOn = true;
    /** The wind has been turned off since last asked. */
    private static boolean calmed;
    /** A rain wind set from the dev panel, used instead of the sampled one. */
    public static volatile float @Nullable [] devWind;

    private static @Nullable Direction topWay;
    private static boolean topWayChanged;

    private WindSource() {}

    public static List<String> found() {
        detect();
        return FOUND;
    }

    private static synchronized void detect() {
        if (detected) return;
        detected = true;
        // Only public classes and members can be found.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();

        try {
            Class<?> data = Class.forName("com.plunderpixels.wind.api.PlunderWindData");
            Class<?> sample = Class.forName("com.plunderpixels.windsource.WindSample");
            // The sample type is adapted to Object so the handles can be invoked exactly.
            windLinkTarget = lookup.findStatic(
                data, "targetFor",
                MethodType.methodType(sample, String.class, Level.class, double.class, double.class, double.class)
            ).asType(MethodType.methodType(
                Object.class, String.class, Level.class, double.class, double.class, double.class
            ));
            windLinkKnown = lookup.findVirtual(sample, "known", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
            windLinkVx = lookup.findVirtual(sample, "vx", MethodType.methodType(double.class))
                .asType(MethodType.methodType(double.class, Object.class));
            windLinkVz = lookup.findVirtual(sample, "vz", MethodType.methodType(double.class))
                .asType(MethodType.methodType(double.class, Object.class));
            // Listed only once every handle has resolved.
            FOUND.add(WINDLINK);
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError also covers classes that are present but fail to link.
            windLinkTarget = null;
        }

        try {
            Class<?> mod = Class.forName("pigcart.particlerain.ParticleRain");
            particleRainWind = lookup.findStatic(
                mod, "getWind",
                MethodType.methodType(Vector3f.class, double.class, double.class, double.class)
            );
            // The particle table gives the wind strength of each kind of particle.
            particleRainParticles = Class.forName("pigcart.particlerain.ParticleLoader").getField("particles");
            Class<?> particle = Class.forName("pigcart.particlerain.config.ParticleData");
            windStrength = particle.getField("windStrength");
            stormWindStrength = particle.getField("stormWindStrength");
            FOUND.add(PARTICLE_RAIN);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Particle Rain counts as absent when any of its members is missing.
            particleRainWind = null;
        }

        if (!FOUND.isEmpty()) {
            WeatherGlass.LOG.info("Weather Glass follows the wind of {}", String.join(" and ", FOUND));
        }
    }

    public static void tick(Minecraft mc, WeatherGlassConfig config) {
        detect();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // With no wind mod found the winds are never updated and stay at zero.
        if (level == null || player == null || FOUND.isEmpty()) return;
        // The tick counter only advances while Particle Rain is present, so its streaks update on
        // the first such tick and on every 20th after it.
        announce(mc, config);
        // Once a second.
        if (particleRainWind != null && (ticks++ % 20) == 0) ParticleRainStreaks.tick(config.rainOn());

        // When the wind is turned off, drop it at once rather than letting it fade.
        if (windOn && !config.wind) {
            // This also runs once on the first tick if the wind is already off, since windOn
            // starts true.
            rainX = rainZ = dustX = dustZ = 0;
            calmed = true;
        }
        windOn = config.wind;
        // When the wind is off a zero wind is sampled, so the smoothing has nothing to pull
        // toward.
        float[] rain = config.wind ? sample(level, player, "rain", 0.4F, 0.8F) : new float[2];
        // Read once, since the panel may change it between the check and the use.
        float[] dev = devWind;
        if (dev != null) rain = dev.clone();
        float[] dust = config.wind ? sample(level, player, "dust", 0.7F, 1.0F) : new float[2];
        // Rain moves 5% of the way each tick, so after 20 ticks it is about 64% of the way there.
        rainX += (rain[0] - rainX) * 0.05F;
        rainZ += (rain[1] - rainZ) * 0.05F;
        updateTopWay();
        // Dust moves 1% a tick, about 63% of the way after 100 ticks.
        dustX += (dust[0] - dustX) * 0.01F;
        dustZ += (dust[1] - dustZ) * 0.01F;
    }

    /**
     * The wind where the player stands, scaled so that 1 is full wind and limited to 1.5 either
     * way. {@code calm} and {@code storm} are the strengths used when Particle Rain has none for
     * this kind of particle.
     */
    private static float[] sample(ClientLevel level, Player player, String id, float calm, float storm) {
        try {
            if (windLinkTarget != null) {
                // invokeExact needs the argument and result types to match the adapted handle
                // exactly, hence the casts.
                Object at = windLinkTarget.invokeExact(id, (Level) level,
                    player.getX(), player.getY(), player.getZ());
                // An unknown sample falls through to Particle Rain.
                if (at != null && (boolean) windLinkKnown.invokeExact(at)) {
                    // Example: vx 0.2 gives 0.5; vx 0.8 gives 2.0, which is limited to 1.5.
                    return new float[] {
                        limit((float) (double) windLinkVx.invokeExact(at) / WINDLINK_FULL),
                        limit((float) (double) windLinkVz.invokeExact(at) / WINDLINK_FULL),
                    };
                }
            }
            if (particleRainWind != null) {
                Vector3f wind = (Vector3f) particleRainWind.invokeExact(
                    player.getX(), player.getY(), player.getZ()
                );
                float strength = strength(id, level.isThundering(), calm, storm);
                return new float[] {
                    limit(wind.x * strength / PARTICLE_RAIN_FULL),
                    limit(wind.z * strength / PARTICLE_RAIN_FULL),
                };
            }
        } catch (Throwable e) {
            // Any failure turns off both sources for the rest of the session, because detection
            // does not run again.
            WeatherGlass.LOG.warn("Could not read the wind, Weather Glass goes on without it", e);
            windLinkTarget = null;
            particleRainWind = null;
        }
        return new float[2];
    }

    /**
     * The wind strength Particle Rain gives its particle of this kind, the storm one while it
     * thunders, or the given fallback.
     */
    private static float strength(String id, boolean thunder, float calm, float storm) {
        try {
            // Falls back when the table is not a map, has no entry for this id, or the field is
            // not a Float.
            if (particleRainParticles.get(null) instanceof Map<?, ?> particles
                && particles.get(id) != null
                && (thunder ? stormWindStrength : windStrength).get(particles.get(id)) instanceof Float value)
                return value;
        } catch (ReflectiveOperationException ignored) {}
        return thunder ? storm : calm;
    }

    private static float limit(float value) {
        return Math.max(-1.5F, Math.min(1.5F, value));
    }

    /** Tells the player in chat which wind mods are followed, once per mod. */
    private static void announce(Minecraft mc, WeatherGlassConfig config) {
        if (announced) return;
        announced = true;
        List<String> fresh = new ArrayList<>();
        // Only mods not yet named in the config are announced, and this runs once per session.
        for (String mod : FOUND) if (!config.announcedWind.contains(mod)) fresh.add(mod);
        if (fresh.isEmpty()) return;
        for (String mod : fresh) {
            String key = mod.equals(PARTICLE_RAIN)
                ? "weatherglass.wind.found.particlerain"
                : "weatherglass.wind.found";
            mc.gui.hud.getChat().addClientSystemMessage(
                Component.literal("[Weather Glass] ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.translatable(key, mod).withStyle(ChatFormatting.GREEN))
            );
        }
        WeatherGlass.LOG.info("Told the player Weather Glass follows the wind of {}", String.join(" and ", fresh));
        List<String> all = new ArrayList<>(config.announcedWind);
        all.addAll(fresh);
        // Saved at once so the message is not repeated next session.
        config.announcedWind = List.copyOf(all);
        config.save();
    }

    /** True once after the wind has been turned off. */
    public static boolean calmed() {
        boolean was = calmed;
        calmed = false;
        return was;
    }

    /**
     * The compass direction the rain wind blows toward most, or null when it is nearly calm.
     * Below 0.02 it is dropped, from 0.04 it is set, and a new direction must beat the current
     * one by 30% to take over.
     */
    private static void updateTopWay() {
        // Between 0.02 and 0.04 the current direction is kept, so it does not flicker on and off.
        float strength = (float) Math.sqrt(rainX * rainX + rainZ * rainZ);
        Direction way = topWay;
        if (strength < 0.02F) way = null;
        else if (strength >= 0.04F) {
            Direction best = Math.abs(rainX) > Math.abs(rainZ)
                ? rainX > 0 ? Direction.EAST : Direction.WEST
                : rainZ > 0 ? Direction.SOUTH : Direction.NORTH;
            // Example: with east at 0.05, north must go past 0.065 to take over, so a northward
            // 0.06 leaves it east.
            if (way == null || best == way || rainToward(best) > 1.3F * rainToward(way)) way = best;
        }
        if (way != topWay) {
            topWay = way;
            topWayChanged = true;
        }
    }

    /** North, south, east or west, or null for no wind. */
    public static @Nullable Direction topWay() {
        return topWay;
    }

    /** Whether {@link #topWay()} changed since last asked. */
    public static boolean topWayChanged() {
        boolean was = topWayChanged;
        topWayChanged = false;
        return was;
    }

    /** How much of the rain wind blows toward the given direction. */
    public static float rainToward(Direction way) {
        return rainX * way.getStepX() + rainZ * way.getStepZ();
    }

    /** How much rain a side gets: 1 in calm, up to 1.8 facing into the wind and down to 0.2 away from it. */
    public static float rainShare(Direction side) {
        // Example: a wind of 0.5 straight into the side gives 1.4; straight away from it, 0.6.
        return 1.0F + 0.8F * Math.max(-1.0F, Math.min(1.0F, into(side, rainX, rainZ)));
    }

    /** How far the rain leans across a side, from -1 to 1. */
    public static float rainLean(Direction side) {
        // Measured along the side's counter-clockwise neighbour.
        Direction right = side.getCounterClockWise();
        return Math.max(-1.0F, Math.min(1.0F, rainX * right.getStepX() + rainZ * right.getStepZ()));
    }

    /** How much dust a side gets: 1 facing into the wind or in calm, less for sides away from it. */
    public static float dustShare(Direction side) {
        float strength = Math.min(1.0F, (float) Math.sqrt(dustX * dustX + dustZ * dustZ));
        // Guards the division below.
        if (strength < 0.001F) return 1.0F;
        // The facing is taken against the whole wind, which may blow harder than the capped strength.
        float into = into(side, dustX, dustZ) / (float) Math.sqrt(dustX * dustX + dustZ * dustZ);
        // Example: full wind with the side facing straight away gives 1 - 0.3 * (1 - -1) = 0.4.
        return 1.0F - 0.3F * strength * (1.0F - into);
    }

    /** How much of the wind blows into a side facing the given direction. */
    private static float into(Direction side, float x, float z) {
        // Negated so that a wind blowing west (x = -1) strikes the east-facing side and gives 1.
        return -(x * side.getStepX() + z * side.getStepZ());
    }

    public static void announceAgain() {
        announced = false;
        // Not saved here; the next announce saves the list.
        WeatherGlassConfig.get().announcedWind = List.of();
    }

    /** The current winds, for debugging. */
    public static String describe() {
        return String.format(
            "rain wind %.2f %.2f, dust wind %.2f %.2f",
            rainX, rainZ, dustX, dustZ
        );
    }
}
