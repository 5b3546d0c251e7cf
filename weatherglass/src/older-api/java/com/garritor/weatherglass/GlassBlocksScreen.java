/*
 * Lets the player decide which registered blocks count as glass, through a master switch, a state
 * per mod and an Auto/Yes/No choice per block. All three are edited in working copies and written
 * to the config only by Done. The constructor snapshots every listed block grouped by mod, along
 * with the current mod states and explicit choices. refill() builds the visible rows from that
 * snapshot, the search text and the master switch. Each row fixes its button's value and active
 * flag when built, so any change that affects other rows calls refill to recreate them all.
 */
package com.garritor.weatherglass;

import com.garritor.weatherglass.client.GlassBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The glass blocks grouped by mod, with a state per mod, a choice per block, a master switch
 * and a search box. "Auto" leaves a block to automatic detection.
 */
public class GlassBlocksScreen extends Screen {
    /** A block's choice — Auto defers to detection, the rest override it. */
    private enum Choice { AUTO, YES, NO }

    @Nullable private final Screen parent;
    /** Glass blocks by mod, sorted mod by mod. */
    private final Map<String, List<Block>> byMod = new LinkedHashMap<>();
    /** Per-block choices other than Auto. */
    private final Map<Block, Choice> choices = new HashMap<>();
    /** The state of each listed mod. */
    private final Map<String, GlassBlocks.ModState> mods = new HashMap<>();
    /**
     * Working copy of the master switch, written to glassMods only in done().
     */
    private boolean all;
    /**
     * Raw search text, kept across re-inits and trimmed and lower-cased only when matching.
     */
    private String filter = "";

    /** Search text to open on; consumed by the next init. */
    @Nullable public static volatile String devSearch;

    /**
     * Null until the first init, and refill does nothing until then.
     */
    private @Nullable BlockList list;

    public GlassBlocksScreen(@Nullable Screen parent) {
        super(Component.translatable("weatherglass.glass.title"));
        this.parent = parent;

        // Sorting by lower-cased mod display name and then block name means the grouping below
        // yields mods in display-name order, each with its blocks in alphabetical order.
        List<Block> everything = BuiltInRegistries.BLOCK.stream()
            .filter(GlassBlocks::listed)
            .sorted(Comparator
                .<Block, String>comparing(b -> GlassBlocks.modNames.apply(GlassBlocks.modOf(b)).toLowerCase(Locale.ROOT))
                .thenComparing(b -> b.getName().getString().toLowerCase(Locale.ROOT)))
            .toList();
        for (Block b : everything) {
            byMod.computeIfAbsent(GlassBlocks.modOf(b), id -> new ArrayList<>()).add(b);
        }

        WeatherGlassConfig cfg = WeatherGlassConfig.get();
        all = cfg.glassMods;
        // Every grouped mod gets an entry, so the OFF fallbacks used by the rows are not reached
        // for listed mods.
        for (String mod : byMod.keySet()) mods.put(mod, GlassBlocks.modState(mod));
        // Ids of blocks that are no longer registered are skipped.
        cfg.glassOn.forEach(id -> block(id, Choice.YES));
        // Applied after glassOn, so an id found in both lists ends up as NO.
        cfg.glassOff.forEach(id -> block(id, Choice.NO));
    }

    private void block(String id, Choice choice) {
        // A malformed id gives null and is ignored, as is a well-formed id with no registered
        // block.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null) {
            BuiltInRegistries.BLOCK.getOptional(rl).ifPresent(b -> choices.put(b, choice));
        }
    }

    @Override
    protected void init() {
        // Open on the given search once; the filter itself survives re-inits.
        if (devSearch != null) {
            filter = devSearch;
            devSearch = null;
        }

        // The master switch; off, the rows beneath it are inactive.
        CycleButton<Boolean> master = CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED))
            .withInitialValue(all)
            .create(width / 2 - 100, 22, 200, 20,
                Component.translatable("weatherglass.glass.all"), (b, value) -> {
                    // Rows fix their active flag when built, so the list is rebuilt to pick up the
                    // new switch.
                    all = value;
                    refill();
                });
        master.setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.all.tooltip")));
        addRenderableWidget(master);

        EditBox search = new EditBox(font, width / 2 - 100, 46, 200, 20,
            Component.translatable("weatherglass.glass.search"));
        search.setHint(Component.translatable("weatherglass.glass.search").withStyle(ChatFormatting.DARK_GRAY));
        // Set before the responder is attached, so restoring the text does not call refill against
        // a list from an earlier init.
        search.setValue(filter);
        search.setResponder(text -> {
            filter = text;
            refill();
        });
        addRenderableWidget(search);

        // Fills the width from y 74 down to 36 pixels above the bottom, in rows 24 pixels tall.
        list = new BlockList(minecraft, width, height - 74 - 36, 74, 24);
        addRenderableWidget(list);
        // Needed here because restoring the search text did not trigger a rebuild.
        refill();

        int footer = height - 28;
        addRenderableWidget(Button.builder(Component.translatable("weatherglass.glass.all_auto"), b -> {
                // Empties the overrides, so every block reads Auto once the rows are rebuilt.
                choices.clear();
                // Mod states are kept.
                refill();
            })
            .tooltip(Tooltip.create(Component.translatable("weatherglass.glass.all_auto.tooltip")))
            .bounds(width / 2 - 155, footer, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> done())
            .bounds(width / 2 + 5, footer, 150, 20).build());
    }

    /** Rebuilds the rows for the current search, keeping the scroll position. */
    private void refill() {
        if (list == null) return;
        // Saved before the rows are replaced, so the view stays put when a toggle or keystroke
        // rebuilds the list.
        double scroll = list.getScrollAmount();

        String needle = filter.trim().toLowerCase(Locale.ROOT);
        List<Entry> shown = new ArrayList<>();
        byMod.forEach((mod, blocks) -> {
            // An empty needle matches every mod. A mod matching on its id or display name lists
            // all its blocks; otherwise a block needs its name or its full registry id, namespace
            // and path, to contain the needle.
            boolean modHit = needle.isEmpty()
                || mod.contains(needle)
                || GlassBlocks.modNames.apply(mod).toLowerCase(Locale.ROOT).contains(needle);
            List<Entry> rows = new ArrayList<>();
            for (Block b : blocks) {
                if (modHit
                        || b.getName().getString().toLowerCase(Locale.ROOT).contains(needle)
                        || BuiltInRegistries.BLOCK.getKey(b).toString().contains(needle)) {
                    rows.add(new BlockRow(b, mod));
                }
            }
            // A mod with no matching blocks is left out entirely.
            if (!rows.isEmpty()) {
                // The header count is the mod's full block total, not the number of matching rows.
                shown.add(new ModRow(mod, blocks.size()));
                shown.addAll(rows);
            }
        });
        list.rows(shown);

        list.setScrollAmount(scroll);
    }

    private void done() {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        List<String> on = new ArrayList<>();
        List<String> off = new ArrayList<>();
        choices.forEach((b, choice) -> {
            String id = BuiltInRegistries.BLOCK.getKey(b).toString();
            // Auto never reaches this map, because the row callback removes it, so only Yes and No
            // are collected.
            if (choice == Choice.YES) on.add(id);
            else if (choice == Choice.NO) off.add(id);
        });
        // Sorted so the comparison with the stored lists does not depend on HashMap iteration
        // order.
        on.sort(null);
        off.sort(null);

        // Only apply changes when something actually changed.
        boolean changed = !on.equals(c.glassOn) || !off.equals(c.glassOff) || all != c.glassMods;
        // The lists and the switch are written even when unchanged; changed only decides whether
        // to reapply.
        c.glassOn = List.copyOf(on);
        c.glassOff = List.copyOf(off);
        c.glassMods = all;

        for (var e : mods.entrySet()) {
            // A mod state is written when it differs from what GlassBlocks reports, or when it is
            // OFF but absent from glassModsOff. Either case counts as a change.
            if (e.getValue() != GlassBlocks.modState(e.getKey())
                    // An OFF state not yet recorded in glassModsOff is written too.
                    || (!c.glassModsOff.contains(e.getKey()) && e.getValue() == GlassBlocks.ModState.OFF)) {
                changed = true;
                GlassBlocks.setModState(e.getKey(), e.getValue());
            }
        }
        // The config is saved before leaving, and the reapply runs only after the parent screen is
        // back.
        c.save();
        onClose();
        if (changed) GlassBlocks.applyChanges(minecraft);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);

        // Shown only when no block is listed at all; a search matching nothing just leaves the
        // list empty.
        if (byMod.isEmpty()) {
            g.drawCenteredString(font,
                Component.translatable("weatherglass.glass.none"), width / 2, height / 2, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private static Component modLabel(GlassBlocks.ModState state) {
        return switch (state) {
            case AUTO -> Component.translatable("weatherglass.glass.mod.auto").withStyle(ChatFormatting.GREEN);
            case CHOSEN -> Component.translatable("weatherglass.glass.mod.chosen").withStyle(ChatFormatting.YELLOW);
            case OFF -> Component.translatable("weatherglass.glass.mod.off").withStyle(ChatFormatting.RED);
        };
    }

    // ---- rows ----------------------------------------------------------------------------

    private final class BlockList extends ContainerObjectSelectionList<Entry> {
        BlockList(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }

        @Override
        public int getRowWidth() {
            // Caps rows at 380 pixels, with 20-pixel margins each side on narrow screens.
            return Math.min(380, width - 40);
        }

        void rows(List<Entry> rows) {
            replaceEntries(rows);
        }
    }

    /**
     * Shared base so mod headers and block rows live in one list.
     */
    private abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {}

    private final class ModRow extends Entry {
        private final Component name;
        private final CycleButton<GlassBlocks.ModState> button;

        ModRow(String mod, int count) {
            this.name = Component.literal(GlassBlocks.modNames.apply(mod)).withStyle(ChatFormatting.BOLD, ChatFormatting.YELLOW)
                .append(Component.literal("  (" + count + ")").withStyle(ChatFormatting.GRAY));
            // Cycles Auto, Chosen and Off. A pick records the state and rebuilds the list, so the
            // block rows recompute their Auto label and active flag.
            this.button = CycleButton.builder(GlassBlocksScreen::modLabel)
                .withInitialValue(mods.getOrDefault(mod, GlassBlocks.ModState.OFF))
                .withValues(GlassBlocks.ModState.AUTO, GlassBlocks.ModState.CHOSEN, GlassBlocks.ModState.OFF)
                .displayOnlyValue()
                .create(0, 0, 110, 20, Component.literal(GlassBlocks.modNames.apply(mod)), (b, state) -> {
                    mods.put(mod, state);
                    refill();
                });
            this.button.setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.mod.tooltip")));
            // Inactive while the master switch is off.
            this.button.active = all;
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            int y = top;
            // Drawn 6 pixels down to line up with the 20-pixel button.
            g.drawString(font, name, left, y + 6, 0xFFFFFFFF);
            // Rows are built at 0,0, so the button is moved to the row's right edge every frame
            // and follows scrolling.
            button.setX(left + width - 110);
            button.setY(y);
            button.render(g, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the button lets the list route clicks and focus to it.
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }
    }

    private final class BlockRow extends Entry {
        private final ItemStack icon;
        private final Component name;
        private final Component about;
        private final CycleButton<Choice> button;

        BlockRow(Block block, String mod) {
            this.icon = new ItemStack(block.asItem());
            this.name = block.getName();
            this.about = Component.translatable(GlassBlocks.isPane(block.defaultBlockState())
                ? "weatherglass.glass.pane" : "weatherglass.glass.block");

            // The "Auto" label shows what automatic detection would decide for this block,
            // which is only yes when the mod itself is on Auto.
            GlassBlocks.ModState modState = mods.getOrDefault(mod, GlassBlocks.ModState.OFF);
            // Worked out once per row; a mod state change reaches it only because refill recreates
            // the row.
            boolean resolved = modState == GlassBlocks.ModState.AUTO && GlassBlocks.auto(block.defaultBlockState());

            this.button = CycleButton.builder((Choice choice) -> label(choice, resolved))
                .withInitialValue(choices.getOrDefault(block, Choice.AUTO))
                .withValues(Choice.AUTO, Choice.YES, Choice.NO)
                .displayOnlyValue()
                .create(0, 0, 96, 20, this.name, (b, choice) -> {
                    // Auto is stored by removing the entry, so choices holds only real overrides.
                    // No refill is needed because no other row depends on one block's choice.
                    if (choice == Choice.AUTO) choices.remove(block);
                    else choices.put(block, choice);
                });
            this.button.setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.choice.tooltip")));
            // Inactive while the master switch is off or the mod is off.
            this.button.active = all && modState != GlassBlocks.ModState.OFF;
        }

        /**
         * Auto carries the detected answer as a translation argument, coloured like an explicit
         * Yes or No.
         */
        private static Component label(Choice choice, boolean on) {
            return switch (choice) {
                case AUTO -> Component.translatable("weatherglass.glass.auto",
                    Component.translatable(on ? "weatherglass.glass.yes" : "weatherglass.glass.no")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
                case YES -> Component.translatable("weatherglass.glass.yes").withStyle(ChatFormatting.GREEN);
                case NO -> Component.translatable("weatherglass.glass.no").withStyle(ChatFormatting.RED);
            };
        }

        @Override
        public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = left + 12;
            int y = top;
            g.renderItem(icon, x, y + 2);
            // The name greys out whenever the button is inactive, following the master switch and
            // the mod state.
            g.drawString(font, name, x + 22, y + 1, button.active ? 0xFFFFFFFF : 0xFF808080);
            g.drawString(font, about, x + 22, y + 11, 0xFF9A9A9A);
            // The same right-edge placement as the mod header, for a 96-wide button.
            button.setX(left + width - 96);
            button.setY(y);
            button.render(g, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }
    }
}
