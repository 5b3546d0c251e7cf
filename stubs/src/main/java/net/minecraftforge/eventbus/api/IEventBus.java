// Stand-in for Forge's event bus: each listener gets the events of the type its lambda takes, in the
// order the listeners were added. The type is read from the lambda as Forge's bus does it.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        listeners.add(event -> {
            if (type.isInstance(event)) listener.accept((T) event);
        });
    }

    /**
     * Returns nothing and has no priorities or cancelling, unlike Forge's bus.
     */
    public void post(Event event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
