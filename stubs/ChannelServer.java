/*
 * Stand-in for the release channel, a web server that can't be had here. It serves a folder of
 * files on 127.0.0.1: the list of game data branches, the branches' files and
 * api/online/servers. GET only; "Range: bytes=N-" is answered 206 with Content-Range, and 404 and
 * 416 as HTTP says; nothing outside the folder is served.
 *
 * Start: java stubs/ChannelServer.java [folder] [port]
 * (folder stubs/channel and port 8470 by default, where the app's zh_channel setting points)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ChannelServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/channel").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8470;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                // The path arrives decoded, so a published name with a space is found.
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!exchange.getRequestMethod().equals("GET")) {
                    exchange.sendResponseHeaders(405, -1);
                } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, file);
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Range") + " -> "
                        + exchange.getResponseCode());
            }
        });
        server.start();
        System.out.println("channel: http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + folder);
    }

    /** The whole file, or from the offset that "Range: bytes=N-" names. */
    private static void send(HttpExchange exchange, Path file) throws IOException {
        long length = Files.size(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d{1,18}-");
        long from = ranged ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (from >= length && ranged) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (ranged) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        // An empty body is sent as none: HttpServer reads length 0 as chunked.
        exchange.sendResponseHeaders(ranged ? 206 : 200, length == from ? -1 : length - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }
}
