package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The Particle Rain mod draws its rain streaks on glass too, on top of our own drops.
 * While it is raining we take glass out of its streak whitelist, and refill the list when
 * the rain stops. This is a soft dependency, hence all the reflection.
 */
public final class ParticleRainStreaks {

    /** Glass tags taken out of the streak whitelist. */
    private static final Set<String> GLASS_TAGS = Set.of(
            "minecraft:impermeable",
            "c:glass_panes", "forge:glass_panes",
            "c:glass_blocks", "c:glass_blocks/colorless", "forge:glass");

    /**
     * Set on the first call, so the lookup runs once per session and a failure is never retried.
     */
    private static boolean looked;
    private static Field particles; // ParticleLoader.particles, id -> ParticleData
    private static Field blockList; // ParticleData.blockList
    private static Field tags;      // Whitelist.tags
    private static Field ids;       // Whitelist.ids
    private static Field whitelist; // Whitelist.isWhitelist
    private static Method populate; // Whitelist.populateInternalLists
    private static boolean off;     // we emptied the lists, refill them off weather

    private ParticleRainStreaks() {}

    private static boolean lookUp() {
        if (!looked) {
            looked = true;
            try {
                particles = Class.forName("pigcart.particlerain.ParticleLoader").getField("particles");
                blockList = Class.forName("pigcart.particlerain.config.ParticleData").getField("blockList");
                var list = Class.forName("pigcart.particlerain.config.Whitelist");
                tags = list.getField("tags");
                ids = list.getField("ids");
                whitelist = list.getField("isWhitelist");
                populate = list.getMethod("populateInternalLists");
            } catch (ReflectiveOperationException | LinkageError e) {
                WeatherGlass.LOG.info("Could not reach Particle Rain's rain streaks, they stay on glass too");
                // A null particles is the one flag that lookUp and tick test for "unavailable";
                // the other fields may still be set.
                particles = null;
            }
        }
        return particles != null;
    }

    /** Called with whether our rain is falling. */
    static void tick(boolean rainOn) {
        // When it is dry and we emptied nothing, there is nothing to restore, so no reflection
        // runs on those ticks.
        if (!lookUp() || !(rainOn || off)) return;

        try {
            // No map or no streak entry yet: nothing changes and off keeps its value, so the
            // refill is still owed.
            if (!(particles.get(null) instanceof Map<?, ?> all) || all.get("streak") == null) return;
            Object list = blockList.get(all.get("streak"));
            // On a blacklist, removing glass would let streaks onto glass, so that list is left
            // alone.
            if (list == null || !whitelist.getBoolean(list)) return; // only a whitelist is changed

            if (!rainOn) {
                populate.invoke(list); // refills the lists
                // Cleared so the refill runs once per dry spell.
                off = false;
                return;
            }

            boolean cleared = false;
            if (tags.get(list) instanceof List<?> tagList) {
                cleared |= tagList.removeIf(tag -> tag instanceof TagKey<?> key
                        && GLASS_TAGS.contains(key.location().toString()));
            }
            if (ids.get(list) instanceof List<?> idList) {
                cleared |= idList.removeIf(id -> id instanceof ResourceLocation name
                        && GlassBlocks.all().contains(BuiltInRegistries.BLOCK.get(name)));
            }
            if (cleared) {
                WeatherGlass.LOG.info("Particle Rain's rain streaks left off the glass: "
                        + "Weather Glass draws its own drops there");
            }
            // Set even when nothing matched, so the lists are repopulated once after rain. On
            // later rainy ticks removeIf finds nothing, so the log line shows only when glass was
            // actually removed.
            off = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            WeatherGlass.LOG.warn("Could not take glass out of Particle Rain's rain streaks", e);
            // This also turns the hook off for good, because looked stays true and lookUp keeps
            // returning false.
            particles = null; // do not keep touching it
        }
    }
}
