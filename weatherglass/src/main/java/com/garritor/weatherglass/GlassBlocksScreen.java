/*
 * Lets the player pick which blocks are treated as glass, working on a copy of the settings: the
 * master switch, per-mod states and per-block overrides are read in the constructor and only
 * written back by done. The constructor groups every listed block by mod in display order, and
 * refill turns that grouping plus the search text into list rows, a ModRow header followed by its
 * BlockRows. Row buttons edit the screen's maps; a mod change or the master switch triggers refill
 * so each block button recomputes its enabled state and auto label. Leaving through onClose alone
 * drops the edits, while done saves them and reapplies the glass rules only when something
 * changed.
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
import net.minecraft.client.gui.GuiGraphicsExtractor;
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * WeatherGlass → Fog → Glass blocks — which blocks count as glass. Two layers:
 * mods at the top (auto, chosen or off), blocks beneath (any single one
 * overriding the automatic choice).
 */
public class GlassBlocksScreen extends Screen {

    private enum Choice { AUTO, YES, NO }

    private final @Nullable Screen parent;
    /**
     * Mod id to its listed blocks; insertion order is the sorted order built in the constructor,
     * which is the order the list shows.
     */
    private final Map<String, List<Block>> byMod = new LinkedHashMap<>();
    /**
     * A block absent from this map is AUTO; only YES or NO are stored, each overriding the
     * automatic decision.
     */
    private final Map<Block, Choice> choices = new HashMap<>();
    /**
     * Working copy of each listed mod's state, compared against GlassBlocks.modState in done.
     */
    private final Map<String, GlassBlocks.ModState> mods = new HashMap<>();
    /**
     * Working copy of the master switch; mod and block buttons are only active while it is on.
     */
    private boolean all;
    /**
     * Kept across init calls, so a resize or rebuild keeps the search text.
     */
    private String filter = "";
    /**
     * Null until the first init, and refill does nothing before then.
     */
    private @Nullable BlockList list;

    /** Pre-fills the search the next time the screen opens; cleared once used. */
    public static volatile @Nullable String devSearch;

    public GlassBlocksScreen(@Nullable Screen parent) {
        super(Component.translatable("weatherglass.glass.title"));
        this.parent = parent;
        // listed blocks, sorted by mod name, then by block name
        List<Block> blocks = BuiltInRegistries.BLOCK.stream()
            .filter(GlassBlocks::listed)
            .sorted(Comparator
                .<Block, String>comparing(b -> GlassBlocks.modNames.apply(GlassBlocks.modOf(b)).toLowerCase(Locale.ROOT))
                .thenComparing(b -> b.getName().getString().toLowerCase(Locale.ROOT)))
            .toList();
        // computeIfAbsent keeps the first-seen order of mods, so groups come out sorted by mod
        // name and blocks inside a group by block name.
        for (Block b : blocks)
            this.byMod.computeIfAbsent(GlassBlocks.modOf(b), m -> new ArrayList<>()).add(b);

        WeatherGlassConfig c = WeatherGlassConfig.get();
        this.all = c.glassMods;
        for (String m : this.byMod.keySet()) this.mods.put(m, GlassBlocks.modState(m));
        // Off overrides are applied after on ones, so an id present in both lists ends as NO; ids
        // that don't parse or name no registered block are skipped by block.
        for (String id : c.glassOn) block(id, Choice.YES);
        for (String id : c.glassOff) block(id, Choice.NO);
    }

    private void block(String id, Choice choice) {
        Identifier rl = Identifier.tryParse(id);
        if (rl != null) BuiltInRegistries.BLOCK.getOptional(rl)
            .ifPresent(b -> this.choices.put(b, choice));
    }

    @Override
    protected void init() {
        // Consumed once: clearing the field means later rebuilds keep the filter as edited instead
        // of resetting it.
        if (devSearch != null) { filter = devSearch; devSearch = null; }

        addRenderableWidget(CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED), this.all)
            .create(this.width / 2 - 100, 22, 200, 20,
                Component.translatable("weatherglass.glass.all"), (b, v) -> { this.all = v; refill(); }))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.all.tooltip")));

        EditBox search = new EditBox(this.font, this.width / 2 - 100, 46, 200, 20,
            Component.translatable("weatherglass.glass.search"));
        search.setHint(Component.translatable("weatherglass.glass.search")
            .withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(this.filter);
        search.setResponder(v -> { this.filter = v; refill(); });
        addRenderableWidget(search);

        // The list runs from y 74 to 36 above the bottom, with 24-pixel rows; height 300 gives a
        // list 190 tall.
        this.list = addRenderableWidget(new BlockList(this.minecraft, this.width,
            this.height - 74 - 36, 74, 24));
        refill();

        int bottom = this.height - 28;
        // Resets only the per-block overrides; mod states and the master switch are kept.
        addRenderableWidget(Button.builder(Component.translatable("weatherglass.glass.all_auto"), b -> {
                this.choices.clear();
                refill();
            })
            .tooltip(Tooltip.create(Component.translatable("weatherglass.glass.all_auto.tooltip")))
            .bounds(this.width / 2 - 155, bottom, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> done())
            .bounds(this.width / 2 + 5, bottom, 150, 20).build());
    }

    // rebuilds the rows from the search, keeping the scroll; a mod whose id or name
    // matches shows all its blocks, otherwise only the matching ones, and a mod
    // with no matching blocks is left out
    private void refill() {
        if (this.list == null) return;
        // The scroll position is read before the entries are replaced and set back after, so
        // typing doesn't move the view.
        double kept = this.list.scrollAmount();
        String query = this.filter.trim().toLowerCase(Locale.ROOT);
        List<Entry> built = new ArrayList<>();
        this.byMod.forEach((mod, blocks) -> {
            // An empty query matches every mod. The mod id is compared as is against the
            // lowercased query, the display name after lowercasing. For query "pane", a mod whose
            // id and name lack it shows only blocks whose name or registry id contains "pane".
            boolean modHit = query.isEmpty() || mod.contains(query)
                || GlassBlocks.modNames.apply(mod).toLowerCase(Locale.ROOT).contains(query);
            List<Entry> rows = new ArrayList<>();
            for (Block b : blocks) {
                if (!modHit && !b.getName().getString().toLowerCase(Locale.ROOT).contains(query)
                        && !BuiltInRegistries.BLOCK.getKey(b).toString().contains(query)) continue;
                rows.add(new BlockRow(b, mod));
            }
            if (rows.isEmpty()) return;
            // The header shows the mod's total block count, not the number of matching rows.
            built.add(new ModRow(mod, blocks.size()));
            built.addAll(rows);
        });
        this.list.replaceEntries(built);
        this.list.setScrollAmount(kept);
    }

    private void done() {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        List<String> on = new ArrayList<>();
        List<String> off = new ArrayList<>();
        // choices holds only YES and NO, so each entry lands in one of the two lists.
        this.choices.forEach((b, choice) -> {
            String id = BuiltInRegistries.BLOCK.getKey(b).toString();
            if (choice == Choice.YES) on.add(id);
            else if (choice == Choice.NO) off.add(id);
        });
        // Sorted so the comparison with the saved lists doesn't depend on HashMap iteration order.
        on.sort(null);
        off.sort(null);
        boolean changed = !on.equals(c.glassOn) || !off.equals(c.glassOff)
            || this.all != c.glassMods;
        c.glassOn = List.copyOf(on);
        c.glassOff = List.copyOf(off);
        c.glassMods = this.all;
        // mod states that differ, or an off mod not yet in the saved off list, are written back
        for (Map.Entry<String, GlassBlocks.ModState> e : this.mods.entrySet())
            if (e.getValue() != GlassBlocks.modState(e.getKey())
                    || (!c.glassModsOff.contains(e.getKey()) && e.getValue() == GlassBlocks.ModState.OFF)) {
                changed = true;
                GlassBlocks.setModState(e.getKey(), e.getValue());
            }
        // Saved on every Done, changed or not; glass rules are reapplied only on a change, after
        // the parent screen is shown.
        c.save();
        onClose();
        if (changed) GlassBlocks.applyChanges(this.minecraft);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float partialTick) {
        super.extractRenderState(gui, mx, my, partialTick);
        gui.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        // Shown only when no block is listed at all; a search with no hits leaves the list empty
        // without this message.
        if (this.byMod.isEmpty())
            gui.centeredText(this.font, Component.translatable("weatherglass.glass.none"),
                this.width / 2, this.height / 2, 0xFFA0A0A0); // nothing listed
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /**
     * Shared base so the list can hold mod headers and block rows in one sequence.
     */
    private abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {}

    private static Component modLabel(GlassBlocks.ModState state) {
        return switch (state) {
            case AUTO -> Component.translatable("weatherglass.glass.mod.auto")
                .withStyle(ChatFormatting.GREEN);
            case CHOSEN -> Component.translatable("weatherglass.glass.mod.chosen")
                .withStyle(ChatFormatting.YELLOW);
            case OFF -> Component.translatable("weatherglass.glass.mod.off")
                .withStyle(ChatFormatting.RED);
        };
    }

    private final class ModRow extends Entry {
        private final Component name;
        private final CycleButton<GlassBlocks.ModState> button;

        ModRow(String mod, int count) {
            this.name = Component.literal(GlassBlocks.modNames.apply(mod))
                .withStyle(ChatFormatting.BOLD, ChatFormatting.YELLOW)
                .append(Component.literal("  (" + count + ")").withStyle(ChatFormatting.GRAY));
            // A mod missing from mods starts as OFF. displayOnlyValue makes the button show just
            // the colored state rather than the mod name as a label.
            this.button = CycleButton.builder(GlassBlocksScreen::modLabel, mods.getOrDefault(mod, GlassBlocks.ModState.OFF))
                .withValues(GlassBlocks.ModState.AUTO, GlassBlocks.ModState.CHOSEN, GlassBlocks.ModState.OFF)
                .displayOnlyValue()
                .create(0, 0, 110, 20, Component.literal(GlassBlocks.modNames.apply(mod)), (b, v) -> {
                    // refill rebuilds every row, so this mod's block buttons recompute their
                    // enabled state and auto label from the new state.
                    mods.put(mod, v);
                    refill();
                });
            this.button.setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.mod.tooltip")));
            this.button.active = all; // only editable while the master switch is on
        }

        @Override
        public void extractContent(GuiGraphicsExtractor gui, int mx, int my, boolean hovering, float partialTick) {
            int y = getContentY();
            gui.text(font, name, getContentX(), y + 6, 0xFFFFFFFF);
            // The button is created at 0,0 and moved each frame to the row's right edge, because
            // rows scroll and the list decides where they are drawn.
            this.button.setX(getContentRight() - 110);
            this.button.setY(y);
            this.button.extractRenderState(gui, mx, my, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.button);
        }
    }

    private final class BlockRow extends Entry {
        private final ItemStack icon;
        private final Component name;
        private final Component about;
        private final CycleButton<Choice> button;

        BlockRow(Block b, String mod) {
            this.icon = new ItemStack(b.asItem());
            this.name = b.getName();
            this.about = Component.translatable(GlassBlocks.isPane(b.defaultBlockState())
                ? "weatherglass.glass.pane" : "weatherglass.glass.block");
            GlassBlocks.ModState modState = mods.getOrDefault(mod, GlassBlocks.ModState.OFF);
            // The automatic result counts only for a mod in AUTO state; under CHOSEN the AUTO
            // label reads no even for blocks GlassBlocks.auto would accept.
            boolean auto = modState == GlassBlocks.ModState.AUTO
                && GlassBlocks.auto(b.defaultBlockState());
            this.button = CycleButton.builder(v -> label(v, auto), choices.getOrDefault(b, Choice.AUTO))
                .withValues(Choice.AUTO, Choice.YES, Choice.NO)
                .displayOnlyValue()
                .create(0, 0, 96, 20, this.name, (btn, v) -> {
                    // Picking AUTO removes the entry instead of storing it. Only choices changes
                    // here; the label already follows v, so no refill is needed.
                    if (v == Choice.AUTO) choices.remove(b);
                    else choices.put(b, v);
                });
            this.button.setTooltip(Tooltip.create(Component.translatable("weatherglass.glass.choice.tooltip")));
            // editable only while the master switch is on and the mod isn't off
            this.button.active = all && modState != GlassBlocks.ModState.OFF;
        }

        private static Component label(Choice v, boolean auto) {
            return switch (v) {
                // AUTO shows the resolved yes or no inside the auto text, green for yes and red
                // for no.
                case AUTO -> Component.translatable("weatherglass.glass.auto", Component.translatable(
                        auto ? "weatherglass.glass.yes" : "weatherglass.glass.no")
                    .withStyle(auto ? ChatFormatting.GREEN : ChatFormatting.RED));
                case YES -> Component.translatable("weatherglass.glass.yes").withStyle(ChatFormatting.GREEN);
                case NO -> Component.translatable("weatherglass.glass.no").withStyle(ChatFormatting.RED);
            };
        }

        @Override
        public void extractContent(GuiGraphicsExtractor gui, int mx, int my, boolean hovering, float partialTick) {
            // Indented 12 under the mod header; the name turns gray while the button is disabled.
            int x = getContentX() + 12;
            int y = getContentY();
            gui.item(this.icon, x, y + 2);
            gui.text(font, this.name, x + 22, y + 1, this.button.active ? 0xFFFFFFFF : 0xFF808080);
            gui.text(font, this.about, x + 22, y + 11, 0xFF9A9A9A);
            this.button.setX(getContentRight() - 96);
            this.button.setY(y);
            this.button.extractRenderState(gui, mx, my, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Exposing the button lets the list pass clicks and narration on to it.
            return List.of(this.button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.button);
        }
    }

    private final class BlockList extends ContainerObjectSelectionList<Entry> {
        BlockList(Minecraft mc, int w, int h, int y, int itemHeight) {
            super(mc, w, h, y, itemHeight);
        }

        /**
         * Rows are at most 380 wide, and on narrow screens keep 20 pixels of margin on each side.
         */
        @Override public int getRowWidth() { return Math.min(380, width - 40); }
    }
}
