/*
 * Imports the game archives into a local installation folder, either over HTTP from a paired PC or
 * from a folder the user granted on the device, running as a Runnable on its own thread. A factory
 * builds the transfer, then run() lists the files (a JSON manifest or a document-tree walk),
 * checks free space against what is still missing, and fetches each item in turn. fetch() reuses a
 * verified destination or streams into a ".part" file with retries and resume, then renames it
 * into place. Progress lives in volatile counters that advance() updates and report() hands to the
 * listener. The "importOpen" preference stays true from the start of run() until an import fully
 * succeeds.
 */
package io.github.britevel.zerohourreforged;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.R;

/** Imports the games' .big archives from a PC on the local network or from a same-device folder. */
final class Transfer implements Runnable {
    /**
     * Error codes other than 0 and -1 are string resource ids. onProgress is throttled by report()
     * to about every 200 ms unless a report is forced.
     */
    interface Listener {
        /** Called from the thread running the transfer. */
        void onProgress(Transfer transfer);
        /** Called from the thread running the transfer; error is 0 on success, -1 on cancel. */
        void onFinished(Transfer transfer, int error, String detail);
    }

    /**
     * Bytes streamed this session divided by seconds since sessionStart; only updated once more
     * than one second has passed.
     */
    volatile double bytesPerSecond;
    /**
     * Set from another thread; checked between items, between reads in pump and before each retry.
     * A cancel leaves the ".part" file in place for a later resume.
     */
    volatile boolean cancelled;
    /**
     * checked counts files whose install path and digest form a KNOWN pair; fileCount is set once
     * listing ends.
     */
    volatile int checked, fileCount;
    /**
     * doneBytes can fall back when a failed attempt is rewound, and it includes bytes already on
     * disk that were reused rather than transferred.
     */
    volatile long doneBytes, totalBytes;
    /**
     * Split by Item.dir: an empty dir counts toward the zeroHour fields, BASE_DIR toward the
     * generals fields.
     */
    volatile int zeroHourFiles, generalsFiles;
    volatile long zeroHourBytes, generalsBytes;
    volatile long zeroHourDone, generalsDone;
    /**
     * Name of the file being fetched, or of the zero-byte file that stopped a folder listing;
     * run() uses it as the error detail.
     */
    volatile String current = "";

    /** Subfolder holding the base-game archives. */
    static final String BASE_DIR = "ZH_Generals";

    /**
     * One to 96 letters, digits, spaces or _().!- characters, followed by a case-insensitive .big
     * suffix. No path separator can appear, so every target stays inside root or its subfolder.
     */
    private static final Pattern NAME =
            Pattern.compile("[A-Za-z0-9 _().!-]{1,96}\\.[Bb][Ii][Gg]");
    /**
     * Lower-case hex only, so manifest digests are lower-cased before being matched.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Pairing token; its characters need no URL escaping, so it is placed into query strings as
     * is.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{4,128}");
    /**
     * Tries per file in fetch(); after that many IOExceptions the last one propagates to run().
     */
    private static final int ATTEMPTS = 4;

    /** Lower-case names of the retail archives of both games. */
    private static final Set<String> RETAIL = new HashSet<>();
    static {
        // Each base name is stored lower-cased with ".big" appended, e.g. "INIZH" becomes
        // "inizh.big".
        for (String base : new String[] {"AudioZH", "gensecZH", "INIZH", "MapsZH",
                "Music", "MusicZH", "PatchData", "PatchINI", "PatchWindow",
                "PatchZH", "ShadersZH", "SpeechZH", "TerrainZH", "TexturesZH",
                "W3DZH", "WindowZH", "Audio", "gensec", "INI", "maps", "Patch",
                "shaders", "Speech", "Terrain", "Textures", "W3D", "Window"}) {
            RETAIL.add(base.toLowerCase(Locale.ROOT) + ".big");
        }
        for (String lang : new String[] {"English", "German", "German2", "French",
                "Spanish", "Italian", "Korean", "Chinese", "Brazilian", "Polish",
                "Russian"}) {
            // Every kind prefix is combined with every language, with and without the "zh" suffix:
            // "Speech" with "German2" gives "speechgerman2.big" and "speechgerman2zh.big"; 11
            // languages times 4 kinds times 2 give 88 names.
            for (String kind : new String[] {"", "Audio", "Speech", "W3D"}) {
                RETAIL.add((kind + lang).toLowerCase(Locale.ROOT) + ".big");
                RETAIL.add((kind + lang).toLowerCase(Locale.ROOT) + "zh.big");
            }
        }
    }

    /** Known-good SHA-256 digests, keyed by lower-case install path. */
    private static final Set<String> KNOWN = new HashSet<>();
    private static final Set<String> KNOWN_PATHS = new HashSet<>();
    static {
        // Each row is a lower-case install path, one space, then the digest. The whole row goes
        // into KNOWN so known() can look up the concatenated pair, and the path alone goes into
        // KNOWN_PATHS.
        for (String row : new String[] {
                "audioenglishzh.big 85109b5cb4a5ef75c5fdd1fe1a66957d951f98f028e10e3729dddc2309402914",
                "audiozh.big 6fbd05e43491bfd5f56c9250c3f9c30fc3061cd5867cb912c46486fc78f5e8c7",
                "englishzh.big d3904216ac210a363d9e0e46980c6ef70232046ba713ea137e8a87cbd57a32d6",
                "genseczh.big ac2aaf5536a2f748dc99178aa431280f26d9d85179e6c2abedf5adfabc971b15",
                "inizh.big 1a6d41a7a2cb31e67ad2f868aca9264ad069c275e0074f8a0d970a336071e9a0",
                "mapszh.big 35cc8947f34f363d69f5045b9ac65f6ee164b8d5a382a1f7af213dbc2a744b96",
                "music.big 3f2af9c6dcc2b35852556bdc020c95e43c2f43127c50dbff018e12a2bed6116f",
                "musiczh.big 5aa7b8408e5cf61fd53633f6e6310c76d79e74d75dd3286b6e9b9c718d9c5b5e",
                "patchdata.big 90952433efe55a774ed3f8375b7700b0a16c8206a760b5cdb3d8707a0e66fc0b",
                "patchini.big 16028d315c8c4d279beed15f1836a8998ff5c9a4d0d621d4a3d37213a0d9fe62",
                "patchwindow.big 385767596cf1ff114c530ff73f83d63257c8d509dbcb8ef9f18858b1dcabbc89",
                "patchzh.big 450276fbabd19f79dc0143f70fe755e44a99b22c552bc00c5854fc810e615722",
                "shaderszh.big 6246a6906f93261669c8c19e021c8d3484a6f7449bd5e253c8e998c1a9d31d6e",
                "speechenglishzh.big 5b3c8b1819b1ddfeaf6045a4a5dfb9cb47ad16a508dbf17c317e11b9d310a14f",
                "speechzh.big 4498097a3c294bc638e72e09e967bb417b0c9b171b4eee95e2c6c0bffef68fa2",
                "terrainzh.big 501ef71d12e7a1398800231f2526d47e8e583607f843a2ebcb0c622e26fc73b3",
                "textureszh.big aa975400abd70e45e13eacf4ab22505ea322941dfc492097c68245cd35d4b791",
                "w3denglishzh.big f5d164d1e294f26744e2b87ecfbe13e68affaf5ceb4cf12f43005beb8f54defd",
                "w3dzh.big e308c3aeb49d023ffd98b50400f24643a782a68ac4d2e53171c17fc45d73fdc6",
                "windowzh.big 68b519f28d012cd297fae2663d431a4b0e6e416aa7bb1a57a79e5500ebcc14b4",
                "zh_generals/0!russian.big c92336aa21bb10b66a66a7fc87b7447a276af7f05dece95f18e9b82b19c7dd42",
                "zh_generals/00russian.big cb6d71011070d5e7561f054502c1de002d926a5908e4bd009b43f82e5e4ba1cf",
                "zh_generals/audio.big d522df264149e3e27fd46f027548cc38bd60614a43666555219b7b1d45fb3bad",
                "zh_generals/audioenglish.big 39d67dba96111178fcceefae2bedb2dc65b55b968741162c714b333c0b0f5f2e",
                "zh_generals/audiogerman2.big 6401a761a7a6166f63d7cf081a47b0215ba0ae8b1211eb54b4ab6d690a41e5d6",
                "zh_generals/english.big 218440f15bd2f718c6897f631eeacb8a42378679bcc0a6aa8a9cf83d0798f543",
                "zh_generals/gensec.big b3baa19899073a3b7ef5fe4347137a09a3f0ef5613175538ccd2b641f9734c9a",
                "zh_generals/german2.big 0cd9300e0b89ca65217ead48e95b2d2e08d5098184df41a0ac5bb301dd3c87e6",
                "zh_generals/ini.big bff8d621088b25fd8b041c8acca020a020fabc66f972ab2bd131fc67d905a72c",
                "zh_generals/maps.big 8a241df0c87ea47f6ad992984ea73dabf4f2ac5f96f8924f30bb0bf5fc4ac4d1",
                "zh_generals/music.big c1e162b8a7575d98d9e20c7ef582e3edc96b35e3d071d821b01c5426d3c55450",
                "zh_generals/patch.big 28dc194412f96dc1f66412430cf74f2d89ad0cdabf70d2c8d1179d8e51743494",
                "zh_generals/shaders.big b982d3a99c8fae32a6d07ab0994274c1754a0fb08f69646f96d698b3986fe2a5",
                "zh_generals/speech.big 5106e92a91b1159fd861d5e4475beb6e7e05b0d5ac43d65520e02d89e39e33d4",
                "zh_generals/speechenglish.big b48ede709de86437a9cff23bd27586a03f86e2b009e0773816af48496bb10ae2",
                "zh_generals/speechgerman2.big 65e666e91759407c0a6d61dd76053e8d877a6c8593d65e35176dc4f716e71234",
                "zh_generals/terrain.big 4c203b31ccbf7f4a41ca0288d3e782a356a0f75f3315c05a83d7364e19f86f71",
                "zh_generals/textures.big 1303e92c57c9cf4e24bf85b342bd58799924565796f3a4aef65dd4a9967aad5b",
                "zh_generals/w3d.big 87727b698089cdc32bc378b1746bf315c2a920d5df33cace0d7085e027b67d36",
                "zh_generals/window.big 344f830ce00eabc247524b5e8b1305f10fe8c742a667e238d3a9c1c63fbe6479"}) {
            KNOWN.add(row);
            KNOWN_PATHS.add(row.substring(0, row.indexOf(' ')));
        }
    }

    /** Lower-case install path, e.g. "zh_generals/ini.big"; basenames alone are ambiguous. */
    private static String knownPath(Item item) {
        // For dir "ZH_Generals" and name "INI.big" this yields "zh_generals/ini.big"; an item with
        // an empty dir yields just "ini.big".
        String name = item.name.toLowerCase(Locale.ROOT);
        return item.dir.isEmpty()
                ? name : item.dir.toLowerCase(Locale.ROOT) + "/" + name;
    }
    /**
     * A name in RETAIL is accepted in either folder; names only listed in KNOWN_PATHS must also
     * sit in the listed folder. "00Russian.big" passes only with dir BASE_DIR, since only
     * "zh_generals/00russian.big" is listed.
     */
    private static boolean retail(Item item) {
        return RETAIL.contains(item.name.toLowerCase(Locale.ROOT))
                || KNOWN_PATHS.contains(knownPath(item));
    }

    /**
     * One archive entry. index is its position in the manifest's full array and is sent back in
     * the /file request; size is -1 for a directory in folder listings; sha256 is only filled from
     * a manifest; document is only filled from a folder listing.
     */
    private static final class Item {
        int index;
        String name;
        /** "ZH_Generals" for the base-game files, empty for the expansion's. */
        String dir;
        long size;
        String sha256;
        Uri document;
    }

    /** Zero Hour archives whose names lack the "zh" suffix. */
    private static final Set<String> ZH_UNSUFFIXED = new HashSet<>(
            Arrays.asList("music.big", "patchdata.big", "patchini.big",
                    "patchwindow.big"));

    /**
     * Decides the folder for files in a folder holding both games: "INI.big" is base game, while
     * "INIZH.big" and "Music.big" (through ZH_UNSUFFIXED) are not.
     */
    private static boolean baseGame(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return !lower.endsWith("zh.big") && !ZH_UNSUFFIXED.contains(lower);
    }

    /**
     * Both path and digest must match one row, so a known digest under another path does not
     * count.
     */
    private static boolean known(Item item, String sha256) {
        return KNOWN.contains(knownPath(item) + " " + sha256);
    }

    /**
     * Installation root; every target() lands here or in its BASE_DIR subfolder.
     */
    private final File root;
    /**
     * Holds "importOpen" and the per-file "sha:" verification cache.
     */
    private final SharedPreferences prefs;
    private final Listener listener;
    private final String host, token;
    private final int port;
    /** True when fetching from a paired PC, false for a same-device folder. */
    final boolean fromPc;
    /** The PC's host, or empty for a folder. */
    final String source;
    private final ContentResolver resolver;
    private final Uri tree;
    /**
     * Filled once by listFromPc or listFromFolder before any fetch.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * counted holds the bytes added by the current attempt so rewind() and a failed check can
     * subtract exactly that amount.
     */
    private long sessionStart, sessionBytes, lastReport, counted;

    private Transfer(File root, SharedPreferences prefs, Listener listener,
            String host, int port, String token, ContentResolver resolver,
            Uri tree, String source) {
        this.root = root;
        this.prefs = prefs;
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.token = token;
        this.resolver = resolver;
        this.tree = tree;
        // Only fromCode passes a host, so this separates the two sources.
        this.fromPc = host != null;
        this.source = source;
    }

    /** Parses a "host:port/token" code, optionally prefixed by "zhr-transfer://", or null if malformed. */
    static Transfer fromCode(String code, File root, SharedPreferences prefs,
            Listener listener) {
        if (code == null) {
            return null;
        }
        String value = code.trim();
        if (value.toLowerCase(Locale.ROOT).startsWith("zhr-transfer://")) {
            value = value.substring("zhr-transfer://".length());
        }
        int slash = value.indexOf('/');
        // Searching backwards from the slash means a colon inside the token cannot be taken as the
        // port separator; colon 0 would leave an empty host and is rejected.
        int colon = slash > 0 ? value.lastIndexOf(':', slash) : -1;
        if (slash < 0 || colon <= 0) {
            return null;
        }
        String host = value.substring(0, colon);
        String token = value.substring(slash + 1);
        while (token.endsWith("/")) {
            token = token.substring(0, token.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1, slash));
        } catch (NumberFormatException e) {
            return null;
        }
        // The token must match TOKEN, so a token still holding a '/' fails here; the host may only
        // contain letters, digits, dots and hyphens.
        if (port < 1 || port > 65535 || !TOKEN.matcher(token).matches()
                || !host.matches("[A-Za-z0-9.-]{1,253}")) {
            return null;
        }
        return new Transfer(root, prefs, listener, host, port, token,
                null, null, host);
    }

    /** Copies installation files from a user-granted document tree. */
    static Transfer fromFolder(Uri tree, ContentResolver resolver, File root,
            SharedPreferences prefs, Listener listener) {
        // No host, so fromPc is false, and the source shown to the user is empty.
        return new Transfer(root, prefs, listener, null, 0, null,
                resolver, tree, "");
    }

    /** A fresh transfer with the same source, settings and listener, without progress counters. */
    Transfer again() {
        // ".part" files and cached "sha:" entries stay on disk and in prefs, so a rerun resumes
        // where a failed or cancelled one stopped.
        return new Transfer(root, prefs, listener, host, port, token,
                resolver, tree, source);
    }

    /** True when both installation archives are present and no import state is open. */
    static boolean complete(File root, SharedPreferences prefs) {
        // One archive per game serves as a marker; a run that started but did not succeed leaves
        // "importOpen" true, so this returns false.
        return new File(root, "INIZH.big").isFile()
                && new File(new File(root, BASE_DIR), "INI.big").isFile()
                && !prefs.getBoolean("importOpen", false);
    }

    @Override
    public void run() {
        // Set before any work, so a crash, error or cancel leaves the import marked open; only a
        // fully successful run clears it.
        prefs.edit().putBoolean("importOpen", true).apply();
        int error;
        String detail = null;
        try {
            error = fromPc ? listFromPc() : listFromFolder();
            // A listing error may name the offending file.
            if (error != 0 && !current.isEmpty()) {
                detail = current;
            }
            if (error == 0) {
                // Counts only what is still missing, e.g. a 1,000 MB item with a 400 MB resumable
                // part needs 600 MB.
                long needed = 0;
                for (Item item : items) {
                    needed += item.size - alreadyHave(item);
                }
                // Reserve headroom so finishing does not fill the partition to
                // the last byte. The shortfall is named to the user instead of
                // surfacing as a raw copy failure mid-import.
                root.mkdirs();
                // 64 MiB, i.e. 67,108,864 bytes on top of what the files need.
                long headroom = 64L << 20;
                if (new StatFs(root.getPath()).getAvailableBytes()
                        < needed + headroom) {
                    error = R.string.zh_err_space;
                    detail = size(needed);
                }
            }
            // The rate clock starts after listing, so manifest and space-check time do not lower
            // bytesPerSecond.
            sessionStart = System.nanoTime();
            // Stops at the first item that returns an error, or at a cancel.
            for (int i = 0; error == 0 && i < items.size(); i++) {
                if (cancelled) {
                    break;
                }
                Item item = items.get(i);
                current = item.name;
                error = fetch(item);
                if (error != 0) {
                    detail = item.name;
                }
            }
        } catch (IOException e) {
            // Reached when listing fails with an I/O error or when fetch() has used up all its
            // attempts.
            error = fromPc ? R.string.zh_err_connect : R.string.zh_err_copy;
        }

        // A cancel becomes -1 only when no real error was recorded, so the error still wins.
        if (cancelled && error == 0) {
            error = -1;
        }
        if (error == 0) {
            prefs.edit().putBoolean("importOpen", false).apply();
        }
        // The listener hears the result before the /done request, so the PC being unreachable
        // cannot delay it.
        listener.onFinished(this, error, detail);
        if (error == 0 && fromPc) {
            // Tell the PC the import finished; a failure here is ignored.
            done();
        }
    }

    private int listFromPc() throws IOException {
        // A name is resolved first and must point to a private, link-local or loopback address; an
        // unresolvable host throws UnknownHostException, which run() reports as a connection
        // error.
        InetAddress address = InetAddress.getByName(host);
        if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()
                && !address.isLoopbackAddress()) {
            return R.string.zh_err_code;
        }
        HttpURLConnection http = open("/manifest?t=" + token);
        try {
            int status = http.getResponseCode();
            if (status == 403) {
                return R.string.zh_err_token;
            }
            if (status != 200) {
                return R.string.zh_err_connect;
            }
            // The body is collected in 16 KiB chunks and given up once it exceeds 1,048,576 bytes;
            // the finally block still disconnects on that early return.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    body.write(chunk, 0, read);
                    if (body.size() > 1024 * 1024) {
                        return R.string.zh_err_manifest;
                    }
                }
            }
            JSONObject manifest = new JSONObject(new String(body.toByteArray(),
                    StandardCharsets.UTF_8));
            // A missing "files" array, or a missing name, size or sha256 in an entry, throws
            // JSONException and rejects the manifest.
            JSONArray array = manifest.getJSONArray("files");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Item item = new Item();
                // The full-array position is kept even when earlier entries are filtered out, so
                // the i= parameter matches the PC's numbering.
                item.index = i;
                item.name = object.getString("name");
                item.dir = object.optString("dir", "");
                item.size = object.getLong("size");
                // Lower-cased so an upper-case hex digest still passes SHA256 and compares equal
                // to hex() output.
                item.sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
                // Any malformed entry rejects the whole manifest.
                if (!NAME.matcher(item.name).matches()
                        || !(item.dir.isEmpty() || item.dir.equals(BASE_DIR))
                        || item.size <= 0
                        || !SHA256.matcher(item.sha256).matches()) {
                    return R.string.zh_err_manifest;
                }
                // Well-formed entries that are not retail archives are skipped silently rather
                // than failing the listing.
                if (retail(item)) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            return R.string.zh_err_manifest;
        } finally {
            http.disconnect();
        }
        if (items.isEmpty()) {
            return R.string.zh_err_manifest;
        }
        count();
        return 0;
    }

    private int listFromFolder() {
        // Only the granted folder and, at most, one BASE_DIR subfolder are read; deeper folders
        // are never visited.
        String rootDocument = DocumentsContract.getTreeDocumentId(tree);
        List<Item> top = children(rootDocument);
        Item baseFolder = null;
        boolean zeroHour = false;
        boolean generals = false;
        for (Item item : top) {
            // children() marks directories with size -1, which keeps a file named like BASE_DIR
            // from being taken for the subfolder.
            if (item.size < 0 && item.name.equalsIgnoreCase(BASE_DIR)) {
                baseFolder = item;
            }
            zeroHour |= item.name.equalsIgnoreCase("INIZH.big");
            generals |= item.name.equalsIgnoreCase("INI.big");
        }
        if (!zeroHour && !generals) {
            return R.string.zh_err_folder;
        }
        // A folder with both INIZH.big and INI.big holds both games; a Zero
        // Hour-only folder keeps the base game in a ZH_Generals subfolder.
        boolean bundled = zeroHour && generals;
        // The subfolder is read only for an expansion-only folder (INIZH.big present, INI.big
        // absent) that has one; a base-game-only folder leaves the list empty.
        List<Item> base = zeroHour && !bundled && baseFolder != null
                ? children(DocumentsContract.getDocumentId(baseFolder.document))
                : new ArrayList<>();
        for (Item item : top) {
            // Expansion-only: every top file goes to root. Both games: base-game names such as
            // "INI.big" go to BASE_DIR, others such as "INIZH.big" to root. Base-game-only: every
            // top file goes to BASE_DIR.
            item.dir = zeroHour && !(bundled && baseGame(item.name))
                    ? "" : BASE_DIR;
        }
        for (Item item : base) {
            item.dir = BASE_DIR;
        }
        top.addAll(base);
        for (Item item : top) {
            // Directories, names outside NAME and non-retail files are skipped; a zero-byte retail
            // file instead aborts the whole listing, with current naming it.
            if (item.size < 0
                    || !NAME.matcher(item.name).matches() || !retail(item)) {
                continue;
            }
            if (item.size == 0) {
                current = item.name;
                return R.string.zh_err_check;
            }
            items.add(item);
        }
        count();
        return 0;
    }

    /**
     * Lists one folder's direct children. Columns are read by projection position: 0 id, 1 name, 2
     * MIME type, 3 size. A null cursor gives an empty list, rows without a display name are
     * dropped, and directories get size -1.
     */
    private List<Item> children(String parent) {
        List<Item> result = new ArrayList<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        // Only the metadata needed to list the folder is requested.
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Item item = new Item();
                item.document = DocumentsContract.buildDocumentUriUsingTree(tree,
                        cursor.getString(0));
                item.name = cursor.getString(1);
                String mime = cursor.getString(2);
                boolean directory =
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                item.size = directory ? -1 : cursor.getLong(3);
                if (item.name != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Adds to the counters instead of resetting them, so it runs once per Transfer, right after
     * listing; again() gives a rerun fresh zeroes.
     */
    private void count() {
        for (Item item : items) {
            totalBytes += item.size;
            if (item.dir.isEmpty()) {
                zeroHourFiles++;
                zeroHourBytes += item.size;
            } else {
                generalsFiles++;
                generalsBytes += item.size;
            }
        }
        fileCount = items.size();
    }

    /** An audited name in its component's folder, else the installation root. */
    private File target(Item item) {
        return item.dir.isEmpty() ? new File(root, item.name)
                : new File(new File(root, item.dir), item.name);
    }

    /** Preference key caching the verified SHA-256 of a destination file. */
    private String verifiedKey(Item item) {
        // Example: "sha:ZH_Generals/INI.big", or "sha:/INIZH.big" for a root file since dir is
        // empty.
        return "sha:" + item.dir + "/" + item.name;
    }

    /** A previous copy is reusable only after this exact SHA was verified. */
    private boolean verified(Item item) {
        // Trusts the stored hash without rereading the file: PC mode only, matching length, and
        // the cached value must equal this manifest's digest, so a new digest forces a rehash.
        return fromPc && target(item).length() == item.size
                && item.sha256.equals(prefs.getString(verifiedKey(item), null));
    }

    /**
     * A verified file counts as fully present; otherwise a resumable ".part" no longer than the
     * item counts in PC mode. Folder copies always start over and count 0, and an unverified
     * complete destination also counts 0, so its size is still reserved.
     */
    private long alreadyHave(Item item) {
        File destination = target(item);
        if (verified(item)) {
            return item.size;
        }
        File part = new File(destination.getPath() + ".part");
        return fromPc && part.length() <= item.size ? part.length() : 0;
    }

    private int fetch(Item item) throws IOException {
        File destination = target(item);
        // Creates the BASE_DIR subfolder when needed.
        destination.getParentFile().mkdirs();
        // Rehash every local file once, and cache only this exact manifest hash.
        if (verified(item) || (fromPc && destination.length() == item.size
                && item.sha256.equals(hex(hash(destination, sha256()).digest())))) {
            prefs.edit().putString(verifiedKey(item), item.sha256).apply();
            advance(item, item.size, false);
            if (known(item, item.sha256)) {
                checked++;
            }
            return 0;
        }
        File part = new File(destination.getPath() + ".part");
        IOException last = null;
        // An error code from download() or copy(), such as a failed check or a refused token, is
        // returned at once without retrying; only IOExceptions retry, after rewind(), and
        // download() then resumes from the ".part" file.
        for (int attempt = 0; attempt < ATTEMPTS && !cancelled; attempt++) {
            try {
                int result = fromPc ? download(item, part) : copy(item, part);
                // A cancel leaves the ".part" file unrenamed so the next run resumes from it.
                if (result != 0 || cancelled) {
                    return result;
                }
                // If renaming onto an existing destination fails, the old file is deleted and the
                // rename tried once more.
                if (!part.renameTo(destination)) {
                    destination.delete();
                    if (!part.renameTo(destination)) {
                        return R.string.zh_err_copy;
                    }
                }
                // Cached only in PC mode, where download() has just checked the digest against the
                // manifest.
                if (fromPc) {
                    prefs.edit().putString(verifiedKey(item), item.sha256).apply();
                }
                return 0;
            } catch (IOException e) {
                last = e;
                rewind(item);
            }
        }
        // With all attempts used the last I/O error propagates; after a cancel 0 is returned and
        // run() turns it into -1.
        if (!cancelled) {
            throw last != null ? last : new IOException("cancelled");
        }
        return 0;
    }

    /** Backs out a failed attempt's partial progress so retries don't double-count. */
    private void rewind(Item item) {
        // counted is reset at the start of each attempt, so subtracting it restores the totals to
        // where they stood before the attempt, resumed bytes included.
        advance(item, -counted, false);
    }

    private int download(Item item, File part) throws IOException {
        long have = part.length();
        // A part longer than the expected size cannot be resumed and is discarded.
        if (have > item.size) {
            part.delete();
            have = 0;
        }
        MessageDigest digest = sha256();
        // The existing part is hashed first, so after appending the digest covers the whole file.
        if (have > 0) {
            hash(part, digest);
        }
        counted = 0;
        // The resumed bytes show as progress and join counted, so a rewind removes them and the
        // next attempt adds them back.
        advance(item, have, false);
        HttpURLConnection http = null;
        try {
            // A part already at full size needs no request and goes straight to the check below.
            if (have < item.size) {
                http = open("/file?t=" + token + "&i=" + item.index);
                if (have > 0) {
                    // Example: 400,000,000 bytes on disk sends "bytes=400000000-", and the server
                    // should answer 206 with the rest.
                    http.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = http.getResponseCode();
                if (code == 403) {
                    return R.string.zh_err_token;
                }
                // A 200 here means the whole file is coming: the resumed progress and digest are
                // dropped, and with have now 0 the part is opened for overwriting instead of
                // appending.
                if (code == 200 && have > 0) { // server ignored the resume range
                    advance(item, -have, false);
                    have = 0;
                    digest.reset();
                } else if (code != 200 && code != 206) {
                    return R.string.zh_err_connect;
                }
                try (InputStream in = http.getInputStream();
                        OutputStream out = new FileOutputStream(part, have > 0)) {
                    // Reads exactly the missing byte count, so a longer stream is never written
                    // past the expected size.
                    pump(in, out, digest, item, item.size - have);
                }
            }
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        // A cancel stops the stream short: that is no damage, and the part stays for a resume.
        if (cancelled) {
            return 0;
        }
        // Both length and digest must match; on failure the part is deleted and this attempt's
        // progress removed, and fetch() returns the check error without retrying.
        if (part.length() != item.size
                || !hex(digest.digest()).equals(item.sha256)) {
            part.delete();
            advance(item, -counted, false); // these bytes were not kept
            return R.string.zh_err_check;
        }
        if (known(item, item.sha256)) {
            checked++;
        }
        report(true);
        return 0;
    }

    /**
     * Always copies the whole document over any existing part. The digest only decides whether
     * checked grows, through a KNOWN path and digest pair.
     */
    private int copy(Item item, File part) throws IOException {
        counted = 0;
        MessageDigest digest = sha256();
        try (InputStream in = resolver.openInputStream(item.document);
                OutputStream out = new FileOutputStream(part, false)) {
            // try-with-resources skips closing a null resource, so a null stream reaches this
            // check; the part file has already been created or truncated by then.
            if (in == null) {
                return R.string.zh_err_copy;
            }
            pump(in, out, digest, item, item.size);
        }
        if (!cancelled && known(item, hex(digest.digest()))) {
            checked++;
        }
        report(true);
        return 0;
    }

    /**
     * Each read is capped at min(64 KiB, remaining), so no more than limit bytes are written. The
     * loop ends at the limit, on a cancel or at end of stream.
     */
    private void pump(InputStream in, OutputStream out,
            MessageDigest digest, Item item, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long remaining = limit;
        int read;
        while (remaining > 0 && !cancelled && (read = in.read(buffer, 0,
                (int) Math.min(buffer.length, remaining))) > 0) {
            out.write(buffer, 0, read);
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
            remaining -= read;
            // sessionBytes counts only bytes actually moved, which keeps bytesPerSecond a real
            // transfer rate.
            sessionBytes += read;
            advance(item, read, true);
        }
        // Premature EOF is a torn stream, not success; throwing here triggers
        // the retry/Range-resume path instead of false-skipping this file.
        if (remaining > 0 && !cancelled) {
            throw new IOException("the stream ended " + remaining + " bytes short");
        }
    }

    /**
     * Streaming updates (live) are throttled; corrections and skips force a report so the listener
     * sees jumps at once.
     */
    private void advance(Item item, long bytes, boolean live) {
        // counted accumulates the current attempt's bytes; bytes may be negative.
        counted += bytes;
        doneBytes += bytes;
        if (item.dir.isEmpty()) {
            zeroHourDone += bytes;
        } else {
            generalsDone += bytes;
        }
        report(!live);
    }

    private void report(boolean force) {
        long now = System.nanoTime();
        // 200,000,000 ns is 200 ms between unforced reports.
        if (!force && now - lastReport < 200_000_000L) {
            return;
        }
        lastReport = now;
        double seconds = (now - sessionStart) / 1e9;
        // Example: 300,000,000 bytes after 60 s gives 5,000,000 bytes per second; before one
        // second the old value stays.
        if (seconds > 1) {
            bytesPerSecond = sessionBytes / seconds;
        }
        listener.onProgress(this);
    }

    private HttpURLConnection open(String path) throws IOException {
        // IPv6 literals must be bracketed in a URL.
        String literal = host.contains(":") ? "[" + host + "]" : host;
        URL url = new URL("http", literal, port, path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        // 5 s to connect, 20 s between reads; a read timeout throws an IOException, which fetch()
        // retries.
        http.setConnectTimeout(5000);
        http.setReadTimeout(20000);
        http.setUseCaches(false);
        // Identity encoding keeps byte counts and Range offsets in terms of the raw file bytes.
        http.setRequestProperty("Accept-Encoding", "identity");
        return http;
    }

    private void done() {
        try {
            HttpURLConnection http = open("/done?t=" + token);
            try {
                // Reading the status sends the request; the body is not needed.
                http.getResponseCode();
            } finally {
                http.disconnect();
            }
        } catch (IOException ignored) {
            // The copied files are already installed; only notification failed.
        }
    }

    /**
     * Feeds the whole file into the given digest and returns the same object, so callers can chain
     * digest() or keep appending to it.
     */
    private static MessageDigest hash(File source, MessageDigest digest) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return digest;
    }

    private static MessageDigest sha256() {
        try {
            // A fresh instance each call, since a MessageDigest keeps state; Java platforms are
            // required to provide SHA-256.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case digits per byte; the & 0xff stops sign extension, so byte -1 prints "ff". A
     * 32-byte SHA-256 yields 64 characters, the form SHA256 accepts.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /** Decimal byte-unit size, locale-formatted (e.g. 11,700 MB / 2.15 GB). */
    static String size(long bytes) {
        // Decimal units: 2,150,000,000 bytes gives "2.15 GB", while 750,400,000 rounds to "750
        // MB".
        if (bytes >= 1_000_000_000L) {
            return String.format(Locale.getDefault(), "%.2f GB", bytes / 1e9);
        }
        return String.format(Locale.getDefault(), "%,d MB",
                Math.round(bytes / 1e6));
    }
}
