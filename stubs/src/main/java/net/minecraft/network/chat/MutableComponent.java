// Stand-in for Minecraft's MutableComponent: text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
    private final String text;
    /** Null for literal text; otherwise the arguments of the translation key in text. */
    private final Object @Nullable [] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, Object @Nullable [] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        // A translatable part gives its key with its arguments in brackets, for example key[a, b],
        // where Minecraft gives the translated text.
        StringBuilder out = new StringBuilder(text);
        if (args != null && args.length > 0) {
            out.append('[');
            for (int i = 0; i < args.length; i++)
                out.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : args[i]);
            out.append(']');
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public Style getStyle() { return style; }

    /**
     * Minecraft always returns a contents object here, while this stub gives a literal's bare
     * String.
     */
    @Override
    public Object getContents() { return args != null ? new TranslatableContents(text) : text; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String toString() { return getString(); }
}
