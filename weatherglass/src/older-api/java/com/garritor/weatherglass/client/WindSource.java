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

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Wind Weather Glass follows when a wind mod is installed; with no wind mod installed there is
 * simply no wind.
 *
 * <p>Two sources are read, both by reflection, so neither is a dependency: <b>WindLink</b>, whose
 * wind sample is used directly, and <b>Particle Rain</b>, whose wind vector is scaled by the
 * strength it keeps for each particle type. Both give a horizontal wind or nothing.
 *
 * <p>The rain wind and the dust wind are eased toward each sample instead of snapping to it, and a
 * wind source that breaks goes to zero and eases off the same way.
 */
public final class WindSource {

    /** The {@link #found() marker} names, one per supported wind mod. */
    public static final String PARTICLE_RAIN = "Particle Rain";
    public static final String WINDLINK = "WindLink";

    /** The raw wind speed each mod reports that counts as full strength. */
    private static final float
            PARTICLE_RAIN_FULL = 0.033839997f,
            WINDLINK_FULL = 0.4f;

    private static boolean detected;

    private static final List<String> FOUND = new ArrayList<>();

    private static MethodHandle particleRainWind;

    private static Field particleRainParticles, windStrength, stormWindStrength;

    private static MethodHandle windLinkTarget, windLinkKnown, windLinkVx, windLinkVz;

    private static boolean announced;

    private static int ticks;

    private static float rainX, rainZ;

    private static float dustX, dustZ;

    private static boolean windOn = true, calmed;

    /** A test override that replaces the sampled rain wind while set. */
    public static volatile float @Nullable [] devWind;

    /** The main way the rain wind blows, null in a calm. */
    private static @Nullable Direction topWay;

    private static boolean topWayChanged;

    private WindSource() {}

    /** The wind mods present, for the chat message. */
    public static List<String> found() {
        detect();
        return FOUND;
    }

    private static synchronized void detect() {
        // Guarded by the flag and synchronized, so the mods are looked up and FOUND is filled only
        // once. The flag is set first, so a failed lookup is never retried.
        if (detected) return;
        detected = true;

        var lookup = MethodHandles.publicLookup();

        try {

            var data = Class.forName("com.plunderpixels.wind.api.PlunderWindData");
            var sample = Class.forName("com.plunderpixels.windsource.WindSample");
            // Each handle is cast to Object in place of the WindLink sample type, so the
            // invokeExact calls in sample compile without that class. Those calls must pass
            // exactly these types, which is why the level is cast to Level there.
            windLinkTarget = lookup.findStatic(data, "targetFor", MethodType.methodType(sample, String.class, Level.class, double.class, double.class, double.class))
                    .asType(MethodType.methodType(Object.class, String.class, Level.class, double.class, double.class, double.class));
            windLinkKnown = lookup.findVirtual(sample, "known", MethodType.methodType(boolean.class))
                    .asType(MethodType.methodType(boolean.class, Object.class));
            windLinkVx = lookup.findVirtual(sample, "vx", MethodType.methodType(double.class))
                    .asType(MethodType.methodType(double.class, Object.class));
            windLinkVz = lookup.findVirtual(sample, "vz", MethodType.methodType(double.class))
                    .asType(MethodType.methodType(double.class, Object.class));

            // The name is added only when every handle was found. Any missing piece skips this
            // line.
            FOUND.add(WINDLINK);
        }
        catch (ReflectiveOperationException | LinkageError ignored) {
            // Nulling only the target handle is enough, because sample checks nothing else before
            // using WindLink.
            windLinkTarget = null;
        }

        try {

            var mod = Class.forName("pigcart.particlerain.ParticleRain");
            particleRainWind = lookup.findStatic(mod, "getWind", MethodType.methodType(Vector3f.class, double.class, double.class, double.class));
            particleRainParticles = Class.forName("pigcart.particlerain.ParticleLoader").getField("particles");
            var particle = Class.forName("pigcart.particlerain.config.ParticleData");
            windStrength = particle.getField("windStrength");
            stormWindStrength = particle.getField("stormWindStrength");

            FOUND.add(PARTICLE_RAIN);
        }
        catch (ReflectiveOperationException | LinkageError ignored) {
            // Clearing this handle disables Particle Rain everywhere. Both sample and the streak
            // refresh test it first.
            particleRainWind = null;
        }

        if (!FOUND.isEmpty()) WeatherGlass.LOG.info("Weather Glass follows the wind of {}", String.join(" and ", FOUND));
    }

    /** Read the wind at the player and ease the rain and dust winds toward it. */
    public static void tick(Minecraft mc, WeatherGlassConfig config) {
        detect();

        var level = mc.level;
        var player = mc.player;
        // With no wind mod nothing moves, so both winds stay at their last value.
        if (level == null || player == null || FOUND.isEmpty()) return;

        announce(mc, config);

        // refresh the Particle Rain streaks once a second
        if (particleRainWind != null && ticks++ % 20 == 0) ParticleRainStreaks.tick(config.rainOn());

        // turning the wind off snaps both winds back to zero at once instead of easing them
        if (windOn && !config.wind) {
            rainX = 0;
            rainZ = 0;
            dustX = 0;
            dustZ = 0;
            calmed = true;
        }
        windOn = config.wind;

        // With the wind off the sample is zero, so the winds ease back to rest. They have already
        // been snapped there above.
        var wind = config.wind ? sample(level, player, "rain", 0.4f, 0.8f) : new float[2];
        var dev = devWind;
        // The override replaces only the rain wind, and it applies even with the wind off. It is
        // copied so that later changes to the override array do not reach this sample.
        if (dev != null) wind = dev.clone();

        var dust = config.wind ? sample(level, player, "dust", 0.7f, 1f) : new float[2];

        // ease toward the sample so a single gust does not flip the glass
        rainX += (wind[0] - rainX) * 0.05f;
        // At 0.05 per tick, a steady sample of 1 starting from 0 gives 0.05 after one tick and
        // about 0.64 after 20 ticks. The dust below, at 0.01, takes about 100 ticks to reach 0.63.
        rainZ += (wind[1] - rainZ) * 0.05f;
        updateTopWay();
        // the dust eases much slower than the rain
        dustX += (dust[0] - dustX) * 0.01f;
        dustZ += (dust[1] - dustZ) * 0.01f;
    }

    private static float[] sample(ClientLevel level, Player player, String id, float calm, float storm) {
        try {

            if (windLinkTarget != null) {
                // WindLink comes first. When it has no known sample here, the code falls through
                // to Particle Rain.
                var target = windLinkTarget.invokeExact(id, (Level) level, player.getX(), player.getY(), player.getZ());
                if (target != null && (boolean) windLinkKnown.invokeExact(target)) {
                    return new float[] {
                            limit((float) (double) windLinkVx.invokeExact(target) / WINDLINK_FULL),
                            limit((float) (double) windLinkVz.invokeExact(target) / WINDLINK_FULL)
                    };
                }
            }

            if (particleRainWind != null) {
                var gust = (Vector3f) particleRainWind.invokeExact(player.getX(), player.getY(), player.getZ());
                var strength = strength(id, level.isThundering(), calm, storm);
                // The gust is scaled by the particle strength and measured against
                // PARTICLE_RAIN_FULL. A gust equal to that constant at strength 1 gives 1. Each
                // axis is then held to plus or minus 1.5.
                return new float[] {limit(gust.x * strength / PARTICLE_RAIN_FULL), limit(gust.z * strength / PARTICLE_RAIN_FULL)};
            }
        }
        catch (Throwable t) {
            // Any failure turns off both sources for the rest of the session. FOUND keeps its
            // names, so later ticks still run, sample zero, and the winds ease off to nothing.
            WeatherGlass.LOG.warn("Could not read the wind, Weather Glass goes on without it", t);
            windLinkTarget = null;
            particleRainWind = null;
        }
        return new float[2];
    }

    /** The wind strength Particle Rain keeps for the given particle type, through reflection; the given default otherwise. */
    private static float strength(String id, boolean thunder, float calm, float storm) {
        try {
            // Falls back to the given default when the map is absent, has no entry for the id, or
            // holds a non-Float value.
            if (particleRainParticles.get(null) instanceof Map<?, ?> particles && particles.get(id) != null &&
                    (thunder ? stormWindStrength : windStrength).get(particles.get(id)) instanceof Float value) return value;
        }
        catch (ReflectiveOperationException ignored) {}
        return thunder ? storm : calm;
    }

    private static float limit(float value) {
        return Math.max(-1.5f, Math.min(1.5f, value));
    }

    /** Announce a wind mod found now and not before. */
    private static void announce(Minecraft mc, WeatherGlassConfig config) {
        // Runs once per session, unless announceAgain clears the flag.
        if (announced) return;
        announced = true;

        var fresh = new ArrayList<String>();
        for (var name : FOUND) if (!config.announcedWind.contains(name)) fresh.add(name);
        if (fresh.isEmpty()) return;

        for (var name : fresh) {
            var key = name.equals(PARTICLE_RAIN) ? "weatherglass.wind.found.particlerain" : "weatherglass.wind.found";
            mc.gui.getChat().addMessage(
                    Component.literal("[Weather Glass] ").withStyle(ChatFormatting.GREEN)
                            .append(Component.translatable(key, name).withStyle(ChatFormatting.GREEN)));
        }

        WeatherGlass.LOG.info("Told the player Weather Glass follows the wind of {}", String.join(" and ", fresh));

        // The old and new names are merged and saved, so a later start does not repeat the
        // message.
        var all = new ArrayList<>(config.announcedWind);
        all.addAll(fresh);
        config.announcedWind = List.copyOf(all);
        config.save();
    }

    /** Whether the wind was just turned off; reading it clears the flag. */
    public static boolean calmed() {
        // Each change of the wind setting is reported to only one reader.
        var was = calmed;
        calmed = false;
        return was;
    }

    /**
     * Picks the main way the rain wind blows as an axis, null in a calm. It only switches once the
     * new way is clearly stronger than the old one, so it does not flicker between two ways.
     */
    private static void updateTopWay() {
        var strength = (float) Math.sqrt(rainX * rainX + rainZ * rainZ);
        var way = topWay;
        // Below 0.02 the wind counts as calm. Between 0.02 and 0.04 the previous way is kept,
        // including null. A way is only picked from 0.04 up.
        if (strength < 0.02f) {
            way = null;
        } else if (strength >= 0.04f) {
            var best = Math.abs(rainX) > Math.abs(rainZ)
                    ? rainX > 0 ? Direction.EAST : Direction.WEST
                    : rainZ > 0 ? Direction.SOUTH : Direction.NORTH;
            // For example, with EAST held at rainX 0.10, SOUTH takes over only once rainZ is above
            // 0.13.
            if (way == null || (best != way && rainToward(best) > 1.3f * rainToward(way))) way = best;
        }
        if (way != topWay) {
            topWay = way;
            topWayChanged = true;
        }
    }

    public static @Nullable Direction topWay() {
        return topWay;
    }

    /** Whether the main way of the rain wind just changed; reading it clears the flag. */
    public static boolean topWayChanged() {
        var was = topWayChanged;
        topWayChanged = false;
        return was;
    }

    /** The rain wind's component along the given direction. */
    public static float rainToward(Direction way) {
        return rainX * way.getStepX() + rainZ * way.getStepZ();
    }

    /**
     * How much of the rain a side facing the given direction catches; 1 with no wind, up to 1.8
     * facing into the wind and down to 0.2 in its lee.
     */
    public static float rainShare(Direction side) {
        // For example, rainX 0.5 blowing east gives the west side 1.4 and the east side, in the
        // lee, 0.6.
        return 1 + 0.8f * Math.max(-1f, Math.min(1f, into(side, rainX, rainZ)));
    }

    /**
     * The rain wind across the given side, toward its counter-clockwise neighbour, from -1 to 1.
     */
    public static float rainLean(Direction side) {
        var across = side.getCounterClockWise();
        return Math.max(-1f, Math.min(1f, rainX * across.getStepX() + rainZ * across.getStepZ()));
    }


    /** How much of the dust a side facing the given direction catches; 1 with no wind or facing into it, less in its lee. */
    public static float dustShare(Direction side) {
        var strength = Math.min(1f, (float) Math.sqrt(dustX * dustX + dustZ * dustZ));
        // Below this the direction is meaningless, and it would also be a division by almost zero.
        if (strength < 0.001f) return 1f;
        // Scales the facing by the strength; the facing is taken against the whole wind, which may
        // blow harder than the capped strength. At strength 0.5 a side facing into the wind gets 1,
        // and one in the lee gets 1 - 0.3 × 0.5 × 2 = 0.7.
        var into = into(side, dustX, dustZ) / (float) Math.sqrt(dustX * dustX + dustZ * dustZ);
        return 1 - 0.3f * strength * (1 - into);
    }

    private static float into(Direction side, float x, float z) {
        return -(x * side.getStepX() + z * side.getStepZ());
    }

    /** Forget which wind mods were announced, so they are announced again. */
    public static void announceAgain() {
        announced = false;
        // The config is not saved here. The next announce saves it again once the found mods are
        // re-added.
        WeatherGlassConfig.get().announcedWind = List.of();
    }

    public static String describe() {
        return "rain wind %.2f %.2f, dust wind %.2f %.2f".formatted(rainX, rainZ, dustX, dustZ);
    }
}
