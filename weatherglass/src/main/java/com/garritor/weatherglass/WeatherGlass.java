package com.garritor.weatherglass;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeatherGlass {
    public static final String MOD_ID = "weatherglass";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** The self-test class of development runs, looked up by name. */
    private static final String AUTO_TEST = "com.garritor.weatherglass.dev.WeatherGlassAutoTest";

    private WeatherGlass() {}

    /**
     * A driver to call with the client, or null unless {@code -Dweatherglass.autotest=true} is set
     * and the self-test class is present.
     *
     * <p>This is looked up reflectively because the self-test is only in development runs.
     */
    @Nullable
    public static Consumer<Minecraft> autoTest() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (!Boolean.getBoolean(MOD_ID + ".autotest")) return null;
        try {
            Class<?> test = Class.forName(AUTO_TEST);
            test.getMethod("start").invoke(null);
            MethodHandle tick =
                    MethodHandles.publicLookup()
                            .findStatic(test, "tick", MethodType.methodType(void.class, Minecraft.class));
            return mc -> {
                try {
                    // invokeExact needs the call type to match (Minecraft)void exactly; the lambda
                    // body is a statement, so no return value is expected.
                    tick.invokeExact(mc);
                } catch (Throwable ex) {
                    // Wrapped in an unchecked exception because Consumer.accept cannot throw
                    // checked ones.
                    throw new IllegalStateException("Weather Glass self-test failed", ex);
                }
            };
        } catch (ReflectiveOperationException e) {
            LOG.warn("No Weather Glass self-test here: it is only in development runs", e);
            return null;
        }
    }
}
