// Stand-in for Minecraft's Style: colour, boldness and the click and hover actions of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public record Style(@Nullable ChatFormatting color, boolean bold, @Nullable ClickEvent clickEvent,
                    @Nullable HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(ChatFormatting color) { return new Style(color, bold, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent click) { return new Style(color, bold, click, hoverEvent); }
    public Style withHoverEvent(HoverEvent hover) { return new Style(color, bold, clickEvent, hover); }

    public Style applyFormat(ChatFormatting format) {
        // Here any non-colour format sets bold, unlike Minecraft, which applies only the format
        // given.
        return format.isColor() ? withColor(format) : new Style(color, true, clickEvent, hoverEvent);
    }
}
