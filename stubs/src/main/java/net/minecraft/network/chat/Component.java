// Stand-in for Minecraft's Component: chat and screen text, literal or by translation key.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text, null); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args); }
    static MutableComponent empty() { return literal(""); }

    /** The text with its siblings; a translatable part gives its key and its arguments. */
    String getString();
    Style getStyle();
    /** A TranslatableContents for a translatable part, the text itself for a literal one. */
    Object getContents();
    List<Component> getSiblings();
    /** A changeable copy, with its own list of siblings. */
    MutableComponent copy();
}
