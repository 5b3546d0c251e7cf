// Test of the launcher: a mixin is woven into a class loaded through the weaving loader.
package standin.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import standin.fixture.Greeter;

class LauncherTest {
    @Test
    void weavesTheMixinIntoClassesOfItsLoader() {
        Launcher launcher = Launcher.start("fixture.mixins.json");
        assertEquals("woven glass", launcher.run("standin.fixture.Greeter", "greet", "glass"));
        assertEquals("hello glass", Greeter.greet("glass"));
        assertSame(launcher, Launcher.start("fixture.mixins.json"));
    }
}
