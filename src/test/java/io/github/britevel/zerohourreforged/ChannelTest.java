/*
 * Robolectric tests for the channel: how file URLs are built, how a game data branch is chosen,
 * planned, fetched with resume and hash checks and run again after a failure, and how the server
 * list is filtered and a server picked. The network tests run inside Stubs.channel over a
 * temporary folder, and the downloads read that folder's files.
 */
package io.github.britevel.zerohourreforged;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileUrlsEncodeEachSegmentAgainstTheListsFolder() {
        // The list's folder is /c/, so the relative path lands under it, and the space in the file
        // name becomes %20.
        assertEquals("http://127.0.0.1:8470/c/1.0/Data/Overlay%20notes.txt",
                Channel.fileUrl("http://127.0.0.1:8470/c/list.json", "1.0/Data/Overlay notes.txt"));
        // A colon in the first segment names no scheme.
        assertEquals("https://host/a%3Ab%23c", Channel.fileUrl("https://host/list.json", "a:b#c"));
        // Without a channel there is no base URL, so the result is null.
        assertNull(Channel.fileUrl(null, "1.0/a"));
    }

    /**
     * Hex SHA-256 through Transfer.hex, the same form as the list's sha256 fields.
     */
    private static String sha(byte[] bytes) throws Exception {
        return Transfer.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * One branch with a single listed file; every branch here uses folder 1.0, the folder the
     * served files sit under.
     */
    private static JSONObject branch(String version, String path, byte[] bytes) throws Exception {
        return new JSONObject().put("version", version).put("folder", "1.0").put("files",
                new JSONArray().put(new JSONObject().put("path", path).put("sha256", sha(bytes))
                        .put("size", bytes.length)));
    }

    @Test
    public void gameDataFetchesResumesRefusesBadBytesAndRemovesWhatTheListDoesNotName()
            throws Exception {
        byte[] resumed = "0123456789 resumed".getBytes(StandardCharsets.UTF_8);
        byte[] sub = "in a subfolder".getBytes(StandardCharsets.UTF_8);
        byte[] bad = "served wrong".getBytes(StandardCharsets.UTF_8);
        Map<String, String> paths = new LinkedHashMap<>();
        JSONArray files = new JSONArray();
        // paths maps each path to its hash and is passed to plan, while files gathers the four
        // entries for the branch that holds them.
        for (Object[] file : new Object[][] {{"a b.txt", resumed}, {"sub/b.bin", sub},
                {"empty.txt", new byte[0]}, {"bad.txt", bad}}) {
            paths.put((String) file[0], sha((byte[]) file[1]));
            files.put(branch("1.0", (String) file[0], (byte[]) file[1]).getJSONArray("files").get(0));
        }
        // 2.0 does not match 1.0. Both 1.0.0 branches equal 1.0 by versionCode (each gives
        // 1000000000000), and the plan of four files below shows that the branch holding the files
        // is the one used.
        JSONObject list = new JSONObject().put("game", new JSONArray()
                .put(branch("2.0", "a b.txt", resumed))
                .put(branch("1.0.0", "x", new byte[0]).put("files", new JSONArray()))
                .put(branch("1.0.0", "", new byte[0]).put("files", files)));

        File served = temp.newFolder("served");
        new File(served, "1.0/sub").mkdirs();
        // Only a resume from the part's end gives the listed bytes.
        Files.writeString(new File(served, "1.0/a b.txt").toPath(), "XXXXXXXXXX resumed");
        Files.write(new File(served, "1.0/sub/b.bin").toPath(), sub);
        // Differs from the listed bytes only in the capital W, so just the hash check can reject
        // it.
        Files.writeString(new File(served, "1.0/bad.txt").toPath(), "served Wrong");
        Files.write(new File(served, "1.0/empty.txt").toPath(), new byte[0]);
        File data = temp.newFolder("data");
        File overlay = new File(data, "overlay");
        overlay.mkdirs();
        // The part file holds the first 10 bytes; fetching from byte 10 onward appends " resumed",
        // giving the 18 listed bytes, while a fresh download would give the X prefix and fail its
        // hash.
        Files.write(new File(overlay, "a b.txt.part").toPath(), "0123456789".getBytes());
        Files.writeString(new File(overlay, "stale.txt").toPath(), "not in the list");

        // 1.x is malformed, so versionCode gives 0 and no branch matches.
        assertNull(GameData.forVersion(context, data, list, "1.x", null));
        List<String> failed = new ArrayList<>();
        // Records failedPath for each run, with null for a run that finished without failure.
        GameData.Listener listener = new GameData.Listener() {
            @Override
            public void onProgress(GameData transfer) {
            }

            @Override
            public void onFinished(GameData transfer, String failedPath) {
                failed.add(failedPath);
            }
        };
        try (Stubs channel = Stubs.channel(served)) {
            GameData game = GameData.forVersion(context, data, list, "1.0", listener);
            // All four files are missing from the overlay, and planning also deletes stale.txt,
            // which the list does not name.
            assertEquals(4, game.plan(paths));
            assertFalse(new File(overlay, "stale.txt").exists());
            game.run();
            // The failing file is reported by path; the other three are written, and neither
            // bad.txt nor its part file is left behind.
            assertEquals("bad.txt", failed.get(0));
            assertArrayEquals(resumed, Files.readAllBytes(new File(overlay, "a b.txt").toPath()));
            assertArrayEquals(sub, Files.readAllBytes(new File(overlay, "sub/b.bin").toPath()));
            assertTrue(new File(overlay, "empty.txt").isFile());
            assertFalse(new File(overlay, "bad.txt").exists());
            assertFalse(new File(overlay, "bad.txt.part").exists());

            // Once the right bytes are served, again() plans what is left, the second run reports
            // no failure, and a new plan finds nothing left to fetch.
            Files.write(new File(served, "1.0/bad.txt").toPath(), bad);
            game.again(context, data).run();
            assertNull(failed.get(1));
            assertEquals(0, GameData.forVersion(context, data, list, "1.0", listener).plan(paths));
        }
    }

    @Test
    public void serverListDropsMalformedRowsAndOnlyAnsweringServersArePicked() throws Exception {
        File folder = temp.newFolder("channel");
        new File(folder, "api/online").mkdirs();
        // Seven objects plus the bare number 7: rows with an empty name, a host containing a
        // space, port 0, port 65536, and the non-object entry are the ones the size check expects
        // to be dropped.
        Files.writeString(new File(folder, "api/online/servers").toPath(), "["
                + "{\"name\":\"Silent\",\"host\":\"127.0.0.1\",\"port\":9,\"online\":true},"
                + "{\"name\":\"Here\",\"host\":\"127.0.0.1\",\"port\":8470,\"online\":true,\"players\":-4},"
                + "{\"name\":\"Off\",\"host\":\"127.0.0.1\",\"port\":8470,\"online\":false},"
                + "{\"name\":\"\",\"host\":\"127.0.0.1\",\"port\":8470,\"online\":true},"
                + "{\"name\":\"Spaced\",\"host\":\"a host\",\"port\":8470,\"online\":true},"
                + "{\"name\":\"Zero\",\"host\":\"127.0.0.1\",\"port\":0,\"online\":true},"
                + "{\"name\":\"Big\",\"host\":\"127.0.0.1\",\"port\":65536,\"online\":true},"
                + "7]");
        try (Stubs channel = Stubs.channel(folder)) {
            List<Servers.Server> servers = Servers.load(context);
            // Silent, Here and Off remain in list order; only Here gets a positive ping, and its
            // players count of -4 comes back as 0.
            assertEquals(3, servers.size());
            assertEquals(-1, servers.get(0).ping);
            assertTrue(servers.get(1).ping > 0);
            assertEquals(0, servers.get(1).players);
            assertEquals(-1, servers.get(2).ping);
            // The last joined server did not answer, and an offline one is never picked.
            assertEquals("Here", Servers.pick(servers, "Silent").name);
            assertEquals("Here", Servers.pick(servers, "Off").name);
        }
    }
}
