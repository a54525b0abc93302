/*
 * Command-line entry point that starts the stub server, publishes its base URL as the
 * app.server.url system property, runs StartScreen through JUnitCore and prints any failure
 * traces. The property must be set before the run so the app uses the stub. The process exits with
 * 0 only when StartScreen passed.
 */
package com.appyet;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stub.server.StubServer;

/**
 * Starts the app: the stub server on port 8765 (or args[0]), then MainActivity under Robolectric
 * (StartScreen), which prints the first screen's texts and saves a screenshot.
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) {
        // args[0] must be an integer; anything else throws before the server starts.
        StubServer server = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.setProperty("app.server.url", server.getBaseUrl());
        System.out.println("Stub server: " + server.getBaseUrl());
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // The server is stopped before System.exit, since exit ends the JVM at once.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
