package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers the places where glass named with one of the words was placed. The marks are kept per
 * world and dimension and stored in one text file.
 */
public final class PlainGlass {
    private static final Path FILE = Path.of("config", "weatherglass-no-weather.txt");
    /** What marks a pane, matched against the name anywhere, so "NO WEATHER" too. */
    private static final String[] WORDS = {
        "no weather",
        "senza meteo"
    };

    /**
     * Keyed by "world|dimension". Holds every world read from the file, and save writes all of
     * them, so marks of worlds not being played are kept.
     */
    private static final Map<String, Set<Long>> ALL = new HashMap<>();
    /**
     * Concurrent sets, so reads in has can run alongside changes. has copies the field to a local
     * first, so a switch in the middle of the call never mixes two sets.
     */
    private static volatile Set<Long> current = ConcurrentHashMap.newKeySet();
    @Nullable
    private static ClientLevel currentLevel;
    private static boolean loaded;
    private static int ticks;

    private PlainGlass() {
    }

    /**
     * Whether the stack is a glass block item with a custom name that contains one of the words.
     */
    public static boolean named(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_NAME)
            || !(stack.getItem() instanceof BlockItem item)
            || !GlassBlocks.is(item.getBlock().defaultBlockState())) {
            return false;
        }

        String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
        for (String word : WORDS) {
            if (name.contains(word)) {
                return true;
            }
        }

        return false;
    }

    /** The tooltip line of a no-weather pane, or null when the stack is not one. */
    public static @Nullable Component tooltip(ItemStack stack) {
        return named(stack)
            ? Component.translatable("weatherglass.no_weather.tooltip").withStyle(ChatFormatting.DARK_GRAY)
            : null;
    }

    public static boolean has(BlockPos pos) {
        Set<Long> places = current;
        return !places.isEmpty() && places.contains(pos.asLong());
    }

    /**
     * Marks or unmarks the place by the name of the stack about to be placed there.
     * <p>
     * Returns whether the place was marked beforehand, so that {@link #failed} can put it back.
     */
    public static boolean placing(ItemStack stack, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }

        update(mc);
        long at = pos.asLong();
        // Returned to the caller so that failed can restore exactly this state.
        boolean had = current.contains(at);
        boolean plain = named(stack);
        // Redraw and save happen only when the mark really flips.
        if (plain != had) {
            if (plain) {
                current.add(at);
            } else {
                current.remove(at);
            }

            changed(mc, pos);
        }

        return had;
    }

    /** The click did not set a block: the mark goes back to how it was beforehand. */
    public static void failed(BlockPos pos, boolean had) {
        Minecraft mc = Minecraft.getInstance();
        long at = pos.asLong();
        if (current.contains(at) != had) {
            if (had) {
                current.add(at);
            } else {
                current.remove(at);
            }

            changed(mc, pos);
        }
    }

    /** Every 100 ticks drops the marks of loaded places that no longer hold glass. */
    public static void tick(Minecraft mc) {
        update(mc);
        ClientLevel level = mc.level;
        // The tick counter advances only while a level exists and there are marks, so the 100-tick
        // cadence counts only those ticks.
        if (level == null || current.isEmpty() || ++ticks % 100 != 0) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean removed = current.removeIf(at -> {
            pos.set(at);
            // Marks in chunks that are not loaded are kept, because their block cannot be checked.
            return level.hasChunkAt(pos) && !GlassBlocks.is(level.getBlockState(pos));
        });

        if (removed) {
            save();
        }
    }

    /** Switches to the marks of the current world and dimension; the file is loaded once. */
    private static void update(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == currentLevel) {
            return;
        }

        currentLevel = level;
        if (level == null) {
            // With no level, a fresh set that is not in ALL, so nothing stored is changed.
            current = ConcurrentHashMap.newKeySet();
            return;
        }

        load();
        // The key is, for example, "local:MyWorld|minecraft:overworld". A key not yet seen gets an
        // empty set, and that set is stored in ALL so later marks are saved.
        current = ALL.computeIfAbsent(world(mc) + "|" + level.dimension().identifier(), key -> ConcurrentHashMap.newKeySet());
        if (!current.isEmpty()) {
            // A full redraw, so the loaded marks take effect on blocks that are already meshed.
            mc.levelExtractor.allChanged();
        }
    }

    private static String world(Minecraft mc) {
        if (mc.getSingleplayerServer() != null) {
            Path root = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // getFileName is null only for a filesystem root; "world" stands in then.
            return "local:" + (root.getFileName() != null ? root.getFileName().toString() : "world");
        }

        return mc.getCurrentServer() != null
            ? "server:" + mc.getCurrentServer().ip.toLowerCase(Locale.ROOT)
            : "server:?";
    }

    /** Redraws the block at the place and saves the marks. */
    private static void changed(Minecraft mc, BlockPos pos) {
        mc.levelExtractor.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        save();
    }

    private static void load() {
        if (loaded) {
            return;
        }

        loaded = true;
        if (!Files.exists(FILE)) {
            return;
        }

        try {
            for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                // The last space is used because world names may contain spaces and the
                // coordinates never do. For example, "local:My World|minecraft:overworld 10,64,-3"
                // splits into the key before that space and "10,64,-3".
                int split = line.lastIndexOf(' ');
                if (line.isBlank() || line.startsWith("#") || split < 0) {
                    continue;
                }

                try {
                    String[] xyz = line.substring(split + 1).split(",");
                    // Fewer than three parts or a non-number throws a RuntimeException, which
                    // skips the line. Parts after the third are ignored.
                    long at = BlockPos.asLong(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                    ALL.computeIfAbsent(line.substring(0, split), key -> ConcurrentHashMap.newKeySet()).add(at);
                } catch (RuntimeException ignored) {
                    // A malformed line is skipped, the rest still count.
                }
            }
        } catch (IOException e) {
            WeatherGlass.LOG.warn("Weather Glass: could not read {}", FILE, e);
        }
    }

    private static void save() {
        List<String> lines = new ArrayList<>();
        // The header starts with "#" so that load skips it.
        lines.add("# Weather Glass: places of glass named \"no weather\" (or \"senza meteo\"), kept free of the weather. world|dimension x,y,z");
        for (Map.Entry<String, Set<Long>> entry : ALL.entrySet()) {
            for (long at : entry.getValue()) {
                lines.add(entry.getKey() + " " + BlockPos.getX(at) + "," + BlockPos.getY(at) + "," + BlockPos.getZ(at));
            }
        }

        try {
            Files.createDirectories(FILE.getParent());
            // The whole file is rewritten on every save, from ALL.
            Files.write(FILE, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            WeatherGlass.LOG.warn("Weather Glass: could not write {}", FILE, e);
        }
    }
}
