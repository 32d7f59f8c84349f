package io.github.britevel.zerohourreforged;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's start as README runs it (the plain test command leaves it out): Robolectric hosts
 * LauncherActivity through its whole start, and this prints what the screen shows. With
 * -Dtaps="Label,=text,..." it taps each key as a user would, or types =text into the code field,
 * printing the screen once it settles. An activity that the launcher starts is started too.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() {
        // The device's part: free storage for the data folder.
        ShadowStatFs.registerStats(ZeroHourActivity.dataFolder(RuntimeEnvironment.getApplication()),
                10_000_000, 10_000_000, 10_000_000);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(launcher, "start");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.startsWith("=")) {
                Stubs.find(launcher, EditText.class).setText(tap.substring(1));
            } else if (tap.isBlank()) {
                continue;
            } else {
                Stubs.tap(launcher, tap.trim());
            }
            print(launcher, tap);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started != null) {
                System.out.println("== started " + started.getComponent().getShortClassName());
                ShadowLog.clear();
                Robolectric.buildActivity(ZeroHourActivity.class, started).setup();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
                    System.out.println("  " + item.msg);
                }
            }
        }
    }

    /** The screen once it has not changed for a second (30 s at most). */
    private static void print(LauncherActivity launcher, String after) {
        List<String>[] last = new List[1];
        int[] same = new int[1];
        Stubs.until(() -> {
            List<String> now = Stubs.screen(launcher);
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] == 10 && !now.isEmpty();
        });
        System.out.println("== after " + after);
        for (String line : last[0]) {
            System.out.println("  " + line);
        }
    }
}
