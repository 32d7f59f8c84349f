package io.github.britevel.zerohourreforged;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the files the shipped list names for one release branch, resuming partial downloads and
 * checking each against its sha256. run() writes the volatile counters, and other threads read
 * them through the listener.
 */
final class GameData implements Runnable {
    static final String FOLDER = "overlay";

    private static final String LIST_ASSET = "overlay.txt";
    private static final String STATE_FILE = "overlay-state.json";
    private static final String PART = ".part";
    private static final int ATTEMPTS = 3;
    private static final long PROGRESS_EVERY_MS = 100;

    final File overlay;
    private final File stateFile;
    private final String channel;
    private final String folder;
    private final JSONObject entry;
    private final Listener listener;

    private final List<Item> todo = new ArrayList<>();
    private JSONObject state = new JSONObject();

    final String version;

    volatile long totalBytes;
    volatile long doneBytes;
    volatile int fileCount;
    volatile int filesDone;
    volatile String current = "";
    volatile double bytesPerSecond;
    volatile boolean cancelled;

    interface Listener {
        void onProgress(GameData data);

        void onFinished(GameData data, String failedPath);
    }

    private GameData(Context context, File filesDir, JSONObject entry, Listener listener)
            throws JSONException {
        this.overlay = new File(filesDir, FOLDER);
        this.stateFile = new File(context.getFilesDir(), STATE_FILE);
        this.channel = Channel.channelUrl(context);
        this.entry = entry;
        this.folder = entry.getString("folder");
        this.version = entry.getString("version");
        this.listener = listener;
    }

    /**
     * The files a release owns, read from the shipped list.
     *
     * <p>One line per file — "<sha256>  <path>", the form {@code sha256sum} writes. The first
     * 64 characters are the hash; from 66 on is the relative path.
     *
     * @return path to sha256, or null when the list is absent, unreadable or empty
     */
    static Map<String, String> paths(Context context) {
        Map<String, String> out = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(LIST_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Only lines with a 64-character hash, two spaces and a non-empty path count.
                // Anything else is skipped without error. The hash is lowercased so it compares
                // equal to the remote entry's lowercased hash.
                if (line.length() > 66 && line.charAt(64) == ' ' && line.charAt(65) == ' ') {
                    out.put(line.substring(66), line.substring(0, 64).toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            return null;
        }
        // An empty list is treated the same as a missing one.
        return out.isEmpty() ? null : out;
    }

    /** True when the overlay folder holds at least one entry. */
    static boolean present(File filesDir) {
        String[] entries = new File(filesDir, FOLDER).list();
        return entries != null && entries.length > 0;
    }

    /**
     * The branch for the installed game version, when the remote list carries one.
     *
     * @return branch, or null when the list does not carry this version
     */
    static GameData forVersion(Context context, File filesDir, JSONObject list,
                               String version, Listener listener) {
        long wanted = Channel.versionCode(version);
        JSONArray games = list != null ? list.optJSONArray("game") : null;
        // A non-positive version code matches no branch.
        if (games == null || wanted <= 0) {
            return null;
        }
        try {
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                // The first branch with the same code and at least one file wins.
                if (Channel.versionCode(game.getString("version")) == wanted
                        && game.getJSONArray("files").length() > 0) {
                    return new GameData(context, filesDir, game, listener);
                }
            }
        } catch (JSONException ignored) {
            // A malformed list counts as carrying no branch.
        }
        return null;
    }

    /**
     * Compares what the device holds with what the list promises.
     *
     * <p>Hashes only what it must: a file whose size and mtime match the state is not hashed
     * again.
     *
     * @return number of files to fetch
     */
    int plan(Map<String, String> paths) throws JSONException, IOException {
        Map<String, JSONObject> bySource = new HashMap<>();
        JSONArray files = entry.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Remote paths may use backslashes; they are normalized so they match the list's
            // forward-slash keys.
            bySource.put(file.getString("path").replace('\\', '/'), file);
        }

        JSONObject known = loadState();
        Set<String> promised = new HashSet<>();
        for (Map.Entry<String, String> wanted : paths.entrySet()) {
            String path = wanted.getKey();
            File local = new File(overlay, path);
            // knownSha also records the local file in the state, so a matching file is not hashed
            // again on later runs.
            if (local.isFile() && wanted.getValue().equals(knownSha(local, path, known))) {
                continue;
            }
            JSONObject file = bySource.get(path);
            // A file is queued only when the remote entry promises the same hash as the shipped
            // list and a URL can be built for it. Otherwise the local file, if any, is left as it
            // is.
            if (file == null
                    || !wanted.getValue().equals(file.getString("sha256").toLowerCase(Locale.ROOT))
                    || Channel.fileUrl(channel, folder + "/" + path) == null) {
                continue;
            }
            Item item = new Item();
            item.path = path;
            item.size = file.getLong("size");
            item.sha256 = wanted.getValue();
            todo.add(item);
            // The part of a queued file must survive the cleanup below so it can be resumed.
            promised.add(path + PART);
            totalBytes += item.size;
        }
        fileCount = todo.size();
        // Runs after the queue is built: every file not in the list is deleted, and so is every
        // part whose file is not queued.
        removeStale(overlay, "", paths.keySet(), promised);
        return fileCount;
    }

    @Override
    public void run() {
        long started = System.nanoTime();
        long transferred = 0;
        long completeBytes = 0;
        long lastReport = 0;

        for (Item item : todo) {
            if (cancelled) {
                break;
            }
            current = item.path;
            File target = new File(overlay, item.path);
            File part = new File(target.getPath() + PART);
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            boolean done = false;
            for (int attempt = 0; attempt < ATTEMPTS && !done && !cancelled; attempt++) {
                // An existing part is resumed. One longer than the listed size cannot be a prefix
                // of the file, so it is discarded.
                long have = part.isFile() ? part.length() : 0;
                if (have > item.size) {
                    part.delete();
                    have = 0;
                }
                try {
                    // A part that is already whole goes straight to verification. A missing one is
                    // fetched even when the file is empty, so that there is a part to verify.
                    if (have < item.size || !part.isFile()) {
                        URL url = new URL(Channel.fileUrl(channel, folder + "/" + item.path));
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // The part is resumed only against a server that honors the range: one
                        // that ignores it would concatenate a second whole copy after the part.
                        boolean resumed = false;
                        try {
                            conn.setConnectTimeout(10_000);
                            conn.setReadTimeout(30_000);
                            conn.setUseCaches(false);
                            // Without compression, byte counts match the listed size and the range
                            // offset refers to file bytes.
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            if (have > 0) {
                                conn.setRequestProperty("Range", "bytes=" + have + "-");
                            }
                            int code = conn.getResponseCode();
                            // A missing Content-Range header becomes "null" and fails the check,
                            // so the part is not appended to.
                            resumed = code == 206 && have > 0 && String.valueOf(
                                    conn.getHeaderField("Content-Range")).startsWith(
                                    "bytes " + have + "-");
                            // 416 means the server rejects the requested range.
                            if (code == 416 || (code == 206 && !resumed)) {
                                // The server does not accept this part: drop it and retry.
                                part.delete();
                                throw new IOException(item.path + ": HTTP " + code);
                            } else if (code != 200 && !resumed) {
                                throw new IOException(item.path + ": HTTP " + code);
                            }
                            if (!resumed) {
                                // Not resumed: the part is rewritten from the start.
                                have = 0;
                            }

                            try (InputStream in = conn.getInputStream();
                                 OutputStream out = new FileOutputStream(part, resumed)) {
                                byte[] buffer = new byte[64 * 1024];
                                int n;
                                // On cancel the loop stops with the part short. It is kept, skips
                                // verification, and no further attempt starts.
                                while ((n = in.read(buffer)) > 0 && !cancelled) {
                                    out.write(buffer, 0, n);
                                    have += n;
                                    transferred += n;
                                    // Stops a server that sends more than the listed size from
                                    // growing the part without bound.
                                    if (have > item.size) {
                                        throw new IOException(item.path + ": longer than the list says");
                                    }
                                    doneBytes = completeBytes + have;
                                    long now = System.nanoTime();
                                    // Average over the whole run, counting only bytes fetched this
                                    // run. The 0.001 s floor avoids dividing by zero on the first
                                    // chunk.
                                    bytesPerSecond = transferred / Math.max(0.001,
                                            (now - started) / 1e9);
                                    // Reports at most every 100 ms (100 × 1,000,000 ns).
                                    if (now - lastReport > PROGRESS_EVERY_MS * 1_000_000) {
                                        lastReport = now;
                                        listener.onProgress(this);
                                    }
                                }
                            }
                        } finally {
                            // The connection is released on every path.
                            conn.disconnect();
                        }
                    }

                    // Only a whole part with the promised hash replaces the target.
                    if (have == item.size && item.sha256.equals(sha256(part))) {
                        // The old target is removed first, since what File.renameTo does onto an
                        // existing file depends on the platform.
                        target.delete();
                        done = part.renameTo(target);
                        if (done) {
                            remember(target, item.path, item.sha256, state);
                        }
                    } else if (have == item.size) {
                        part.delete(); // whole but wrong: do not resume a poisoned part
                    }
                } catch (IOException e) {
                    // The part is kept: the next attempt resumes it.
                }
            }

            // The state is saved so files hashed so far are not hashed again. A cancelled transfer
            // reports no failed path.
            if (!done) {
                // Only completed files count as progress.
                doneBytes = completeBytes;
                saveState();
                listener.onFinished(this, cancelled ? null : item.path);
                return;
            }
            completeBytes += item.size;
            doneBytes = completeBytes;
            filesDone++;
            listener.onProgress(this);
        }

        saveState();
        listener.onFinished(this, null);
    }

    /**
     * A transfer for what the previous one could not finish: the downloaded files are neither
     * promised again nor counted.
     */
    GameData again(Context context, File filesDir) throws JSONException {
        GameData next = new GameData(context, filesDir, entry, listener);
        // Items finish in order, so filesDone is the index of the first unfinished one. The shared
        // state keeps the records of files already fetched.
        next.todo.addAll(todo.subList(filesDone, todo.size()));
        next.state = state;
        next.fileCount = next.todo.size();
        for (Item item : next.todo) {
            next.totalBytes += item.size;
        }
        return next;
    }

    private String knownSha(File file, String path, JSONObject known) throws IOException {
        JSONArray entry = known.optJSONArray(path);
        // A state entry is [length, mtime, sha]. The stored hash is trusted only while both length
        // and mtime still match.
        if (entry != null && entry.optLong(0) == file.length()
                && entry.optLong(1) == file.lastModified()) {
            return remember(file, path, entry.optString(2), state);
        }
        return remember(file, path, sha256(file), state);
    }

    private static String remember(File file, String path, String sha, JSONObject into) {
        try {
            into.put(path, new JSONArray().put(file.length()).put(file.lastModified()).put(sha));
        } catch (JSONException ignored) {
            // An unrecorded file is hashed again next time, which is safe.
        }
        return sha;
    }

    private JSONObject loadState() {
        try (InputStream in = new FileInputStream(stateFile)) {
            // Reads at most the length seen at open; a short read ends the loop and parses what
            // arrived.
            byte[] content = new byte[(int) stateFile.length()];
            int got = 0;
            for (int n; got < content.length
                    && (n = in.read(content, got, content.length - got)) > 0; ) {
                got += n;
            }
            return new JSONObject(new String(content, 0, got, StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            // A missing or unparsable state means every local file is hashed.
            return new JSONObject();
        }
    }

    private void saveState() {
        // Written to a temporary file and renamed, so the state is never read half-written.
        File temp = new File(stateFile.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        temp.renameTo(stateFile);
    }

    /** Keeps every promised path, their parts, and every directory on the way to them */
    private static void removeStale(File dir, String prefix, Set<String> keep, Set<String> fetching) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File file : entries) {
            String path = prefix + file.getName();
            // Directories are descended into but never removed here, even when left empty.
            if (file.isDirectory()) {
                removeStale(file, path + "/", keep, fetching);
            } else if (!keep.contains(path) && !fetching.contains(path)) {
                file.delete();
            }
        }
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return Transfer.hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle one checked exception type.
            throw new IOException(e);
        }
    }

    /**
     * One file to fetch: its list path, its size from the remote entry, and its expected hash.
     */
    private static final class Item {
        String path;
        long size;
        String sha256;
    }
}
