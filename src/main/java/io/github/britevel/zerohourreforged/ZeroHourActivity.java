package io.github.britevel.zerohourreforged;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class ZeroHourActivity extends SDLActivity {
    private static final String TAG = "ZeroHourReforged";

    /** True for as long as the play activity exists (onCreate to onDestroy). */
    static volatile boolean running;

    /** The folder the game runs in. */
    static File dataFolder(Context context) {
        File folder = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable. The game then
        // runs in internal storage instead.
        return folder != null ? folder : context.getFilesDir();
    }

    private File dataFolder() {
        return dataFolder(this);
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // running is set before super.onCreate, so it is already true while the engine starts.
        running = true;
        String dataFolder = dataFolder().getAbsolutePath();
        // Point the game's home and user data folders at the data folder
        // before the engine starts.
        try {
            Os.setenv("HOME", dataFolder, true);
            Os.setenv("XDG_DATA_HOME", dataFolder, true);
        } catch (ErrnoException e) {
            // The failure is only logged. The engine still starts with the inherited environment.
            Log.e(TAG, "cannot set the game's environment", e);
        }
        // Missing game files are only logged. Startup goes on regardless.
        if (!new File(dataFolder, "INIZH.big").exists()) {
            Log.e(TAG, "no INIZH.big in " + dataFolder
                    + ": start from the launcher icon, or push the files (android-push-data.ps1)");
        }
        if (!new File(dataFolder, "overlay").isDirectory()) {
            Log.e(TAG, "no overlay/ in " + dataFolder
                    + ": push build-android.sh's overlay folder (android-push-data.ps1)");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Tell the engine before SDL tears the surface down.
                try {
                    // A libmain.so without this entry point still gets SDL's normal surface
                    // teardown.
                    nativeSurfaceGoing();
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "no nativeSurfaceGoing in libmain.so", e);
                }
                super.surfaceDestroyed(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Tell the engine once SDL has the surface again.
                super.surfaceChanged(holder, format, width, height);
                try {
                    nativeSurfaceBack();
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "no nativeSurfaceBack in libmain.so", e);
                }
            }
        };
    }

    /** Starts the match keep-alive foreground service, or asks it to stop. */
    public void setMatchKeepAlive(boolean on) {
        Intent service = new Intent(this, MatchKeepAliveService.class);
        try {
            if (on) {
                startForegroundService(service);
            } else {
                // Stopping is sent as an action to the service rather than through stopService.
                startService(service.setAction(MatchKeepAliveService.ACTION_STOP));
            }
        } catch (RuntimeException e) {
            // The system may refuse to start the service; the match goes on without it.
            Log.w(TAG, "match keep-alive " + (on ? "on" : "off") + " refused", e);
        }
    }

    /** Tells the engine the surface is about to be destroyed. */
    private static native void nativeSurfaceGoing();

    /** Tells the engine the surface is back. */
    private static native void nativeSurfaceBack();

    @Override
    protected String[] getLibraries() {
        return new String[]{
                "main"
        };
    }

    /**
     * The game's text language from the device locale, or null when the options
     * file already sets TextLanguage or cannot be read.
     */
    private String deviceLanguage(File options) {
        if (options.isFile()) {
            try {
                // ISO_8859_1 maps every byte to a character, so reading never fails on decoding.
                for (String line : Files.readAllLines(options.toPath(), StandardCharsets.ISO_8859_1)) {
                    // This is a case-insensitive prefix match on the trimmed line, where 12 is the
                    // length of "TextLanguage". Any line starting with it, such as a longer key,
                    // counts as already set.
                    if (line.trim().regionMatches(true, 0, "TextLanguage", 0, 12)) {
                        return null;
                    }
                }
            } catch (IOException e) {
                return null;
            }
        }
        // Only the first device locale is used. Any language not listed falls back to english.
        switch (getResources().getConfiguration().getLocales().get(0).getLanguage()) {
            case "tr":
                return "turkish";
            case "de":
                return "german";
            case "uk":
                return "ukrainian";
            case "ru":
                return "russian";
            case "fr":
                return "french";
            default:
                return "english";
        }
    }

    @Override
    protected String[] getArguments() {
        File data = dataFolder();
        ArrayList<String> args = new ArrayList<>();
        args.add("-root");
        args.add(data.getAbsolutePath());
        File overlay = new File(data, "overlay");
        if (overlay.isDirectory()) {
            args.add("-overlay");
            args.add(overlay.getAbsolutePath());
        }
        String language = deviceLanguage(new File(
                new File(data, "Command and Conquer Generals Zero Hour Data"), "Options.ini"));
        if (language != null) {
            args.add("-language");
            args.add(language);
        }
        // Extra launch options are appended as given, separated by spaces.
        String extra = getIntent() != null ? getIntent().getStringExtra("args") : null;
        if (extra != null && !extra.trim().isEmpty()) {
            // Extra arguments come after the built ones. They are split on runs of whitespace with
            // no quote handling, so no single argument can contain a space.
            args.addAll(Arrays.asList(extra.trim().split("\\s+")));
        }
        return args.toArray(new String[0]);
    }
}
