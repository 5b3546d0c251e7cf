// Stand-in for FML's ModLoadingContext: the container of the mod being constructed.
package net.minecraftforge.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    /**
     * One context is shared by every thread in this stub, unlike Forge, which keeps one per
     * thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return active; }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        active.registerExtensionPoint(point, extension);
    }
}
