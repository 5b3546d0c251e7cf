// Stand-in for Fabric API's Event: listeners registered in phases and called, phase by phase,
// through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();
    private T invoker;

    /** An event whose default phases run in the given order (DEFAULT_PHASE alone when none given). */
    public Event(Function<List<T>, T> invokerFactory, Identifier... defaultPhases) {
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        for (int i = 1; i < defaultPhases.length; i++) {
            addPhaseOrdering(defaultPhases[i - 1], defaultPhases[i]);
        }
        update();
    }

    public T invoker() { return invoker; }

    public void register(T listener) { register(DEFAULT_PHASE, listener); }

    public void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        update();
    }

    public void addPhaseOrdering(Identifier first, Identifier second) {
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        orderings.add(new Identifier[] { first, second });
        update();
    }

    /** Phases run after every phase ordered before them, otherwise in the order first named. */
    private void update() {
        List<Identifier> left = new ArrayList<>(phases.keySet());
        List<T> listeners = new ArrayList<>();
        while (!left.isEmpty()) {
            Identifier next = left.stream()
                    .filter(p -> orderings.stream().noneMatch(o -> o[1].equals(p) && left.contains(o[0])))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Cycle in phases " + left));
            left.remove(next);
            listeners.addAll(phases.get(next));
        }
        invoker = invokerFactory.apply(listeners);
    }
}
