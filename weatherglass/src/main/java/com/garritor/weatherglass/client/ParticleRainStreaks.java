package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Keeps Particle Rain's rain streaks off glass while it rains, by taking glass out of the
 * streak particle's block whitelist, and has Particle Rain rebuild its lists once the rain stops.
 * Everything is reached by reflection, so nothing breaks when Particle Rain is missing.
 */
public final class ParticleRainStreaks {
    /** Tags of glass blocks taken out of the streak whitelist. */
    private static final Set<String> GLASS_TAGS = Set.of(
        "minecraft:impermeable",
        "c:glass_panes",
        "forge:glass_panes",
        "c:glass_blocks",
        "c:glass_blocks/colorless",
        "forge:glass"
    );

    /**
     * Set on the first call and never cleared, so the lookup is tried only once per session, even
     * after it fails.
     */
    private static boolean looked;
    private static Field particles;
    private static Field blockList;
    private static Field tags;
    private static Field ids;
    private static Field whitelist;
    private static Method populate;
    /** Glass has been taken out of the lists and they still have to be rebuilt. */
    private static boolean off;

    private ParticleRainStreaks() {
    }

    /**
     * Looks up Particle Rain's fields and methods once. If any of them is missing, logs one
     * line and leaves the streaks as they are.
     */
    private static boolean lookUp() {
        if (!looked) {
            looked = true;
            try {
                particles = Class.forName("pigcart.particlerain.ParticleLoader").getField("particles");
                blockList = Class.forName("pigcart.particlerain.config.ParticleData").getField("blockList");
                Class<?> list = Class.forName("pigcart.particlerain.config.Whitelist");
                tags = list.getField("tags");
                ids = list.getField("ids");
                whitelist = list.getField("isWhitelist");
                populate = list.getMethod("populateInternalLists");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                WeatherGlass.LOG.info("Could not reach Particle Rain's rain streaks, they stay on glass too");
                // A null here is the switch-off mark: lookUp returns false from now on, and looked
                // stays true, so nothing is retried.
                particles = null;
            }
        }
        return particles != null;
    }

    /**
     * While it rains, removes glass tags and glass block ids from the streak whitelist; once it
     * stops, has Particle Rain rebuild the lists. On any failure the glue is switched off.
     */
    static void tick(boolean rainOn) {
        // When it is dry and glass was never taken out, there is nothing to rebuild, so the
        // reflection is skipped.
        if (!lookUp() || (!rainOn && !off)) {
            return;
        }
        try {
            if (!(particles.get(null) instanceof Map<?, ?> all) || all.get("streak") == null) {
                return;
            }
            Object list = blockList.get(all.get("streak"));
            if (list == null || !whitelist.getBoolean(list)) {
                // Emptying a BLACKlist would open the rain up instead of closing it.
                return;
            }
            if (!rainOn) {
                // Not raining: Particle Rain rebuilds its lists from its config.
                populate.invoke(list);
                // Cleared only after the rebuild call returned, so a throwing rebuild leaves no
                // half-reset state behind.
                off = false;
                return;
            }

            boolean removed = tags.get(list) instanceof List<?> tagList
                && tagList.removeIf(tag -> tag instanceof TagKey<?> key && GLASS_TAGS.contains(key.location().toString()));
            // The compound |= always evaluates the right side, so ids are filtered even when tags
            // already removed something.
            removed |= ids.get(list) instanceof List<?> idList
                && idList.removeIf(id -> id instanceof Identifier name
                    && GlassBlocks.all().contains(BuiltInRegistries.BLOCK.getValue(name)));
            // This runs every rainy tick, but removeIf finds nothing once glass is gone, so the
            // line is logged only when something was actually removed.
            if (removed) {
                WeatherGlass.LOG.info("Particle Rain's rain streaks left off the glass: Weather Glass draws its own drops there");
            }
            // Set even when nothing was removed, so the lists are still rebuilt once after the
            // rain stops.
            off = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            WeatherGlass.LOG.warn("Could not take glass out of Particle Rain's rain streaks", e);
            // Any failure switches the glue off for the rest of the session, the same way a failed
            // lookup does.
            particles = null;
        }
    }
}
