// Stand-in for Minecraft's OptionsScreen: the options menu, with its Video Settings button.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    /**
     * lastScreen is ignored here; Minecraft's OptionsScreen keeps it and returns to it on close.
     */
    public OptionsScreen(Screen lastScreen) { super(Component.translatable("options.title")); }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("options.video"), b -> {})
            .bounds(width / 2 - 155, height / 6 + 42, 150, 20).build());
    }
}
