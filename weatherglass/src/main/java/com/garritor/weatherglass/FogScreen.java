/*
 * Settings screen for the inside fog films: a full-width inside toggle on top, condensation
 * controls in the left column and breath controls in the right, each column topped by a live
 * GlassPreview. init lays out every widget from the current WeatherGlassConfig and keeps the
 * geometry in fields so extractRenderState can place the previews and captions to match. Most
 * widgets route their edits through change, which mutates the shared config object in place and
 * notifies FilmSprites. The inside toggle and reset rebuild the widgets so each control reloads
 * its value. The previews are created on the first init, advanced each tick and closed in removed.
 */
package com.garritor.weatherglass;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.GlassPreview;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * WeatherGlass → Fog — the fog on windows. Left column: window condensation.
 * Right: breath fog.
 */
public class FogScreen extends Screen {

    /**
     * Screen shown again by onClose; may be null.
     */
    private final @Nullable Screen parent;

    // layout computed in init, reused when drawing the previews
    private int column;
    private int leftX;
    private int rightX;
    private int previewY;
    private int previewSize;

    public FogScreen(@Nullable Screen parent) {
        super(Component.translatable("weatherglass.fog.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        // Each column is at most 200 wide, and two columns plus the 12-pixel gap and 12-pixel
        // margins fit the width: width 320 gives (320 - 36) / 2 = 142, leftX 160 - 142 - 6 = 12
        // and a right edge of 166 + 142 = 308.
        column = Math.min(200, (this.width - 36) / 2);
        leftX = this.width / 2 - column - 6;
        rightX = this.width / 2 + 6;
        int doneY = this.height - 28;
        // The settings block is the 20-pixel toggle plus four rows every 24 pixels starting 24
        // below it, so it ends 116 below toggleY, leaving a 16-pixel gap above the Done row 132
        // below.
        int toggleY = doneY - 12 - 120;
        previewY = 26;
        // Preview side is at most 160 and at most the column width. It must also fit above the
        // toggle, with 22 pixels kept for the caption, but it is never below 40. Height 400 gives
        // toggleY 240 and room 240 - 26 - 22 = 192, so the size is 160 when the column is that wide.
        previewSize = Math.max(40, Math.min(Math.min(160, column), toggleY - previewY - 22));
        // init runs again on every rebuildWidgets and resize, so the previews are only made when
        // missing: they keep their state across rebuilds and are remade after removed cleared
        // them.
        if (condensation == null) {
            condensation = new GlassPreview(GlassPreview.Kind.CONDENSATION);
            breath = new GlassPreview(GlassPreview.Kind.BREATH);
        }

        // Spans both columns, since rightX + column - leftX equals 2 * column + 12. Rebuilding
        // after the change re-runs init so the fog controls below pick up the new active state.
        addRenderableWidget(CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF, c.inside)
            .create(leftX, toggleY, rightX + column - leftX, 20,
                Component.translatable("weatherglass.config.inside"),
                (b, v) -> { change(cfg -> cfg.inside = v); rebuildWidgets(); }))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.config.inside.tooltip")));

        int sy = toggleY + 24;

        // Index of the first fog control; everything added from here up to the loop below is
        // disabled when inside is off, while reset and Done are added after the loop and stay
        // usable.
        int mark = children().size();
        // One slider holds both the on flag and the opacity, and both are written in a single
        // change.
        addRenderableWidget(new Sliders.Thickness(leftX, sy, column,
                "weatherglass.fog.thickness", c.insideFrost, c.fogOpacity,
                (on, percent) -> change(cfg -> { cfg.insideFrost = on; cfg.fogOpacity = percent; })))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.config.inside_frost.tooltip")));
        addRenderableWidget(new Sliders.Percent(leftX, sy + 24, column,
                "weatherglass.fog.whiteness", c.fogWhite, v -> change(cfg -> cfg.fogWhite = v)))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.whiteness.tooltip")));
        addRenderableWidget(CycleButton.builder((Integer v) ->
                Component.translatable("weatherglass.fog.rim." + v), c.rimStyle)
            .withValues(WeatherGlassConfig.RIM_CRYSTALS, WeatherGlassConfig.RIM_FROSTED, WeatherGlassConfig.RIM_OFF)
            .create(leftX, sy + 48, column, 20, Component.translatable("weatherglass.fog.rim"),
                (b, v) -> change(cfg -> cfg.rimStyle = v)))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.rim.tooltip")));
        // Writes fogBlur straight into the config without change, so FilmSprites is not told and
        // no chunk reload happens; the two wipe toggles below work the same way.
        addRenderableWidget(CycleButton.builder((Integer v) ->
                Component.translatable("weatherglass.config.fog_blur." + v), c.fogBlur)
            .withValues(0, 1, 2, 3)
            .create(leftX, sy + 72, column, 20, Component.translatable("weatherglass.config.fog_blur"),
                (b, v) -> c.fogBlur = v))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.config.fog_blur.tooltip")));

        addRenderableWidget(new Sliders.Thickness(rightX, sy, column,
                "weatherglass.fog.thickness", c.breath, c.breathOpacity,
                (on, percent) -> change(cfg -> { cfg.breath = on; cfg.breathOpacity = percent; })))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.config.breath.tooltip")));
        addRenderableWidget(new Sliders.Percent(rightX, sy + 24, column,
                "weatherglass.fog.whiteness", c.breathWhite, v -> change(cfg -> cfg.breathWhite = v)))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.whiteness.tooltip")));
        addRenderableWidget(CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF, c.wipeFirstPerson)
            .create(rightX, sy + 48, column, 20, Component.translatable("weatherglass.fog.wipe_first"),
                (b, v) -> c.wipeFirstPerson = v))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.wipe.tooltip")));
        addRenderableWidget(CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF, c.wipeThirdPerson)
            .create(rightX, sy + 72, column, 20, Component.translatable("weatherglass.fog.wipe_third"),
                (b, v) -> c.wipeThirdPerson = v))
            .setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.wipe.tooltip")));

        if (!c.inside) // the fog controls only apply while inside is on
            for (int i = mark; i < children().size(); i++)
                if (children().get(i) instanceof AbstractWidget w) w.active = false;

        addRenderableWidget(Button.builder(Component.translatable("weatherglass.config.reset"), b -> {
                // Only the fields this screen shows are copied from a fresh defaults instance; the
                // rest of the config is untouched. Running inside change means a flip of inside or
                // condensation still triggers the chunk reload.
                change(cfg -> {
                    WeatherGlassConfig d = WeatherGlassConfig.defaults();
                    cfg.inside = d.inside; cfg.insideFrost = d.insideFrost; cfg.fogOpacity = d.fogOpacity;
                    cfg.fogWhite = d.fogWhite; cfg.breath = d.breath; cfg.breathOpacity = d.breathOpacity;
                    cfg.breathWhite = d.breathWhite; cfg.rimStyle = d.rimStyle; cfg.fogBlur = d.fogBlur;
                    cfg.wipeFirstPerson = d.wipeFirstPerson; cfg.wipeThirdPerson = d.wipeThirdPerson;
                });
                // Widgets hold their own copies of the values, so they are rebuilt to show the
                // reset settings.
                rebuildWidgets();
            })
            .bounds(leftX, doneY, column, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(rightX, doneY, column, 20).build());
    }

    // applies a change at once: notifies the film sprites, and reloads chunks when
    // condensation or the inside flag changed
    private static void change(Consumer<WeatherGlassConfig> set) {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        // Condensation and inside are read before the edit so the comparison after it sees what
        // flipped. Opacity listeners hear every call, but allChanged runs only when a level is
        // loaded and one of the two values differs; dragging a whiteness slider never reloads
        // chunks.
        boolean wasCondensation = c.condensationOn();
        boolean wasInside = c.inside;
        set.accept(c);
        FilmSprites.opacityChanged();
        if ((wasCondensation != c.condensationOn() || wasInside != c.inside) && Minecraft.getInstance().level != null)
            Minecraft.getInstance().levelExtractor.allChanged();
    }

    // live previews of both films
    private @Nullable GlassPreview condensation, breath;

    @Override
    public void tick() {
        super.tick();
        // Null after removed. Each tick both previews advance with the live config, so an edit
        // shows on the next frame.
        if (condensation != null && breath != null) {
            WeatherGlassConfig c = WeatherGlassConfig.get();
            condensation.tick(c);
            breath.tick(c);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mx, int my, float partialTick) {
        super.extractRenderState(gui, mx, my, partialTick);
        gui.centeredText(this.font, this.title, this.width / 2, 9, 0xFFFFFFFF);
        // Previews are gone after removed, so only the title is drawn.
        if (condensation == null || breath == null) return;

        int size = previewSize;
        // Centers each preview in its column: column 200 and size 160 give an offset of 20. The
        // caption sits 6 below the preview, inside the 22 pixels init kept for it.
        int leftBox = leftX + (column - size) / 2;
        int rightBox = rightX + (column - size) / 2;
        condensation.draw(gui, leftBox, previewY, size);
        breath.draw(gui, rightBox, previewY, size);
        int captionY = previewY + size + 6;
        gui.centeredText(this.font, Component.translatable("weatherglass.fog.condensation"), leftBox + size / 2, captionY, 0xFFDCE6FF);
        gui.centeredText(this.font, Component.translatable("weatherglass.fog.breath"), rightBox + size / 2, captionY, 0xFFDCE6FF);
    }

    @Override
    public void removed() {
        // Both previews are created and cleared together, so checking one covers the other;
        // nulling them lets the next init build fresh ones.
        if (condensation != null) {
            condensation.close();
            breath.close();
            condensation = breath = null;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Edits are already live in the config object, so nothing is applied on the way out.
        minecraft.gui.setScreen(parent);
    }
}
