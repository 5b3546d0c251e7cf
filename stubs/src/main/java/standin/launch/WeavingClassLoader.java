// Our own launch code for the stand-in game, not a stand-in for a named product: the class
// loader that passes the game's and the mod's classes through the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Parent-first for the JDK, Mixin with ASM, Guava and Gson, SLF4J, JUnit and this package;
 * child-first for all else: each class's bytes are read from the parent's class path and woven
 * before they are defined. Resources come from the parent.
 */
final class WeavingClassLoader extends ClassLoader {
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.",
            "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "standin.launch.");

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    WeavingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("weaving", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(SYNTHETIC) && PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                // Mixin generates the synthetic classes itself, from no bytes.
                byte[] bytes = transformer.transformClassBytes(name, name,
                        name.startsWith(SYNTHETIC) ? null : read(name));
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private byte[] read(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
