// Stand-in server for runs and tests: one HTTP server on this machine that serves the sample feed
// site (/feeds/, FeedSite) and the forum's XML-RPC API (/forum/mobiquo, ForumServer).
// Run: main [port] (default 8765); tests start it in-process on a free port.
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static StubServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            FeedSite.register(server);
            ForumServer.register(server);
            // Daemon threads let a test's JVM exit without calling stop.
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            return new StubServer(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stub server running at " + server.getBaseUrl() + " (feeds: /feeds/, forum: /forum/mobiquo)");
        // Joins its own thread, so it waits forever; only ending the process stops the server.
        Thread.currentThread().join();
    }
}
