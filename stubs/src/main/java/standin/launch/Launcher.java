// Our own launch code for the stand-in game, not a stand-in for a named product: boots Mixin
// once per JVM and hands out the class loader that weaves the mixins into the classes it loads.
package standin.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts the weaving: {@code Launcher.start("x.mixins.json").run("a.Scenario", "main", args)} loads
 * {@code a.Scenario} through the weaving loader and calls its public static {@code main}. Arguments
 * and results cross the loaders, so they must be JDK types (String, List, Map, numbers).
 *
 * <p>Mixin boots once per JVM with one transformer, and takes new configs only until the first
 * class is woven: all configs must be given to the first {@link #start}. A later call with the
 * same configs (or fewer) returns the same launcher; a call naming a config not given at first
 * is refused. Each loader's configs (Fabric, Forge, NeoForge) therefore need a JVM of their own.
 */
public final class Launcher {
    private static Launcher started;

    private final Set<String> configs;
    private final WeavingClassLoader loader;

    private Launcher(Set<String> configs, WeavingClassLoader loader) {
        this.configs = configs;
        this.loader = loader;
    }

    /** Boots Mixin with these configs (class path resources) on the first call, then reuses it. */
    public static synchronized Launcher start(String... mixinConfigs) {
        Set<String> asked = new LinkedHashSet<>(List.of(mixinConfigs));
        if (started != null) {
            if (!started.configs.containsAll(asked)) {
                throw new IllegalStateException("Mixin was started in this JVM with "
                        + started.configs + "; it cannot add " + asked
                        + " (give all configs to the first start)");
            }
            return started;
        }
        System.setProperty("mixin.service", LaunchMixinService.class.getName());
        MixinBootstrap.init();
        asked.forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        LaunchMixinService service = (LaunchMixinService) MixinService.getService();
        service.enterDefaultPhase();
        started = new Launcher(Set.copyOf(asked), new WeavingClassLoader(
                Launcher.class.getClassLoader(), service.createTransformer()));
        return started;
    }

    /** The class loader that weaves the mixins into every class it loads itself. */
    public ClassLoader loader() {
        return loader;
    }

    /**
     * Loads {@code className} through the weaving loader and calls its public static method
     * {@code method} that takes {@code args.length} parameters, with the weaving loader as the
     * thread's context class loader. What the method throws is thrown on as it is, checked
     * exceptions wrapped in an IllegalStateException.
     */
    public Object run(String className, String method, Object... args) {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> type = Class.forName(className, true, loader);
            return find(type, method, args.length).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException unchecked) {
                throw unchecked;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + className + "." + method, e);
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    private static Method find(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count
                    && Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + count
                + " parameters");
    }
}
