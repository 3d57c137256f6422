/*
 * Loads every compiled class file in the package directory under target/classes, initialising each
 * on one background thread with a ten second limit. Any exception or timeout is collected as a
 * message. The test passes only when that list is empty, so a failure shows every offending class
 * at once.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Loads and initialises every class of the SDK's package: none may fail or hang on its blank tables. */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassInitialises() throws Exception {
        // The path is relative, so the test must run from the module directory after the classes
        // are compiled.
        File dir = new File("target/classes/com/apptimize");
        List<String> failures = new ArrayList<>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final ClassLoader loader = getClass().getClassLoader();
        for (String file : dir.list()) {
            if (!file.endsWith(".class")) {
                continue;
            }
            // Strips the 6 characters of ".class"; nested classes keep their $ names, so
            // Outer$1.class becomes com.apptimize.Outer$1.
            final String name = "com.apptimize." + file.substring(0, file.length() - 6);
            Future<?> load = executor.submit(() -> {
                Class.forName(name, true, loader);
                return null;
            });
            try {
                load.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                failures.add(name + ": " + e);
                // cancel(true) interrupts the worker so the next submitted load can start.
                load.cancel(true);
            }
        }
        executor.shutdownNow();
        assertEquals(new ArrayList<String>(), failures);
    }
}
