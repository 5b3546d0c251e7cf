/*
 * Builds a two-column fog settings screen, with condensation controls on the left and breath
 * controls on the right. Each column sits under a live preview that is ticked and drawn from the
 * current config. Most callbacks route edits through change(), which updates the shared config,
 * refreshes the film sprites and re-renders the world when the inside frost toggles. The two
 * previews are created on the first init and kept across re-inits such as the Reset rebuild. They
 * are closed and dropped in removed().
 */
package com.garritor.weatherglass;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.GlassPreview;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Condensation and breath side by side, each with a live preview above the controls that
 * tune it.
 */
public class FogScreen extends Screen {
    /**
     * Separates the two columns horizontally, and is also part of the space kept between the
     * control rows and the footer.
     */
    private static final int GAP = 12;

    @Nullable private final Screen parent;
    @Nullable private GlassPreview condensation;
    @Nullable private GlassPreview breath;

    /** Layout, computed at init. */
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
        WeatherGlassConfig cfg = WeatherGlassConfig.get();

        // Two columns — condensation left, breath right — each with its view above its controls.
        column = Math.min(200, (width - 36) / 2);
        // Columns sit either side of the centre with GAP between them: at width 480, column =
        // min(200, 444 / 2) = 200, so leftX = 240 − 6 − 200 = 34 and rightX = 246.
        leftX = width / 2 - GAP / 2 - column;
        rightX = width / 2 + GAP / 2;

        int bottom = height - 28;
        // Four control rows sit 24 apart from bottomY, so their block spans 92 pixels and ends 16
        // pixels above the footer buttons.
        int bottomY = bottom - GAP - 96;
        previewY = 26;
        // The preview is at most 160 and at most a column wide, and it leaves 22 pixels under it
        // for the caption, but it never goes below 40. At height 300, bottomY is 164, so the size
        // is min(160, 200, 116) = 116.
        previewSize = Math.max(40, Math.min(Math.min(160, column), bottomY - previewY - 22));

        // The previews live with the screen and are closed with it, not rebuilt on every init.
        if (condensation == null) {
            // Both are created together, so a null condensation means neither exists.
            condensation = new GlassPreview(GlassPreview.Kind.CONDENSATION);
            breath = new GlassPreview(GlassPreview.Kind.BREATH);
        }

        // Condensation — left column.
        Sliders.Thickness condensationThickness = addRenderableWidget(new Sliders.Thickness(
            leftX, bottomY, column, "weatherglass.fog.thickness",
            cfg.insideFrost, cfg.fogOpacity,
            (on, percent) -> change(c -> {
                c.insideFrost = on;
                c.fogOpacity = percent;
            })));
        condensationThickness.setTooltip(Tooltip.create(Component.translatable("weatherglass.config.inside_frost.tooltip")));

        // Each step writes the whiteness percent through change, so the film sprites refresh with
        // it.
        Sliders.Percent fogWhite = addRenderableWidget(new Sliders.Percent(
            leftX, bottomY + 24, column, "weatherglass.fog.whiteness", cfg.fogWhite,
            percent -> change(c -> c.fogWhite = percent)));
        fogWhite.setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.whiteness.tooltip")));

        // Cycles rimStyle through 0, 1 and 2, each with its own translation key for the label.
        CycleButton<Integer> rim = CycleButton.builder(
                (Integer v) -> Component.translatable("weatherglass.fog.rim." + v))
            .withInitialValue(cfg.rimStyle)
            .withValues(0, 1, 2)
            .create(leftX, bottomY + 48, column, 20, Component.translatable("weatherglass.fog.rim"),
                (button, value) -> change(c -> c.rimStyle = value));
        rim.setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.rim.tooltip")));
        addRenderableWidget(rim);

        // Cycles blur levels 0 to 3. The callback writes the config object captured at init
        // directly, without the sprite refresh that change performs.
        CycleButton<Integer> blur = CycleButton.builder(
                (Integer v) -> Component.translatable("weatherglass.config.fog_blur." + v))
            .withInitialValue(cfg.fogBlur)
            .withValues(0, 1, 2, 3)
            .create(leftX, bottomY + 72, column, 20,
                Component.translatable("weatherglass.config.fog_blur"),
                (button, value) -> cfg.fogBlur = value);
        blur.setTooltip(Tooltip.create(Component.translatable("weatherglass.config.fog_blur.tooltip")));
        addRenderableWidget(blur);

        // Breath — right, same arrangement.
        Sliders.Thickness breathThickness = addRenderableWidget(new Sliders.Thickness(
            rightX, bottomY, column, "weatherglass.fog.thickness", cfg.breath, cfg.breathOpacity,
            (on, percent) -> change(c -> {
                c.breath = on;
                c.breathOpacity = percent;
            })));
        breathThickness.setTooltip(Tooltip.create(Component.translatable("weatherglass.config.breath.tooltip")));

        Sliders.Percent breathWhite = addRenderableWidget(new Sliders.Percent(
            rightX, bottomY + 24, column, "weatherglass.fog.whiteness", cfg.breathWhite,
            percent -> change(c -> c.breathWhite = percent)));
        breathWhite.setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.whiteness.tooltip")));

        // A plain on/off write to the config; only On is coloured.
        CycleButton<Boolean> wipeFirst = CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF)
            .withInitialValue(cfg.wipeFirstPerson)
            .create(rightX, bottomY + 48, column, 20,
                Component.translatable("weatherglass.fog.wipe_first"),
                (button, value) -> cfg.wipeFirstPerson = value);
        wipeFirst.setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.wipe.tooltip")));
        addRenderableWidget(wipeFirst);

        CycleButton<Boolean> wipeThird = CycleButton.booleanBuilder(
                CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                CommonComponents.OPTION_OFF)
            .withInitialValue(cfg.wipeThirdPerson)
            .create(rightX, bottomY + 72, column, 20,
                Component.translatable("weatherglass.fog.wipe_third"),
                (button, value) -> cfg.wipeThirdPerson = value);
        wipeThird.setTooltip(Tooltip.create(Component.translatable("weatherglass.fog.wipe.tooltip")));
        addRenderableWidget(wipeThird);

        // Foot: Reset touches only these settings.
        addRenderableWidget(Button.builder(Component.translatable("weatherglass.config.reset"), b -> {
            // Copies only the fog fields from a fresh defaults object, inside one change so the
            // inside-frost toggle check still runs.
            change(c -> {
                WeatherGlassConfig d = WeatherGlassConfig.defaults();
                c.insideFrost = d.insideFrost;
                c.fogOpacity = d.fogOpacity;
                c.fogWhite = d.fogWhite;
                c.breath = d.breath;
                c.breathOpacity = d.breathOpacity;
                c.breathWhite = d.breathWhite;
                c.rimStyle = d.rimStyle;
                c.fogBlur = d.fogBlur;
                c.wipeFirstPerson = d.wipeFirstPerson;
                c.wipeThirdPerson = d.wipeThirdPerson;
            });
            // Runs init again so every widget is recreated showing the reset values; the previews
            // are kept because they are already set.
            rebuildWidgets();
        }).bounds(leftX, bottom, column, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(rightX, bottom, column, 20).build());
    }

    /** Apply a change and refresh the film sprites. */
    private static void change(Consumer<WeatherGlassConfig> edit) {
        WeatherGlassConfig cfg = WeatherGlassConfig.get();
        boolean wasInside = cfg.insideFrost;
        edit.accept(cfg);
        // Runs after every edit, whichever field changed.
        FilmSprites.opacityChanged();
        // Toggling the inside frost needs the world re-rendered.
        if (wasInside != cfg.insideFrost
                && Minecraft.getInstance().level != null) {
            Minecraft.getInstance().levelRenderer.allChanged();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The previews are absent before the first init and after removed, so nothing is ticked
        // then.
        if (condensation == null || breath == null) return;
        WeatherGlassConfig cfg = WeatherGlassConfig.get();
        // Each preview advances from the live config, so a control change shows on the next tick.
        condensation.tick(cfg);
        breath.tick(cfg);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);
        g.drawCenteredString(font, title, width / 2, 9, 0xFFFFFFFF);

        if (condensation == null || breath == null) return;
        int size = previewSize;
        // Centres each preview within its column.
        int lx = leftX + (column - size) / 2;
        int rx = rightX + (column - size) / 2;
        condensation.draw(g, lx, previewY, size);
        breath.draw(g, rx, previewY, size);

        // Captions under each preview.
        int labelY = previewY + size + 6;
        // Captions sit 6 pixels below the previews, inside the 22-pixel strip the size formula
        // keeps free.
        g.drawCenteredString(font, Component.translatable("weatherglass.fog.condensation"),
            lx + size / 2, labelY, 0xFFDCE6FF);
        g.drawCenteredString(font, Component.translatable("weatherglass.fog.breath"),
            rx + size / 2, labelY, 0xFFDCE6FF);
    }

    @Override
    public void removed() {
        // Checking one preview is enough because both are created and cleared together. Nulling
        // them lets a later init build fresh ones.
        if (condensation != null) {
            condensation.close();
            breath.close();
            condensation = null;
            breath = null;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Returns to the opener; the settings are already live, since each control writes the
        // config as it changes.
        this.minecraft.setScreen(parent);
    }
}
