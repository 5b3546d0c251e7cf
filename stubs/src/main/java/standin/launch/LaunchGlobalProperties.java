// Our own launch code for the stand-in game, not a stand-in for a named product: Mixin's global
// properties, kept in a map by name (the ones in the Mixin jar need a launcher of their own).
package standin.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Found by Mixin through {@code META-INF/services}. */
public final class LaunchGlobalProperties implements IGlobalPropertyService {
    /**
     * Values are keyed by name, so two keys resolved from one name share a value, and a key not
     * made by resolveKey fails the cast to Key.
     */
    private final Map<String, Object> values = new HashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    public synchronized <T> T getProperty(IPropertyKey key) {
        return getProperty(key, null);
    }

    @Override
    public synchronized void setProperty(IPropertyKey key, Object value) {
        values.put(((Key) key).name(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) values.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(((Key) key).name());
        return value == null ? defaultValue : value.toString();
    }
}
