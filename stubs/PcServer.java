/*
 * Stand-in for the PC side of an import, the program that serves a game folder's archives to the
 * app over the local network. It serves the .big files at the folder's top level (the expansion,
 * dir "") and in its ZH_Generals subfolder (the base game, dir "ZH_Generals") behind a random
 * token, and prints the code to scan or type:
 *   GET /manifest?t=TOKEN     {"files":[{"name","dir","size","sha256"}]}
 *   GET /file?t=TOKEN&i=N     the Nth file; "Range: bytes=N-" is answered 206 with Content-Range
 *   GET /done?t=TOKEN         ends it
 * A wrong token gets 403.
 *
 * Start: java stubs/PcServer.java <game folder> [port]
 * (127.0.0.1 and a free port by default; -Daddress=... gives another local address)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class PcServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String address = System.getProperty("address", "127.0.0.1");
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);

        List<Path> files = new ArrayList<>();
        StringBuilder manifest = new StringBuilder("{\"files\":[");
        for (String dir : new String[] {"", "ZH_Generals"}) {
            if (!Files.isDirectory(folder.resolve(dir))) {
                continue;
            }
            try (Stream<Path> list = Files.list(folder.resolve(dir))) {
                for (Path file : (Iterable<Path>) list.sorted()::iterator) {
                    String name = file.getFileName().toString();
                    if (!Files.isRegularFile(file) || !name.toLowerCase(Locale.ROOT).endsWith(".big")) {
                        continue;
                    }
                    manifest.append(files.isEmpty() ? "" : ",").append("{\"name\":\"")
                            .append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                            .append("\",\"dir\":\"").append(dir)
                            .append("\",\"size\":").append(Files.size(file))
                            .append(",\"sha256\":\"").append(sha256(file)).append("\"}");
                    files.add(file);
                }
            }
        }
        byte[] body = manifest.append("]}").toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String path = exchange.getRequestURI().getPath();
                String index = query.getOrDefault("i", "");
                System.out.println("GET " + path + " " + index + " "
                        + exchange.getRequestHeaders().getFirst("Range"));
                if (!token.equals(query.get("t"))) {
                    exchange.sendResponseHeaders(403, -1);
                } else if (path.equals("/manifest")) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else if (path.equals("/file") && index.matches("\\d{1,9}")
                        && Integer.parseInt(index) < files.size()) {
                    send(exchange, files.get(Integer.parseInt(index)));
                } else if (path.equals("/done")) {
                    exchange.sendResponseHeaders(200, -1);
                    System.out.println("done");
                    new Thread(() -> server.stop(0)).start();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        System.out.println("zhr-transfer://" + address + ":" + server.getAddress().getPort() + "/" + token);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                out.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return out;
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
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
