/*
 * Two slider widgets for the fog screen, each rounding its 0–1 position to whole steps. The label
 * and the callback are both worked out from that same rounding, so the value shown is the value
 * applied. Thickness reports an on flag with a percent, and Percent reports a bare int.
 */
package com.garritor.weatherglass;

import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The sliders of the fog settings screen; each shows its value in its own label.
 */
final class Sliders {
    private Sliders() {}

    /** A thickness slider with an Off position followed by percentage steps. */
    static final class Thickness extends AbstractSliderButton {
        /**
         * Position 0 is Off, step 1 is 50% and step 21 is 250%.
         */
        private static final int STEPS = 21;

        private final String key;
        private final BiConsumer<Boolean, Integer> set;

        /** The last percent chosen, kept while the slider sits on Off. */
        private int percent;

        /**
         * A percent becomes a slider position: 100 gives (1 + 5) / 21, which step() rounds back to
         * 6, shown as 100%. A percent off the 10% grid, such as 75, sits at 3.5 / 21 and is shown
         * as 80%.
         */
        Thickness(int x, int y, int width, String key, boolean on, int percent,
                BiConsumer<Boolean, Integer> set) {
            // Step 0 is Off, then 50% to 250% in 10% steps.
            super(x, y, width, 20, Component.empty(), on ? (1.0 + (percent - 50) / 10.0) / STEPS : 0.0);
            this.key = key;
            this.set = set;
            this.percent = percent;
            updateMessage();
        }

        private int step() {
            return (int) Math.round(value * STEPS);
        }

        @Override
        protected void updateMessage() {
            int step = step();
            setMessage(Component.translatable(key).append(": ").append(
                step == 0
                    ? CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.RED)
                    : Component.literal((50 + (step - 1) * 10) + "%")
                        .withStyle(ChatFormatting.GREEN)));
        }

        @Override
        protected void applyValue() {
            int step = step();
            // On Off the percent is left alone, so the callback gets false together with the last
            // chosen thickness.
            if (step > 0) percent = 50 + (step - 1) * 10;
            set.accept(step > 0, percent);
        }
    }

    /** A 0–100% slider in 5% steps. */
    static final class Percent extends AbstractSliderButton {
        private static final int STEPS = 20;

        private final String key;
        private final IntConsumer set;

        Percent(int x, int y, int width, String key, int current, IntConsumer set) {
            // A value off the 5% grid is shown rounded: 37 gives 0.37 × 20 = 7.4, which rounds to
            // 7, read as 35%.
            super(x, y, width, 20, Component.empty(), current / 100.0);
            this.key = key;
            this.set = set;
            updateMessage();
        }

        private int percent() {
            return (int) Math.round(value * STEPS) * 5;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(key).append(": ")
                .append(Component.literal(percent() + "%")
                    .withStyle(ChatFormatting.AQUA)));
        }

        @Override
        protected void applyValue() {
            set.accept(percent());
        }
    }
}
