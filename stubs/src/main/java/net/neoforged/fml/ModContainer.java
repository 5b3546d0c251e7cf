// Stand-in for FML's ModContainer: one loaded mod, its info, its mod bus and its extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final Map<Class<?>, IExtensionPoint> extensions = new HashMap<>();

    /**
     * Builds a bare IModInfo from an id and display name, unlike NeoForge's constructor, which
     * takes the IModInfo read from the mod file.
     */
    public ModContainer(String modId, String displayName) {
        this.info = new IModInfo() {
            public String getModId() { return modId; }
            public String getDisplayName() { return displayName; }
        };
    }

    public IModInfo getModInfo() { return info; }
    public IEventBus getEventBus() { return eventBus; }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
