// Stand-in for Minecraft's SystemToast: a titled message in the corner of the screen.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(Component title, Component message) {
    public record SystemToastId(long displayTime) {}

    /** Shows the toast, replacing one already showing under the same id. */
    public static void addOrUpdate(ToastManager toasts, SystemToastId id, Component title, Component message) {
        toasts.toasts.put(id, new SystemToast(title, message));
    }
}
