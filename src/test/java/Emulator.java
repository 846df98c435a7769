import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts MHMidlet in MicroEmulator with no window, once per test run, and runs test scenarios
 * inside the emulator. Each scenario gets a MIDlet class loader of its own, so the game's classes
 * start with fresh static state, while the phone's record store is kept.
 */
public final class Emulator {
    private static Common common;
    private static ClassLoader midlet;

    /**
     * Starts MHMidlet once, with nothing saved, and waits until its first frame has run, so the
     * scenarios' saves can't reach its start-up. Returns the class loader of its classes.
     */
    static synchronized ClassLoader start() throws Exception {
        // Only the first call starts the emulator; later calls reuse its instance and loader,
        // hence the synchronized method.
        if (common == null) {
            Headless.main(new String[] { "--quiet", "MHMidlet" });
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            common = (Common) instance.get(null);
            midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Polls at most 100 times at 100 ms, about 10 seconds; if the state never reaches 4
            // the loop ends and start returns anyway.
            for (int tries = 0; tries < 100 && !Integer.valueOf(4).equals(midlet.loadClass("MainGame").getField("gameState").get(null)); ++tries) {
                Thread.sleep(100);
            }
        }
        return midlet;
    }

    /** Runs the public static method `scenario` of `test` in a fresh load of the game. */
    static void run(Class<?> test, String scenario) throws Throwable {
        start();
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
        create.setAccessible(true);
        MIDletClassLoader loader = (MIDletClassLoader) create.invoke(common, Boolean.TRUE);
        // The test class and Assert load through the same fresh loader, so the scenario reaches
        // the fresh game classes, not the JUnit run's copies.
        loader.addClassURL("MHMidlet");
        loader.addClassURL(test.getName());
        loader.addClassURL("org.junit.Assert");
        try {
            loader.loadClass(test.getName()).getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the scenario's own failure, so JUnit reports the assertion rather than the
            // reflection wrapper.
            throw e.getCause();
        }
    }
}
