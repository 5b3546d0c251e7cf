// Stand-in for Fabric API's LevelRenderEvents: fired by the host when the level's main pass ends.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<EndMain> END_MAIN =
            new Event<>(listeners -> context -> listeners.forEach(l -> l.endMain(context)));

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
