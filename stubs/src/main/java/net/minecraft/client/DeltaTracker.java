// Stand-in for Minecraft's DeltaTracker: the frame's time between ticks (nothing that the mod reads).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
