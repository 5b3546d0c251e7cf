/*
 * Adds a 20 by 20 image button to the vanilla options screen, just left of the button labelled
 * with the "options.video" translation, and opens the WeatherGlass config screen with the options
 * screen as its parent. The hook runs after every screen init, so the button is added again
 * whenever the options screen rebuilds its widgets; on any other screen, or when no such button
 * exists, nothing is added.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.WeatherGlassConfigScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Fallback entry when ModMenu isn't installed: a button beside Video Settings on the options screen. */
public final class OptionsButton {
    private static final WidgetSprites SPRITES = new WidgetSprites(
            Identifier.fromNamespaceAndPath("weatherglass", "options_button"),
            Identifier.fromNamespaceAndPath("weatherglass", "options_button_highlighted"));

    private OptionsButton() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof OptionsScreen)) {
                return;
            }
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            // Matched by translation key rather than by visible text or position, so the lookup
            // works in any language.
            AbstractWidget video = find(widgets, "options.video");
            if (video == null) {
                return;
            }
            // Subtracting 24 leaves a 4-pixel gap: a video button at x 200 puts this one at x 176
            // to 196, on the same row.
            ImageButton button = new ImageButton(
                    video.getX() - 24, video.getY(), 20, 20, SPRITES,
                    b -> client.gui.setScreen(new WeatherGlassConfigScreen(screen)),
                    Component.translatable("weatherglass.options.button"));
            // The tooltip shows a yellow title, the description line, a blank line, then a grey
            // hint about ModMenu.
            button.setTooltip(Tooltip.create(Component.empty()
                    .append(Component.translatable("weatherglass.options.button").withStyle(ChatFormatting.YELLOW))
                    .append("\n").append(Component.translatable("weatherglass.options.button.tooltip")).append("\n\n")
                    .append(Component.translatable("weatherglass.options.button.modmenu")
                            .withStyle(ChatFormatting.GRAY))));
            widgets.add(button);
        });
    }

    private static @Nullable AbstractWidget find(List<AbstractWidget> widgets, String key) {
        for (AbstractWidget widget : widgets) {
            // Only widgets whose message is a translatable component are compared; the first key
            // match wins, and null means none matched.
            if (widget.getMessage().getContents() instanceof TranslatableContents contents
                    && contents.getKey().equals(key)) {
                return widget;
            }
        }
        return null;
    }
}
