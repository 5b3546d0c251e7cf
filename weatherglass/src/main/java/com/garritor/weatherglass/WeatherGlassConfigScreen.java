package com.garritor.weatherglass;

import com.garritor.weatherglass.client.FilmSprites;
import com.garritor.weatherglass.client.GlassPreview;
import com.garritor.weatherglass.client.WindSource;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Weather Glass options screen, with live previews, tooltips and a reset to defaults.
 *
 * <p>The screen changes the working values, so its preview glasses respond live, but
 * only Done saves. Cancel, or closing with Escape, restores what the screen opened with.
 */
public class WeatherGlassConfigScreen extends Screen {

    private static final int GAP = 12;

    @Nullable
    private final Screen parent;

    /** What the screen opened with, kept so Cancel can undo. */
    private final int[] old;
    private final boolean[] oldFlags;
    private final int oldBlur;
    private final int oldFogOpacity;
    private final int oldBreathOpacity;
    private final int oldFogWhite;
    private final int oldBreathWhite;
    private final int oldRimStyle;
    private final boolean oldWipeFirst;
    private final boolean oldWipeThird;

    @Nullable private GlassPreview rainPreview;
    @Nullable private GlassPreview snowPreview;
    @Nullable private GlassPreview dustPreview;

    /** The Cancel button, pressed too when the screen is closed otherwise (Escape); null once left. */
    @Nullable private Button cancelButton;

    /** The preview squares' size, sized when the widgets are laid out. */
    private int previewSize;
    /** The preview squares' top. */
    private int previewY;

    // The three columns of controls, one per weather type.
    private int leftX;
    private int middleX;
    private int rightX;
    /** Each column's width. */
    private int column;

    /** @param parent the screen to return to when closed. */
    public WeatherGlassConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("weatherglass.config.title"));
        this.parent = parent;

        WeatherGlassConfig config = WeatherGlassConfig.get();
        // The snapshot is taken once here, not in init(), so Cancel also undoes changes made on
        // the fog and glass pages, which return to this screen. Index order matters to Cancel: 0
        // rain amount, 1 rain style, 2 rain pixels, 3 snow amount, 4 snow pixels, 5 dust amount, 6
        // dust pixels; oldFlags holds inside frost, breath, wind, inside.
        this.old = new int[] {
                config.rainAmount, config.rainStyle, config.rainPixels,
                config.snowAmount, config.snowPixels,
                config.dustAmount, config.dustPixels };
        this.oldFlags = new boolean[] { config.insideFrost, config.breath, config.wind, config.inside };
        this.oldBlur = config.fogBlur;
        this.oldFogOpacity = config.fogOpacity;
        this.oldBreathOpacity = config.breathOpacity;
        this.oldFogWhite = config.fogWhite;
        this.oldBreathWhite = config.breathWhite;
        this.oldRimStyle = config.rimStyle;
        this.oldWipeFirst = config.wipeFirstPerson;
        this.oldWipeThird = config.wipeThirdPerson;
    }

    @Override
    protected void init() {
        WeatherGlassConfig config = WeatherGlassConfig.get();

        // One column per weather type, so each type reads as a group.
        column = Math.min(170, (this.width - GAP * 4) / 3);
        // With a width of 480, column is (480 - 48) / 3 = 144, giving columns at x 12, 168 and
        // 324, with a 12-pixel margin each side.
        middleX = this.width / 2 - column / 2;
        leftX = middleX - GAP - column;
        rightX = middleX + column + GAP;

        int bottom = this.height - 28;
        // The Wind row is shown only when a wind source is found.
        boolean wind = !WindSource.found().isEmpty();

        // The previews take whatever height the control rows leave above them.
        int rows = wind ? 5 : 4;
        // Rows are amount, pixels, style and fog, the optional wind, then glass blocks, each 24
        // pixels apart. At a height of 240 with four rows, bottom is 212 and buttonsY is 212 - 8 -
        // 96 = 108.
        int buttonsY = bottom - 8 - rows * 24;
        previewY = 24;
        // The 18 leaves room for the title under each preview; with buttonsY 108 the size is
        // min(128, column, 66) = 66. It never drops below 40, even when less height is left.
        previewSize = Math.max(40, Math.min(Math.min(128, column),
                buttonsY - previewY - 18));

        // Opening the fog or glass page calls removed(), which closes and nulls the previews, so
        // coming back through init() makes fresh ones. Only rain is checked because all three are
        // set and cleared together.
        if (rainPreview == null) {
            // The previews survive a widget rebuild, and each needs closing, so they are
            // made once and reused.
            rainPreview = new GlassPreview(GlassPreview.Kind.RAIN);
            snowPreview = new GlassPreview(GlassPreview.Kind.SNOW);
            dustPreview = new GlassPreview(GlassPreview.Kind.DUST);
        }

        // Each column holds the weather amount, then its pixel size.
        int y = buttonsY;
        this.addRenderableWidget(amount("weatherglass.config.rain", config.rainAmount, leftX, y,
                value -> apply(c -> c.rainAmount = value)));
        this.addRenderableWidget(amount("weatherglass.config.snow", config.snowAmount, middleX, y,
                value -> apply(c -> c.snowAmount = value)));
        this.addRenderableWidget(amount("weatherglass.config.dust", config.dustAmount, rightX, y,
                value -> apply(c -> c.dustAmount = value)));

        this.addRenderableWidget(pixels("weatherglass.config.rain_pixels", config.rainPixels,
                leftX, y + 24, value -> apply(c -> c.rainPixels = value)));
        this.addRenderableWidget(pixels("weatherglass.config.snow_pixels", config.snowPixels,
                middleX, y + 24, value -> apply(c -> c.snowPixels = value)));
        this.addRenderableWidget(pixels("weatherglass.config.dust_pixels", config.dustPixels,
                rightX, y + 24, value -> apply(c -> c.dustPixels = value)));

        // Rain style is written directly, not through apply(), because it is not in meshKey(), so
        // changing it never triggers a re-mesh.
        CycleButton<Integer> style = CycleButton.<Integer>builder(value ->
                        Component.translatable("weatherglass.config.style." + value), config.rainStyle)
                .withValues(WeatherGlassConfig.STYLE_DROPS, WeatherGlassConfig.STYLE_STREAKS)
                .create(leftX, y + 48, column, 20,
                        Component.translatable("weatherglass.config.style"),
                        (b, v) -> config.rainStyle = v);
        style.setTooltip(Tooltip.create(Component.translatable("weatherglass.config.style.tooltip")));
        this.addRenderableWidget(style);

        // The fog controls are a whole page of their own, opened from here.
        this.addRenderableWidget(Button.builder(Component.translatable("weatherglass.config.fog_page"),
                        b -> this.minecraft.gui.setScreen(new FogScreen(this)))
                .tooltip(Tooltip.create(Component.translatable("weatherglass.config.fog_page.tooltip")))
                .bounds(middleX, y + 48, column, 20)
                .build());

        // The rest of the controls span the full width of the three columns.
        int wide = 3 * column + 2 * GAP;
        // Style and fog sit at y + 48, so the full-width rows start one row below.
        int row = y + 72;

        if (wind) {
            // Every wind source found is named, so two become "A & B".
            String mods = String.join(" & ", WindSource.found());
            // Wind is also written directly, since it does not shape the mesh.
            CycleButton<Boolean> windButton = onOff(config.wind)
                    .create(leftX, row, wide, 20,
                            Component.translatable("weatherglass.config.wind", mods)
                                    .append(Component.literal(" BETA").withStyle(ChatFormatting.RED)),
                            (b, v) -> config.wind = v);
            windButton.setTooltip(Tooltip.create(
                    Component.translatable("weatherglass.config.wind.tooltip", mods)));
            this.addRenderableWidget(windButton);
            row += 24;
        }

        // The glass blocks get a page of their own.
        this.addRenderableWidget(Button.builder(Component.translatable("weatherglass.config.glass"),
                        b -> this.minecraft.gui.setScreen(new GlassBlocksScreen(this)))
                .tooltip(Tooltip.create(Component.translatable("weatherglass.config.glass.tooltip")))
                .bounds(leftX, row, wide, 20)
                .build());

        Button reset = Button.builder(Component.translatable("weatherglass.config.reset"), b -> {
                    // Going through apply() re-meshes only if the defaults differ in mesh-shaping
                    // values. Nothing is saved here; Cancel still restores the opened values.
                    apply(WeatherGlassConfig::resetToDefaults);
                    // Resetting changes nearly every widget, so rebuild to show the new
                    // values rather than patching each one in place.
                    this.rebuildWidgets();
                })
                .tooltip(Tooltip.create(Component.translatable("weatherglass.config.reset.tooltip")))
                .build();
        // setRectangle takes width and height before x and y.
        reset.setRectangle(column, 20, leftX, bottom);
        this.addRenderableWidget(reset);

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
            // Save only here, clamped first.
            config.clampAll();
            config.save();
            cancelButton = null;
            this.onClose();
        }).bounds(middleX, bottom, column, 20).build());

        cancelButton = this.addRenderableWidget(cancel(config)
                .bounds(rightX, bottom, column, 20)
                .build());
    }

    /** Back out: restore what the screen opened with, then return without saving. */
    private Button.Builder cancel(WeatherGlassConfig config) {
        // Position and size are left to the caller.
        return Button.builder(CommonComponents.GUI_CANCEL, b -> {
            // Route the mesh-shaping values through apply(), so meshKey() decides whether
            // the world needs to re-mesh.
            apply(c -> {
                c.rainAmount = old[0];
                c.rainStyle = old[1];
                c.rainPixels = old[2];
                c.snowAmount = old[3];
                c.snowPixels = old[4];
                c.dustAmount = old[5];
                c.dustPixels = old[6];
                c.insideFrost = oldFlags[0];
                c.inside = oldFlags[3];
            });
            // Breath, fog blur and wind are outside meshKey(), so they are restored directly with
            // no re-mesh check.
            config.breath = oldFlags[1];
            config.fogBlur = oldBlur;
            // The film sprites depend on these settings, so restoring any of them
            // refreshes the sprites.
            boolean filmChanged = config.fogOpacity != oldFogOpacity
                    || config.breathOpacity != oldBreathOpacity
                    || config.fogWhite != oldFogWhite
                    || config.breathWhite != oldBreathWhite
                    || config.rimStyle != oldRimStyle
                    || config.wipeFirstPerson != oldWipeFirst
                    || config.wipeThirdPerson != oldWipeThird;
            // The sprites are refreshed only when a film setting actually differs, so a Cancel
            // with no film change costs nothing. Restoring all seven is harmless, as unchanged
            // ones get their own value back.
            if (filmChanged) {
                config.fogOpacity = oldFogOpacity;
                config.breathOpacity = oldBreathOpacity;
                config.fogWhite = oldFogWhite;
                config.breathWhite = oldBreathWhite;
                config.rimStyle = oldRimStyle;
                config.wipeFirstPerson = oldWipeFirst;
                config.wipeThirdPerson = oldWipeThird;
                FilmSprites.opacityChanged();
            }
            config.wind = oldFlags[2];
            // Leaves without calling save().
            cancelButton = null;
            this.onClose();
        });
    }

    /** One weather type's amount setting, cycling through four levels. */
    private CycleButton<Integer> amount(String key, int current, int x, int y,
                                        Consumer<Integer> set) {
        // Levels 0 to 3, each labelled by its own translation key.
        CycleButton<Integer> button = CycleButton.<Integer>builder(value ->
                        Component.translatable("weatherglass.config.amount." + value), current)
                .withValues(WeatherGlassConfig.OFF, WeatherGlassConfig.LIGHT, WeatherGlassConfig.NORMAL, WeatherGlassConfig.HEAVY)
                .create(x, y, column, 20,
                        Component.translatable(key),
                        (b, v) -> set.accept(v));
        button.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        return button;
    }

    private CycleButton<Integer> pixels(String key, int current, int x, int y,
                                        Consumer<Integer> set) {
        // Pixel sizes 16, 32 and 64; these are in meshKey(), so each change re-meshes.
        CycleButton<Integer> button = CycleButton.<Integer>builder(value ->
                        Component.translatable("weatherglass.config.pixels." + value), current)
                .withValues(16, 32, 64)
                .create(x, y, column, 20,
                        Component.translatable("weatherglass.config.pixels"),
                        (b, v) -> set.accept(v));
        button.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        return button;
    }

    /**
     * On shows in green, Off in the default colour.
     */
    private static CycleButton.Builder<Boolean> onOff(boolean current) {
        return CycleButton.booleanBuilder(
                        CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN),
                        CommonComponents.OPTION_OFF, current);
    }

    /**
     * Apply a control's new values and, only when they change the mesh, rebuild the chunks.
     * Routing every change through this keeps that rule in one place.
     */
    private static void apply(Consumer<WeatherGlassConfig> change) {
        WeatherGlassConfig c = WeatherGlassConfig.get();
        String before = meshKey(c);
        change.accept(c);
        // With no world loaded there are no chunks to rebuild; the new values are kept all the
        // same.
        if (!before.equals(meshKey(c)) && Minecraft.getInstance().level != null) {
            Minecraft.getInstance().levelExtractor.allChanged();
        }
    }

    /** The config factors that shape the chunk mesh, so only these force a re-mesh. */
    private static String meshKey(WeatherGlassConfig c) {
        // Amounts enter only through rainOn(), snowOn() and dustOn(), so an amount change that
        // leaves those results the same does not re-mesh. Rain style, fog and breath settings are
        // left out.
        return c.rainOn() + "/" + c.snowOn() + "/" + c.dustOn()
                + "/" + c.rainPixels + "/" + c.snowPixels + "/" + c.dustPixels
                + "/" + c.insideFrost + "/" + c.inside;
    }

    @Override
    public void tick() {
        super.tick();
        WeatherGlassConfig config = WeatherGlassConfig.get();
        // The previews are null between removed() and the next init().
        if (rainPreview != null && snowPreview != null && dustPreview != null) {
            rainPreview.tick(config);
            snowPreview.tick(config);
            dustPreview.tick(config);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The title and previews are drawn after the widgets, so they paint over the background.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The screen title, then a live preview above each column.
        graphics.centeredText(this.font, this.title, this.width / 2, 9, 0xFFFFFFFF);

        if (rainPreview == null || snowPreview == null || dustPreview == null) {
            return;
        }
        int size = previewSize;
        // One above each column's controls.
        int rx = leftX + (column - size) / 2;
        int sx = middleX + (column - size) / 2;
        int dx = rightX + (column - size) / 2;
        rainPreview.draw(graphics, rx, previewY, size);
        snowPreview.draw(graphics, sx, previewY, size);
        dustPreview.draw(graphics, dx, previewY, size);

        // Labels sit 5 pixels under the previews, inside the 18 pixels init() leaves for them.
        int labelY = previewY + size + 5;
        graphics.centeredText(this.font,
                Component.translatable("weatherglass.config.rain_title"), rx + size / 2, labelY, 0xFFDCE6FF);
        graphics.centeredText(this.font,
                Component.translatable("weatherglass.config.snow_title"), sx + size / 2, labelY, 0xFFDCE6FF);
        // Dust is marked as beta with a red tag after its title.
        graphics.centeredText(this.font,
                Component.translatable("weatherglass.config.dust_title")
                        .append(Component.literal(" BETA").withStyle(ChatFormatting.RED)),
                dx + size / 2, labelY, 0xFFDCE6FF);
    }

    @Override
    public void removed() {
        // All three are made and cleared together, so checking rain covers the others. Nulling
        // them lets the next init() build new ones after a sub-page returns here.
        if (rainPreview != null) {
            rainPreview.close();
            snowPreview.close();
            dustPreview.close();
            rainPreview = null;
            snowPreview = null;
            dustPreview = null;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Escape closes the screen through here without Done or Cancel, and backs out as Cancel.
        if (cancelButton != null) {
            cancelButton.onPress();
            return;
        }
        // A null parent closes the screen and returns to the game.
        this.minecraft.gui.setScreen(parent);
    }
}
