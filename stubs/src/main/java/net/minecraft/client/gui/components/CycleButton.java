// Stand-in for Minecraft's CycleButton and its builder: a click moves to the next value, shows it
// and runs the change handler.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    public interface OnValueChange<T> { void onValueChange(CycleButton<T> button, T value); }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> label;
    private final boolean onlyValue;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> b, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = b.values;
        this.label = b.label;
        this.onlyValue = b.onlyValue;
        this.onValueChange = onValueChange;
        this.index = values.indexOf(b.initial);
        this.value = b.initial;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> label, T initial) { return new Builder<>(label, initial); }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initial) {
        return new Builder<Boolean>(v -> v ? on : off, initial).withValues(true, false);
    }

    public void onPress() {
        // Always steps forward here; the game steps back while Shift is held.
        index = Math.floorMod(index + 1, values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    @Override
    public void onClick(double mx, double my) { onPress(); }

    private void updateMessage() {
        setMessage(onlyValue ? label.apply(value) : name.copy().append(": ").append(label.apply(value)));
    }

    public static class Builder<T> {
        private final Function<T, Component> label;
        private final T initial;
        private List<T> values = List.of();
        private boolean onlyValue;

        Builder(Function<T, Component> label, T initial) {
            this.label = label;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this, onValueChange);
        }
    }
}
