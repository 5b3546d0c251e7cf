package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlass;
import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deciding which blocks count as glass.
 *
 * The vanilla glass, tinted glass and stained glass blocks and panes always count. A block
 * from another mod counts only while other mods' glass is turned on, and then by the
 * state of its mod and the per-block on and off lists in the config.
 */
public final class GlassBlocks
{
    /**
     * The tag is read only as one of the glass hints in listed() and auto(). It never turns a
     * block on by itself.
     */
    public static final TagKey<Block> GLASS_BLOCKS = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "glass_blocks"));
    public static final TagKey<Block> GLASS_PANES = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "glass_panes"));

    /** How each mod stands on the Mods screen. */
    public enum ModState { AUTO, CHOSEN, OFF }

    /** Turns a namespace id into a readable name. */
    public static Function<String, String> modNames = id -> id;

    /**
     * One fixed id, so addOrUpdate replaces a toast already showing instead of stacking a second
     * one.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(10000L);

    /**
     * Built on first call and then kept. The check is unsynchronised, so two threads racing here
     * would each build an equal set, and the cost is only a repeat.
     */
    private static Set<Block> blocks;
    // The glass name test and the namespace of each block, cached per block.
    private static final Map<Block, Boolean> NAMED = new ConcurrentHashMap<>();
    private static final Map<Block, String> MOD = new ConcurrentHashMap<>();

    // The blocks whose wrapper has been put in since wrapping last started.
    private static final Set<Block> WRAPPED = ConcurrentHashMap.newKeySet();

    // What the lists in the config resolve to. It is rebuilt only when the config holds
    // different list objects than the ones it was built from.
    //
    // It is replaced as one object and never edited, because is() may be asked from
    // several threads at once.
    private static volatile Choices choices;
    /**
     * Compared by identity against mc.level, to notice entering, leaving or switching a world.
     */
    private static Object checkedLevel;
    private static int inLevel;
    /**
     * Set once per game run. Only the first title screen gets the toast.
     */
    private static boolean toasted;

    private GlassBlocks() {}

    private static Block stained(DyeColor color, String suffix)
    {
        // For example RED and "_stained_glass_pane" look up minecraft:red_stained_glass_pane.
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(color.getName() + suffix));
    }

    /** The blocks this mod itself makes wrappers for. */
    public static Set<Block> all()
    {
        if (blocks == null)
            blocks = Stream.concat(
                Stream.of(Blocks.GLASS, Blocks.TINTED_GLASS, Blocks.GLASS_PANE),
                Arrays.stream(DyeColor.values()).flatMap(color -> Stream.of(
                    stained(color, "_stained_glass"), stained(color, "_stained_glass_pane")))
            ).collect(Collectors.toUnmodifiableSet());

        return blocks;
    }

    /** Does this glass get wrapped. */
    public static boolean is(BlockState state)
    {
        final Block block = state.getBlock();

        // The blocks this mod makes wrappers for always count, whatever the settings.
        if (all().contains(block))
            return true;

        final WeatherGlassConfig config = WeatherGlassConfig.get();

        if (!config.glassMods)
            return false;

        final Choices lists = choices();

        // state() gives OFF to a mod in no list. A mod not yet written down is therefore off, not
        // automatic.
        final ModState modState = lists.state(modOf(block));

        // Opted out, one block at a time or the whole mod.
        if (modState == ModState.OFF || lists.off().contains(block))
            return false;

        // A block turned on by hand only has to fit.
        if (lists.on().contains(block))
            return fits(state);

        // Otherwise only an automatic mod's blocks count, and only those that pass for glass.
        return modState == ModState.AUTO && auto(state);
    }

    /**
     * Is this block from another mod worth listing: it fits, and it is a pane, can be
     * seen through, is named glass or is tagged as glass.
     */
    public static boolean listed(Block block)
    {
        // Vanilla blocks other than the wrapped ones are never offered, whatever their shape or
        // name.
        if (all().contains(block) || "minecraft".equals(modOf(block)))
            return false;

        final BlockState state = block.defaultBlockState();

        if (!fits(state))
            return false;
        else
            return isPane(state) || !state.canOcclude() || named(block) || state.is(GLASS_BLOCKS);
    }

    /** How many listed blocks pass for glass, per mod, for the Mods screen to list. */
    public static Map<String, Integer> modsWithGlass()
    {
        // A TreeMap, so the mods come out sorted by namespace.
        final Map<String, Integer> mods = new TreeMap<>();

        // This walks the whole registry on every call.
        for (Block block : BuiltInRegistries.BLOCK)
            if (listed(block) && auto(block.defaultBlockState()))
                mods.merge(modOf(block), 1, Integer::sum);

        return mods;
    }

    /**
     * Is this a block worth knowing about, even if not glass: one this mod wraps, one
     * named glass, one turned on by hand or one already noted as seen.
     */
    public static boolean candidate(BlockState state)
    {
        final Block block = state.getBlock();

        // The cached name test comes first, so most blocks never build or read the lists.
        if (all().contains(block) || named(block))
            return true;
        else
        {
            final Choices lists = choices();

            return lists.on().contains(block) || lists.seen().contains(block);
        }
    }

    /** Forget the recorded wraps, before they are recorded again. */
    public static void startWrapping()
    {
        // This must run before the wrappers are put in again. Otherwise applyChanges() and
        // noteUnwrapped() would count wrappers left over from the previous round.
        WRAPPED.clear();
    }

    /** One has been wrapped. */
    public static void wrapped(Block block)
    {
        WRAPPED.add(block);
    }

    /** Was it wrapped. */
    public static boolean isWrapped(Block block)
    {
        return WRAPPED.contains(block);
    }

    /**
     * Puts a change of choices into effect. A block that now counts but has no wrapper
     * needs a resource pack reload; otherwise redrawing the world is enough.
     */
    public static void applyChanges(Minecraft mc)
    {
        // Blocks from all() are skipped because this mod always makes their wrappers. One
        // unwrapped block is enough for a reload. The early return skips the redraw, which the
        // reload covers.
        for (Block block : BuiltInRegistries.BLOCK)
            if (!WRAPPED.contains(block) && !all().contains(block) && is(block.defaultBlockState()))
            {
                mc.reloadResourcePacks();
                return;
            }

        // With no world loaded, as on the title screen, there is nothing to redraw.
        if (mc.level != null)
            mc.levelExtractor.allChanged();
    }

    /** Write somebody's choice down, putting the mod in exactly one of the three lists. */
    public static void setModState(String mod, ModState state)
    {
        final WeatherGlassConfig config = WeatherGlassConfig.get();

        // Each list is replaced by a new object, even when its content stays the same. choices()
        // compares by identity, so that is what makes it rebuild.
        config.glassModsAuto = with(config.glassModsAuto, mod, state == ModState.AUTO);
        config.glassModsChosen = with(config.glassModsChosen, mod, state == ModState.CHOSEN);
        config.glassModsOff = with(config.glassModsOff, mod, state == ModState.OFF);
        config.save();
    }

    /**
     * For example with(["a", "c"], "b", true) gives ["a", "b", "c"], and with(["a", "b"], "b",
     * false) gives ["a"]. The result is always a new unmodifiable list.
     */
    private static List<String> with(List<String> list, String id, boolean in)
    {
        final List<String> out = new ArrayList<>(list);

        out.remove(id);

        if (in)
        {
            out.add(id);
            out.sort(null);
        }

        return List.copyOf(out);
    }

    /**
     * Note down, to <i>glassSeen</i>, every block which counts as glass but has not been
     * wrapped. Returns how many were new.
     *
     * The config is saved only when something was added.
     */
    public static int noteUnwrapped()
    {
        final WeatherGlassConfig config = WeatherGlassConfig.get();

        // A set, so an id already seen is not written twice. The saved list comes out in the set's
        // order, not sorted.
        final Set<String> seen = new HashSet<>(config.glassSeen);
        int added = 0;

        // Ids are kept as strings such as "somemod:blue_glass", which resolve() parses back.
        for (Block block : BuiltInRegistries.BLOCK)
            if (!WRAPPED.contains(block) && !all().contains(block) && is(block.defaultBlockState())
                    && seen.add(BuiltInRegistries.BLOCK.getKey(block).toString()))
                added++;

        // When nothing is new, nothing is saved, and the list object stays the same, so choices()
        // does not rebuild.
        if (added > 0)
        {
            config.glassSeen = List.copyOf(seen);
            config.save();
        }

        return added;
    }

    /** Tells about new glass once on the title screen, and 40 ticks into each world. */
    public static void tick(Minecraft mc)
    {
        // The title screen once: a toast naming the mods whose glass is not in any list yet.
        if (!toasted && mc.screen instanceof TitleScreen)
        {
            // Set before the search, so an empty result still uses up the one title-screen check.
            toasted = true;

            final List<String> fresh = newMods();

            if (!fresh.isEmpty())
            {
                toast(mc, fresh);
                WeatherGlass.LOG.info("Other mods' glass found, off until turned on: {}", fresh);
            }
        }

        // The first tick in a new world, or on leaving one, only resets the count. The check below
        // then fires on the 40th tick after that, and never again in that world, since the count
        // keeps rising past 40.
        if (mc.level != checkedLevel)
        {
            checkedLevel = mc.level;
            inLevel = 0;
            return;
        }
        else if (mc.level == null || ++inLevel != 40)
            return;

        final List<String> fresh = newMods();

        // The toast ignores glassMods, but this does not. The new mods are put in the off list, so
        // known() holds for them from now on and they are announced only once.
        if (!fresh.isEmpty() && WeatherGlassConfig.get().glassMods)
        {
            announce(mc, fresh);

            final WeatherGlassConfig config = WeatherGlassConfig.get();
            final List<String> off = new ArrayList<>(config.glassModsOff);

            off.addAll(fresh);
            off.sort(null);

            config.glassModsOff = List.copyOf(off);
            config.save();
        }

        // This runs even with glassMods off. In that case is() is false for every block outside
        // all(), so nothing is found.
        final int found = noteUnwrapped();

        if (found > 0)
            mc.gui.hud.getChat().addClientSystemMessage(prefix()
                .append(Component.translatable("weatherglass.glass.found", found)
                    .withStyle(ChatFormatting.WHITE)));
    }

    /** The toast at the title screen. */
    public static void toast(Minecraft mc, List<String> mods)
    {
        SystemToast.addOrUpdate(mc.getToasts(), TOAST,
            Component.translatable("weatherglass.glass.toast.title"),
            Component.translatable("weatherglass.glass.toast", names(mods)));
    }

    /** The chat note in a world, with buttons to act on it. */
    public static void announce(Minecraft mc, List<String> mods)
    {
        final MutableComponent line = prefix().append(Component.translatable("weatherglass.glass.found_mods")
            .withStyle(ChatFormatting.WHITE));

        // Each mod gets a button that runs "/weatherglass glass on <namespace>".
        for (String mod : mods)
            line.append(Component.literal("\n  " + modNames.apply(mod) + " ").withStyle(ChatFormatting.WHITE))
                .append(link("weatherglass.glass.turn_on", "/weatherglass glass on " + mod, ChatFormatting.GREEN));

        line.append(Component.literal("\n  "))
            .append(link("weatherglass.glass.open", "/weatherglass glass", ChatFormatting.AQUA));

        mc.gui.hud.getChat().addClientSystemMessage(line);
    }

    /** Mods with glass that are in none of the automatic, chosen or off lists. */
    private static List<String> newMods()
    {
        final Choices lists = choices();
        final List<String> mods = new ArrayList<>();

        for (String mod : modsWithGlass().keySet())
            if (!lists.known(mod))
                mods.add(mod);

        return mods;
    }

    private static String names(List<String> mods)
    {
        return mods.stream().map(modNames).collect(Collectors.joining(", "));
    }

    public static MutableComponent prefix()
    {
        return Component.literal("[Weather Glass] ").withStyle(ChatFormatting.GREEN);
    }

    private static MutableComponent link(String text, String command, ChatFormatting colour)
    {
        // Hovering shows the exact command a click will run.
        return Component.literal("[").append(Component.translatable(text)).append("]").withStyle(style -> style
            .withColor(colour)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    /** The namespace of a block's registry id, cached per block. */
    public static String modOf(Block block)
    {
        // Cached forever per block. Registry ids do not change while the game runs.
        return MOD.computeIfAbsent(block, b -> BuiltInRegistries.BLOCK.getKey(b).getNamespace());
    }

    /** How a mod stands, going on the current config lists. */
    public static ModState modState(String mod)
    {
        return choices().state(mod);
    }

    /**
     * Would this pass for glass on its own: its path says glass, and it is a pane, or a
     * full block that is tagged as glass or can be seen through.
     */
    public static boolean auto(BlockState state)
    {
        final Block block = state.getBlock();

        // A pane passes on its name alone. Any other block must also be a full block, and either
        // tagged as glass or not occluding.
        if (!named(block))
            return false;
        else if (block instanceof IronBarsBlock)
            return true;
        else
            return whole(state) && (state.is(GLASS_BLOCKS) || !state.canOcclude());
    }

    /** Is it a pane, or a full block. */
    public static boolean fits(BlockState state)
    {
        return state.getBlock() instanceof IronBarsBlock || whole(state);
    }

    /** Is it a pane, going by its block class. */
    public static boolean isPane(BlockState state)
    {
        return state.getBlock() instanceof IronBarsBlock;
    }

    /** The lists, what they resolve to, and how they are to be read there. */
    private record Choices(
        List<String> onIds, List<String> offIds, List<String> seenIds, List<String> autoIds,
        List<String> chosenIds, List<String> modsOffIds,
        Set<Block> on, Set<Block> off, Set<Block> seen,
        Set<String> auto, Set<String> chosen, Set<String> modsOff)
    {
        /**
         * Automatic wins over chosen, if a mod is somehow in both. A mod in the off list or in no
         * list is OFF.
         */
        ModState state(String mod)
        {
            return auto.contains(mod) ? ModState.AUTO : chosen.contains(mod) ? ModState.CHOSEN : ModState.OFF;
        }

        boolean known(String mod)
        {
            return auto.contains(mod) || chosen.contains(mod) || modsOff.contains(mod);
        }
    }

    private static Choices choices()
    {
        final WeatherGlassConfig config = WeatherGlassConfig.get();
        // The volatile field is read once, so the check and the return use the same object.
        Choices lists = choices;

        // Remade whenever the config holds a different list object for any of them.
        if (lists == null || lists.onIds() != config.glassOn || lists.offIds() != config.glassOff
                || lists.seenIds() != config.glassSeen
                || lists.autoIds() != config.glassModsAuto || lists.chosenIds() != config.glassModsChosen
                || lists.modsOffIds() != config.glassModsOff)
            choices = lists = new Choices(
                config.glassOn, config.glassOff, config.glassSeen,
                config.glassModsAuto, config.glassModsChosen, config.glassModsOff,
                resolve(config.glassOn), resolve(config.glassOff), resolve(config.glassSeen),
                Set.copyOf(config.glassModsAuto), Set.copyOf(config.glassModsChosen),
                Set.copyOf(config.glassModsOff));

        return lists;
    }

    /** Built-up rather than copied, so that one bad id does not throw the whole list away. */
    private static Set<Block> resolve(List<String> ids)
    {
        final Set<Block> out = new HashSet<>();

        for (String id : ids)
        {
            // A malformed id gives null and an unregistered one an empty Optional. Either is
            // skipped and the rest of the list still counts.
            final Identifier name = Identifier.tryParse(id);

            if (name != null)
                BuiltInRegistries.BLOCK.getOptional(name).ifPresent(out::add);
        }

        return Set.copyOf(out);
    }

    /** Has a full block collision shape. */
    private static boolean whole(BlockState state)
    {
        // The shape is judged at the origin of an empty world, so a block whose shape depends on
        // its neighbours is judged by its lone shape.
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    private static boolean named(Block block)
    {
        // Only the path is tested. "somemod:glass_door" and "minecraft:tinted_glass" pass, while
        // "glassmod:stone" does not.
        return NAMED.computeIfAbsent(block, b -> BuiltInRegistries.BLOCK.getKey(b).getPath().contains("glass"));
    }
}
