/*
 * Downloads a JSON list of game servers from the host in Channel.channelUrl, keeps the well-formed
 * entries, measures the TCP connect time to the open ones, and chooses one to join. load runs the
 * flow: get fetches the body with timeouts and a size cap, parse builds Server objects, and ping
 * fills each object's ping field in place through parallel pingOne calls. pick and launchArguments
 * then work on that returned list.
 */
package io.github.britevel.zerohourreforged;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Servers {
    private static final String SERVERS_PATH = "/api/online/servers";
    private static final int LIST_TIMEOUT_MS = 5000;
    private static final int PING_TIMEOUT_MS = 3000;
    /**
     * Caps both the pool size and how many open servers get pinged; later open servers keep ping
     * -1, so pick never chooses them.
     */
    private static final int MAX_PINGED = 16;
    /**
     * 1 << 20 is 1048576 bytes, the largest list body get accepts.
     */
    private static final int LIST_LIMIT = 1 << 20;

    static final class Server {
        String name;
        String region;
        String host;
        int port;
        int players;
        boolean online;

        /** Filled by Servers.ping: round trip in milliseconds, -1 when the server
         *  was not pinged or the TCP connect failed. */
        int ping = -1;

    }

    private Servers() {}

    /** The published server list, ping-checked, or null when it cannot be reached. */
    static List<Server> load(Context context) {
        String channel = Channel.channelUrl(context);
        if (channel == null) return null;
        final List<Server> servers;
        try {
            URL api = new URL(channel);
            String url = api.getProtocol() + "://" + api.getAuthority()
                    + SERVERS_PATH;
            servers = parse(new String(
                    get(url), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Connection failures, non-200 replies, oversized bodies and malformed JSON all give
            // null, which is distinct from an empty list.
            return null;
        }
        ping(servers);
        return servers;
    }

    /** Host names that mean something as dns labels (and so as an argv field). */
    private static final Pattern PLAIN_HOST =
            Pattern.compile("^[A-Za-z0-9.-]+$");

    /**
     * Throws only when the text is not a JSON array. Non-object rows are skipped, as are rows with
     * an empty name, a host failing PLAIN_HOST (an empty host fails too), or a port outside
     * 1..65535.
     */
    static List<Server> parse(String json) throws JSONException {
        JSONArray rows = new JSONArray(json);
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String name = row.optString("name", "");
            String host = row.optString("host", "");
            int port = row.optInt("port", 0);
            if (name.isEmpty() || !PLAIN_HOST.matcher(host).matches()
                    || port <= 0 || port >= 65536) continue;
            Server server = new Server();
            server.name = name;
            server.region = row.optString("region", "");
            server.host = host;
            server.port = port;
            // A negative player count is clamped to 0.
            server.players = Math.max(0, row.optInt("players", 0));
            server.online = row.optBoolean("online", false);
            servers.add(server);
        }
        return servers;
    }

    /** The last joined server when it is open and answered, else the open server with the lowest ping. */
    static Server pick(List<Server> servers, String lastName) {
        Server best = null;
        for (Server server : servers) {
            if (!server.online || server.ping < 0) continue;
            // The last joined server wins even when another has a lower ping. Among the rest, the
            // strict less-than keeps the earlier server on a tie.
            if (server.name.equals(lastName)) return server;
            if (best == null || server.ping < best.ping) best = server;
        }
        // Null when no online server answered a ping.
        return best;
    }

    static String launchArguments(Server server) {
        // PLAIN_HOST excludes spaces, so the host stays one field. For example, host a.b and port
        // 8088 give "-online a.b:8088 -onlinelogin".
        return "-online " + server.host + ":" + server.port + " -onlinelogin";
    }

    /** TCP connect pings for the first MAX_PINGED open servers, run in parallel. */
    private static void ping(List<Server> servers) {
        // Kept at least 1 because a fixed pool cannot have zero threads, even when the list is
        // empty.
        int threads = Math.max(1, Math.min(MAX_PINGED, servers.size()));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<Integer>> results = new ArrayList<>();
            List<Server> asked = new ArrayList<>();
            for (Server server : servers) {
                if (!server.online || asked.size() >= MAX_PINGED) continue;
                asked.add(server);
                // results and asked grow together, so index i in one matches index i in the other.
                results.add(pool.submit(() -> pingOne(server.host, server.port)));
            }
            for (int i = 0; i < asked.size(); i++) {
                try {
                    asked.get(i).ping = results.get(i).get();
                } catch (Exception e) {
                    // An interrupted wait or a failed task leaves the server marked unpinged.
                    asked.get(i).ping = -1;
                }
            }
        } finally {
            // Reached only after every get has returned, so shutdownNow cancels no pending ping.
            pool.shutdownNow();
        }
    }

    private static int pingOne(String host, int port) {
        try {
            InetAddress address = null;
            // Only IPv4 addresses are tried; a host with only IPv6 addresses gets -1. A lookup
            // failure throws UnknownHostException, which is caught below.
            for (InetAddress candidate : InetAddress.getAllByName(host)) {
                if (candidate instanceof Inet4Address) {
                    address = candidate;
                    break;
                }
            }
            if (address == null) return -1;
            try (Socket socket = new Socket()) {
                long started = System.nanoTime();
                socket.connect(new InetSocketAddress(address, port),
                        PING_TIMEOUT_MS);
                // The elapsed nanoseconds are rounded to milliseconds with a floor of 1: 0.4 ms
                // rounds to 0 and is raised to 1, so a reachable server never reads as 0.
                return (int) Math.max(1,
                        Math.round((System.nanoTime() - started) / 1e6));
            }
        } catch (IOException e) {
            return -1;
        }
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(LIST_TIMEOUT_MS);
        connection.setReadTimeout(LIST_TIMEOUT_MS);
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            // Rejects any other code, such as an unfollowed redirect or a 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
                // Checked after each write, so the body can pass the limit by up to one buffer
                // before the throw.
                if (body.size() > LIST_LIMIT)
                    throw new IOException(url + ": larger than " + LIST_LIMIT + " bytes");
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
