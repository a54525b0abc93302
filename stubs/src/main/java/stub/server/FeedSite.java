// A stand-in for the feed sites the app reads, for runs and tests: serves sample RSS, Atom and RDF
// feeds, a podcast feed, a page that is no feed and a small generated media file under /feeds/.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedSite {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private FeedSite() {
    }

    /** Adds the /feeds/ context; files come from the class path folder stub/feeds/, {base} becomes this server's URL. */
    public static void register(HttpServer server) {
        server.createContext("/feeds/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
                if (name.startsWith("media/") && name.endsWith(".mp3")) {
                    sendMedia(exchange);
                    return;
                }
                InputStream in = name.contains("..") ? null : FeedSite.class.getResourceAsStream("/stub/feeds/" + name);
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String base = "http://localhost:" + server.getAddress().getPort();
                byte[] body;
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                }
                String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(name));
                send(exchange, 200, body, 0, body.length);
            } finally {
                exchange.close();
            }
        });
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.startsWith("atom")) return "application/atom+xml; charset=utf-8";
        if (name.startsWith("rdf")) return "application/rdf+xml; charset=utf-8";
        return "application/rss+xml; charset=utf-8";
    }

    /** 64 KB of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each); honours one byte range. */
    private static void sendMedia(HttpExchange exchange) throws IOException {
        byte[] media = new byte[64 * 1024];
        for (int i = 0; i + 4 <= media.length; i += 417) {
            media[i] = (byte) 0xFF;
            media[i + 1] = (byte) 0xFB;
            media[i + 2] = (byte) 0x90;
            media[i + 3] = (byte) 0x64;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=start-end" or "bytes=start-" range matches; a suffix range such as
        // "bytes=-500" or a list of ranges falls through, and the whole file comes back with 200.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, media, 0, media.length);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? media.length - 1 : Math.min(Integer.parseInt(m.group(2)), media.length - 1);
        if (start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + media.length);
        send(exchange, 206, media, start, end - start + 1);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, offset, length);
        }
    }
}
