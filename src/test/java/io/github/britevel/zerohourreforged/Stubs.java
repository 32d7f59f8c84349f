package io.github.britevel.zerohourreforged;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts a stand-in from stubs/ as README does, and does the host's part of a user's taps. */
final class Stubs implements AutoCloseable {
    private final Process process;
    private final File log;
    /** The first line the stand-in printed: its address, or the code to type. */
    final String first;

    private Stubs(String... command) throws IOException {
        log = File.createTempFile("stub", ".log");
        List<String> line = new ArrayList<>();
        line.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        line.addAll(List.of(command));
        process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(log).start();
        first = printed("").get(0);
    }

    /** The channel stand-in over a folder, on the port that zh_channel names. */
    static Stubs channel(File folder) throws IOException {
        return new Stubs("stubs/ChannelServer.java", folder.getPath());
    }

    /** The PC stand-in over a game folder. */
    static Stubs pc(File folder) throws IOException {
        return new Stubs("stubs/PcServer.java", folder.getPath());
    }

    /** The lines printed so far that hold text, waiting up to 30 s for the first. */
    List<String> printed(String text) throws IOException {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < 300 && found.isEmpty(); i++) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
            pause();
        }
        return found;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for up to 30 s. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            pause();
        }
    }

    /** Every text on screen, and each key's label with "(off)" when it is disabled. */
    static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    /** The key with this label on screen, or null. */
    static View key(Activity activity, String label) {
        List<View> found = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), new ArrayList<>(), found);
        for (View view : found) {
            if (label.contentEquals(view.getContentDescription())) {
                return view;
            }
        }
        return null;
    }

    /** Taps the key with this label; it must be on screen. */
    static void tap(Activity activity, String label) {
        View key = key(activity, label);
        assertNotNull(label + " on " + screen(activity), key);
        key.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when some text on screen holds this text. */
    static boolean shows(Activity activity, String text) {
        return screen(activity).stream().anyMatch(line -> line.contains(text));
    }

    /** The first view of this type on screen, or null. */
    static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void walk(View view, List<String> texts, List<View> keys) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof Look.Key) {
            texts.add("[" + view.getContentDescription() + (view.isEnabled() ? "]" : "] (off)"));
            if (keys != null) {
                keys.add(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), texts, keys);
            }
        }
    }
}
