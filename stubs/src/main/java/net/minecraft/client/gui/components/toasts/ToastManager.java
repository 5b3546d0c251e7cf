// Stand-in for Minecraft's ToastManager: the toasts showing, keyed by their id.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToastManager {
    public final Map<Object, SystemToast> toasts = new LinkedHashMap<>();
}
