/*
 * Holds the one stub server shared by all tests in the JVM, plus a polling wait that advances
 * Robolectric's main looper between checks.
 */
package com.appyet;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/** Shared test helpers: the in-process stub server and waiting for background work. */
public final class TestSupport {

    /**
     * Created lazily and never stopped, so every test class in the run shares it.
     */
    private static StubServer server;

    private TestSupport() {
    }

    /** Starts the stub server once on a free port and points the app's server setting at it. Call from @BeforeClass. */
    public static synchronized StubServer server() {
        if (server == null) {
            // Port 0 lets the stub pick a free port.
            server = StubServer.start(0);
        }
        // The property is set on every call, not only on the first start, so it points at this
        // server whenever a test class begins.
        System.setProperty("app.server.url", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline, measured in wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the posted UI work, so a condition fed by main-thread callbacks
            // can become true.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep leaves time for background threads, such as network work, to
                // make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
