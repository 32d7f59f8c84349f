package io.github.britevel.zerohourreforged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** What the SDL stand-in logged that the engine would get. */
    static String engineArguments(Intent intent) {
        ShadowLog.clear();
        // Destroyed again, so that no later launcher takes the game for running.
        Robolectric.buildActivity(ZeroHourActivity.class, intent).create().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            if (item.msg.startsWith("engine arguments: ")) {
                // 18 is the length of the "engine arguments: " prefix.
                return item.msg.substring(18);
            }
        }
        // null when the game logged no such line.
        return null;
    }

    @Test
    @Config(qualifiers = "de")
    public void playPassesRootOverlayLanguageAndExtraArguments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = ZeroHourActivity.dataFolder(app);
        // Under the "de" qualifier the language comes out as german, and the extra arguments
        // follow it with their runs of spaces collapsed to single ones.
        Intent intent = new Intent(app, ZeroHourActivity.class).putExtra("args", "  -win   -xres 800 ");
        assertEquals("-root " + data + " -language german -win -xres 800", engineArguments(intent));

        new File(data, "overlay").mkdirs();
        File options = new File(data, "Command and Conquer Generals Zero Hour Data/Options.ini");
        options.getParentFile().mkdirs();
        // With an overlay folder and an Options.ini whose textlanguage line is indented and
        // lowercase, -overlay is added and no -language is passed.
        Files.write(options.toPath(), "Resolution = 800 600\n  textlanguage = french\n".getBytes());
        assertEquals("-root " + data + " -overlay " + new File(data, "overlay"),
                engineArguments(new Intent(app, ZeroHourActivity.class)));
    }

    @Test
    public void matchKeepAlivePostsItsNotificationAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ZeroHourActivity> controller =
                Robolectric.buildActivity(ZeroHourActivity.class).create();
        ZeroHourActivity game = controller.get();
        // Turning keep-alive on starts the service, and its intent is replayed here as start id 1.
        game.setMatchKeepAlive(true);
        ShadowService on = shadowOf(Robolectric.buildService(MatchKeepAliveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get());
        Notification notification = on.getLastForegroundNotification();
        // The foreground notification uses the "match" channel, and tapping it opens the game
        // activity.
        assertEquals("match", notification.getChannelId());
        assertEquals(ZeroHourActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // Turning keep-alive off sends a second start, after which the service stops itself
        // without posting a notification.
        game.setMatchKeepAlive(false);
        ShadowService off = shadowOf(Robolectric.buildService(MatchKeepAliveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2).get());
        assertTrue(off.isStoppedBySelf());
        assertNull(off.getLastForegroundNotification());
        controller.destroy();
    }
}
