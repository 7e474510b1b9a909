/*
 * Makes JUnit run each test class as loaded by the emulator's MIDlet class loader rather than by
 * the test class path, booting the emulator on first use.
 */
package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the MIDlet once in headless MicroEmulator, with the record store in memory, and runs
 * each test class through the class loader that runs the game in the emulator's window.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    public EmulatorRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        // A null loader means the emulator has not been booted yet; load is synchronized so two
        // runners cannot both boot it.
        if (MIDletResourceLoader.classLoader == null) {
            // The location the test classes came from becomes the emulator's application class
            // path, so it can load both the game and the tests.
            String tests = test.getProtectionDomain().getCodeSource().getLocation().getPath();
            Headless.main(new String[] { "--quiet", "--appclasspath", tests, "unnamed.GameMIDlet" });
            // What the tests and the runner share comes from the runner's class loader.
            for (String name : new String[] { "org.junit.Test", "org.junit.Before", "org.junit.runner.RunWith",
                    "org.microemu.MIDletBridge" }) {
                ((MIDletClassLoader) MIDletResourceLoader.classLoader).disableClassPreporcessing(name);
            }
        }
        // Each runner gets this emulator-loaded copy, so test code reaches the same game classes
        // the emulator runs.
        return MIDletResourceLoader.classLoader.loadClass(test.getName());
    }
}
