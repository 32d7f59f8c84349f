package io.github.britevel.zerohourreforged;

import static io.github.britevel.zerohourreforged.Stubs.shows;
import static io.github.britevel.zerohourreforged.Stubs.tap;
import static io.github.britevel.zerohourreforged.Stubs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The launcher through its splash, up to the home screen. */
    static LauncherActivity home() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // until gives up quietly after 30 s, so if the Play key never appears, the failure shows
        // up at the caller's first use of the key.
        until(() -> Stubs.key(launcher, "Play") != null);
        return launcher;
    }

    /**
     * Each of the two archives gets a single byte; with both present, the first test finds Play
     * enabled where it had reported 2 files to fetch.
     */
    static void gameFiles(File data) throws Exception {
        // The folder comes first, because Files.write does not create missing parent folders.
        new File(data, "ZH_Generals").mkdirs();
        Files.write(new File(data, "INIZH.big").toPath(), new byte[] {1});
        Files.write(new File(data, "ZH_Generals/INI.big").toPath(), new byte[] {2});
    }

    /** A copy of the stand-in's channel folder. */
    File channel() throws Exception {
        Path from = new File("stubs/channel").toPath();
        Path to = temp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits the root first and each folder before what it holds, so folders
            // exist before their files are copied in. The root maps onto the temp folder that
            // already exists, which is why REPLACE_EXISTING is needed.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()), REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    @Test
    public void startOpensHomeWithPlayOnlyWhenTheGameFilesAreComplete() throws Exception {
        File data = ZeroHourActivity.dataFolder(RuntimeEnvironment.getApplication());
        try (Stubs channel = Stubs.channel(new File("stubs/channel"))) {
            LauncherActivity launcher = home();
            assertFalse(Stubs.key(launcher, "Play").isEnabled());
            assertTrue(shows(launcher, "Version 1.0: 2 files to fetch"));

            gameFiles(data);
            launcher = home();
            assertTrue(Stubs.key(launcher, "Play").isEnabled());
            assertTrue(shows(launcher, "Both games are in place"));
        }
        // With the channel closed, a fresh home screen says it can't be reached.
        assertTrue(shows(home(), "The release channel can't be reached"));

        // A running game is brought forward instead.
        ActivityController<ZeroHourActivity> game =
                Robolectric.buildActivity(ZeroHourActivity.class).create();
        // While a game activity is alive, the launcher finishes at once and starts that game
        // instead of showing its screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(ZeroHourActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Destroying the game keeps later launchers in this run from bringing it forward.
        game.destroy();
    }

    @Test
    public void playAndOnlineStartTheGameAndOnlinePrefersTheServerJoinedLast() throws Exception {
        gameFiles(ZeroHourActivity.dataFolder(RuntimeEnvironment.getApplication()));
        File folder = channel();
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so First does not answer until the try below reopens that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(new File(folder, "api/online/servers").toPath(), "["
                + "{\"name\":\"First\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"online\":true},"
                + "{\"name\":\"Second\",\"host\":\"127.0.0.1\",\"port\":8470,\"online\":true}]");
        try (Stubs channel = Stubs.channel(folder)) {
            LauncherActivity launcher = home();
            tap(launcher, "Play");
            Intent play = shadowOf(launcher).getNextStartedActivity();
            assertEquals(ZeroHourActivity.class.getName(), play.getComponent().getClassName());
            // Play starts the game without an args extra.
            assertNull(play.getStringExtra("args"));

            // Only Second answers, so it is joined.
            assertEquals("-online 127.0.0.1:8470 -onlinelogin", online(launcher));
            // First answers too now and stands earlier, but Second was joined last.
            try (ServerSocket first = new ServerSocket(port)) {
                assertEquals("-online 127.0.0.1:8470 -onlinelogin", online(launcher));
            }
        }
        // The channel is closed now, so Online cannot fetch the server list and starts nothing.
        LauncherActivity launcher = home();
        tap(launcher, "Online");
        until(() -> shows(launcher, "The server list can't be reached"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Taps Online and waits for a started activity, which need not exist right after the tap.
     * started is an array so the lambda can assign it; if nothing starts within 30 s, the read of
     * started[0] throws.
     */
    private static String online(LauncherActivity launcher) {
        tap(launcher, "Online");
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return started[0].getStringExtra("args");
    }

    @Test
    public void downloadNamesAFileThatFailsAndRetryFetchesTheBranch() throws Exception {
        File folder = channel();
        File notes = new File(folder, "1.0/Overlay notes.txt");
        byte[] good = Files.readAllBytes(notes.toPath());
        // Flipping the lowest bit of the first byte keeps the size unchanged but alters the
        // content, and the launcher then names this file as failed.
        byte[] bad = good.clone();
        bad[0] ^= 1;
        Files.write(notes.toPath(), bad);
        File data = ZeroHourActivity.dataFolder(RuntimeEnvironment.getApplication());
        try (Stubs channel = Stubs.channel(folder)) {
            LauncherActivity launcher = home();
            tap(launcher, "Download");
            until(() -> shows(launcher, "Retry"));
            assertTrue(shows(launcher, "A game data file could not be fetched: Overlay notes.txt"));

            // The good bytes go back before Retry, so the second fetch of the branch succeeds.
            Files.write(notes.toPath(), good);
            tap(launcher, "Retry");
            until(() -> shows(launcher, "Version 1.0 is up to date"));
        }
        assertTrue(Files.readString(new File(data, "overlay/Data/INI/Overlay.ini").toPath())
                .contains("Game data of release 1.0"));
        assertTrue(new File(data, "overlay/Overlay notes.txt").isFile());
        // A plain game start after the download must now pass the overlay folder to the engine.
        String arguments = PlayTest.engineArguments(
                new Intent(RuntimeEnvironment.getApplication(), ZeroHourActivity.class));
        assertTrue(arguments, arguments.contains(" -overlay " + new File(data, "overlay")));
    }
}
