/*
 * Helpers that the screen tests share for driving the open screen and reading the saved settings.
 */
package com.garritor.weatherglass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Plays the screens on the stand-in client as a player would: opens one, looks at a frame, and
 * clicks the widget that shows a message. Messages read as translation keys here.
 */
final class ScreensDriver {
    static final Minecraft MC = Minecraft.getInstance();

    private ScreensDriver() {}

    /**
     * Passing null closes the open screen.
     */
    static void open(Screen screen) { MC.gui.setScreen(screen); }

    /** The widgets on the screen whose message starts with the text, in screen order, after a frame. */
    static List<AbstractWidget> find(String text) {
        // A render-state pass at mouse (0, 0) and partial tick 0 runs first, so the children
        // reflect the screen as it would be drawn.
        MC.screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
        return widgets(MC.screen.children()).filter(w -> w.getMessage().getString().startsWith(text)).toList();
    }

    private static Stream<AbstractWidget> widgets(List<? extends GuiEventListener> children) {
        // Walks depth first: a container that is itself a widget comes before its own children.
        return children.stream().flatMap(c -> Stream.concat(
                c instanceof AbstractWidget w ? Stream.of(w) : Stream.empty(),
                c instanceof ContainerEventHandler h ? widgets(h.children()) : Stream.empty()));
    }

    static AbstractWidget only(String text) {
        List<AbstractWidget> found = find(text);
        // Fails with the text as its message when no widget or several widgets match.
        assertEquals(1, found.size(), text);
        return found.get(0);
    }

    /** Clicks at a point inside the widget, from its left edge; true when something took it. */
    static boolean click(AbstractWidget widget, int fromLeft) {
        // y + 1 puts the point just inside the top edge; button 0 is the left button.
        return MC.screen.mouseClicked(widget.getX() + fromLeft, widget.getY() + 1, 0);
    }

    static boolean press(String text) { return click(only(text), 1); }

    static Properties saved() throws IOException {
        Properties props = new Properties();
        // Files.readString decodes UTF-8, whereas Properties.load on a byte stream reads
        // ISO-8859-1; a missing file throws NoSuchFileException.
        props.load(new StringReader(Files.readString(Path.of("config", "weatherglass.properties"))));
        return props;
    }

}
