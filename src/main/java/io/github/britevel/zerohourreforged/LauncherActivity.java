/*
 * Runs the launcher. onCreate shows a splash while a background thread checks whether the imported
 * game files are complete, reads the channel's list and plans this version's game data branch, and
 * then the UI thread builds the home screen from those three results. From home the user imports
 * files by scanned code, typed code or chosen folder, downloads the remaining game data, or starts
 * the game, either plainly or on a picked online server. Imports and the download run on their own
 * threads and report through listeners that post back to the UI thread, where one shared progress
 * screen is rebuilt for each run. Every screen after the splash goes through show, which first
 * stops any running camera scanner.
 */
package io.github.britevel.zerohourreforged;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.R;

/** The app's start: splash while the files and the channel are checked, then the home screen. */
public final class LauncherActivity extends Activity {
    /**
     * Request codes that tell the camera permission answer from the folder picker's result; both
     * callbacks ignore any other code.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FOLDER = 2;
    /**
     * Preference key for the name of the last server joined, read by online() and handed to
     * Servers.pick along with the list.
     */
    private static final String LAST_SERVER = "lastServer";

    /**
     * These four are set once in onCreate, and only when no game is already running.
     */
    private Look look;
    private File dataFolder;
    private SharedPreferences prefs;
    private String version;
    private Look.Splash splash;

    /** Set by the splash's checks and by a finished import. */
    private volatile boolean complete;
    /** The channel's list, or null when it could not be read. */
    private volatile JSONObject list;
    /** The game data still to fetch for this version, or null when there is no branch. */
    private volatile GameData data;
    /** What the last import found, shown under step 1. */
    private String note = "";

    /**
     * Non-null only while the scan screen is up; stopScanner stops it and clears it.
     */
    private QrScanner scanner;
    /**
     * The status text on the home screen; home() replaces it with a new view each time it runs.
     */
    private TextView online;

    // The progress screen's views, shared by the imports and the game data download.
    private Look.Hero hero;
    /**
     * Sized for the import, which uses both meters (expansion and base game); the game data
     * download uses only index 0. progress refills just the first meterCount entries.
     */
    private final Look.Meter[] meters = new Look.Meter[2];
    private final TextView[] labels = new TextView[2];
    private TextView current, speed, message;
    private LinearLayout keys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Another launch while the game runs would otherwise build a second home screen over it.
        if (ZeroHourActivity.running) {
            // A game is running: bring it forward instead of a second start.
            startActivity(new Intent(this, ZeroHourActivity.class));
            finish();
            return;
        }
        look = new Look(getResources().getDisplayMetrics().heightPixels);
        dataFolder = ZeroHourActivity.dataFolder(this);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        try {
            // The version name is shown on the splash and also chooses the game data branch; on
            // failure the empty string is passed on as is.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        splash = look.new Splash(this, logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                getString(R.string.zh_app_name), getString(R.string.zh_tag), version);
        setContentView(splash);
        // The order matters: plan() reads list, so Channel.list must run first. These fields are
        // volatile because they are written on this thread and read on the UI thread by home().
        new Thread(() -> {
            splashLine(R.string.zh_splash_files);
            complete = Transfer.complete(dataFolder, prefs);
            splashLine(R.string.zh_splash_channel);
            list = Channel.list(this);
            data = plan();
            runOnUiThread(this::home);
        }, "zh-start").start();
    }

    /**
     * Called from the start thread, so the view change is posted to the UI thread.
     */
    private void splashLine(int text) {
        runOnUiThread(() -> splash.setLine(getString(text)));
    }

    /** This version's branch, planned against the shipped list; null when there is none. */
    private GameData plan() {
        // dataListener is a field initializer, so it already exists here; the same listener later
        // receives the progress of any download started from home.
        GameData next = GameData.forVersion(this, dataFolder, list, version, dataListener);
        Map<String, String> paths = GameData.paths(this);
        // A missing branch, missing paths, or an exception while planning all return null, which
        // home() shows as no branch for this version when the list was read.
        if (next == null || paths == null) {
            return null;
        }
        try {
            // The tests show that plan returns the number of files left to fetch and deletes
            // overlay files that the list does not name, so this call can change the data folder.
            next.plan(paths);
            return next;
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a scan that is in progress so the camera is not left open after the activity is
        // gone.
        stopScanner();
        super.onDestroy();
    }

    // ---- Home ----

    private void home() {
        // The screen is rebuilt from the current complete, note, list and data, so each return
        // home shows fresh state.
        LinearLayout column = box(true);
        column.addView(look.caps(this, getString(R.string.zh_app_name), Look.TITLE, Look.WHITE));

        LinearLayout files = panel(1, complete, R.string.zh_files,
                getString(complete ? R.string.zh_files_ready : R.string.zh_files_missing), note);
        LinearLayout imports = box(false);
        imports.addView(key(R.string.zh_scan, false, v -> scan()));
        imports.addView(key(R.string.zh_enter, false, v -> enterCode("")));
        // The picked tree arrives in onActivityResult under REQUEST_FOLDER.
        imports.addView(key(R.string.zh_folder, false, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)));
        files.addView(imports);
        column.addView(files);

        // A local copy, so the branch checks and the Download key all use the same GameData.
        GameData next = data;
        String state;
        // The checks run in order: an unreadable list, then no branch for this version, then
        // nothing left (fileCount 0), and otherwise the count and total size still to fetch.
        if (list == null) {
            state = getString(R.string.zh_data_unreachable);
        } else if (next == null) {
            state = getString(R.string.zh_data_none, version);
        } else if (next.fileCount == 0) {
            state = getString(R.string.zh_data_current, next.version);
        } else {
            state = getString(R.string.zh_data_left, next.version, next.fileCount,
                    Transfer.size(next.totalBytes));
        }
        // Step 2 is lit only when a branch exists and no file is left to fetch.
        LinearLayout gameData = panel(2, next != null && next.fileCount == 0, R.string.zh_data,
                state, "");
        if (next != null && next.fileCount > 0) {
            gameData.addView(key(R.string.zh_download, false, v -> fetch(next)));
        }
        column.addView(gameData);

        LinearLayout start = box(false);
        start.setGravity(Gravity.CENTER_VERTICAL);
        View play = key(R.string.zh_play, true, v -> play(null));
        // Play stays disabled until Transfer.complete reports the files as complete.
        play.setEnabled(complete);
        play.getLayoutParams().height = look.px(Look.PRIMARY_KEY);
        start.addView(play);
        start.addView(key(R.string.zh_online, false, v -> online()));
        online = text("", Look.SMALL, Look.MUTED);
        start.addView(online);
        column.addView(start);
        show(column);
    }

    /** A numbered panel: the step, its title, its state and a note, with room for keys below. */
    private LinearLayout panel(int step, boolean lit, int title, String state, String note) {
        LinearLayout panel = box(true);
        panel.setBackground(look.panel());
        int pad = look.px(Look.GAP * 2);
        panel.setPadding(pad, pad, pad, pad);
        LinearLayout head = box(false);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(look.step(this, step, lit),
                new LinearLayout.LayoutParams(look.px(Look.KEY), look.px(Look.KEY)));
        LinearLayout texts = box(true);
        texts.setPadding(look.px(Look.GAP), 0, 0, 0);
        texts.addView(look.caps(this, getString(title), Look.BODY, Look.WHITE));
        texts.addView(text(state, Look.SMALL, Look.SOFT));
        if (!note.isEmpty()) {
            texts.addView(text(note, Look.SMALL, Look.MUTED));
        }
        head.addView(texts);
        panel.addView(head);
        return panel;
    }

    private void play(String args) {
        Intent intent = new Intent(this, ZeroHourActivity.class);
        if (args != null) {
            intent.putExtra("args", args);
        }
        startActivity(intent);
    }

    /**
     * Loading and pinging the server list run off the UI thread. Whatever ends up picked is saved
     * as LAST_SERVER before the game starts with that server's launch arguments.
     */
    private void online() {
        online.setText(R.string.zh_online_finding);
        // The label is captured now, so the result goes to this view even if home() has been
        // rebuilt in the meantime.
        TextView shown = online;
        new Thread(() -> {
            List<Servers.Server> servers = Servers.load(this);
            Servers.Server server = servers == null
                    ? null : Servers.pick(servers, prefs.getString(LAST_SERVER, null));
            runOnUiThread(() -> {
                if (servers == null) {
                    shown.setText(R.string.zh_online_unreachable);
                } else if (server == null) {
                    shown.setText(R.string.zh_online_none);
                } else {
                    shown.setText("");
                    prefs.edit().putString(LAST_SERVER, server.name).apply();
                    play(Servers.launchArguments(server));
                }
            });
        }, "zh-online").start();
    }

    // ---- Imports ----

    private void scan() {
        // Without the permission, the request's answer comes back through
        // onRequestPermissionsResult, which calls scan() again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        FrameLayout frame = new FrameLayout(this);
        TextureView preview = new TextureView(this);
        frame.addView(preview);
        frame.addView(look.corners(this));
        LinearLayout column = box(true);
        column.addView(text(getString(R.string.zh_scan_hint), Look.BODY, Look.WHITE));
        // Weight 1 with zero height gives the preview all the height the hint and keys leave.
        column.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout row = box(false);
        row.addView(key(R.string.zh_enter, false, v -> enterCode("")));
        row.addView(key(R.string.zh_back, false, v -> home()));
        column.addView(row);
        show(column);
        // The scanner is created after show(), because show() stops any existing scanner and would
        // otherwise stop this one too.
        scanner = new QrScanner(this, preview, new QrScanner.Listener() {
            @Override
            public void onCode(String uri) {
                // Any text with the code's prefix arrives here, a malformed one too.
                Transfer next = Transfer.fromCode(uri, dataFolder, prefs, importListener);
                // A code Transfer cannot parse sends the user to the typed code screen, with the
                // error already shown.
                if (next == null) {
                    enterCode(getString(R.string.zh_err_code));
                } else {
                    start(next);
                }
            }

            @Override
            public void onCameraFailed() {
                enterCode(getString(R.string.zh_camera_failed));
            }
        });
        scanner.start();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != REQUEST_CAMERA) {
            return;
        }
        // An empty results array is treated the same as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        } else {
            enterCode(getString(R.string.zh_camera_failed));
        }
    }

    /** The typed code screen, with a message above the field (empty for none). */
    private void enterCode(String why) {
        LinearLayout column = box(true);
        column.addView(look.caps(this, getString(R.string.zh_enter), Look.TITLE, Look.WHITE));
        TextView problem = text(why, Look.BODY, Look.ACTIVE);
        column.addView(problem);
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        code.setHint(R.string.zh_code_hint);
        code.setTextColor(Look.WHITE);
        code.setHintTextColor(Look.MUTED);
        code.setBackground(look.outline(Look.EDGE));
        column.addView(code);
        LinearLayout row = box(false);
        row.addView(key(R.string.zh_connect, true, v -> {
            // The code is parsed right away; a bad one only sets the message, and the typed text
            // stays in place.
            Transfer next = Transfer.fromCode(code.getText().toString(), dataFolder, prefs,
                    importListener);
            if (next == null) {
                problem.setText(R.string.zh_err_code);
            } else {
                start(next);
            }
        }));
        row.addView(key(R.string.zh_back, false, v -> home()));
        column.addView(row);
        show(column);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // A cancelled picker, or one that returns no tree, leaves the current screen as it is.
        if (request == REQUEST_FOLDER && result == RESULT_OK && intent != null
                && intent.getData() != null) {
            start(Transfer.fromFolder(intent.getData(), getContentResolver(), dataFolder, prefs,
                    importListener));
        }
    }

    private void start(Transfer next) {
        // Two meters, one per game. Cancel only sets the transfer's flag; the import thread is
        // what ends the run.
        progress(getString(R.string.zh_importing), next.fromPc
                ? getString(R.string.zh_from_pc, next.source)
                : getString(R.string.zh_from_folder), 2, v -> next.cancelled = true);
        // Filled once before the thread starts, so the screen shows the transfer's starting counts
        // and not empty labels.
        showImport(next);
        new Thread(next, "zh-import").start();
    }

    /**
     * The Transfer calls these on the import thread, so each update is posted to the UI thread.
     */
    private final Transfer.Listener importListener = new Transfer.Listener() {
        @Override
        public void onProgress(Transfer t) {
            runOnUiThread(() -> showImport(t));
        }

        @Override
        public void onFinished(Transfer t, int error, String detail) {
            runOnUiThread(() -> imported(t, error, detail));
        }
    };

    /**
     * The hero shows overall bytes, meter 0 the expansion's bytes and meter 1 the base game's;
     * fraction turns a zero total into 0.
     */
    private void showImport(Transfer t) {
        hero.set(fraction(t.doneBytes, t.totalBytes), false, false);
        labels[0].setText(getString(R.string.zh_meter, getString(R.string.zh_expansion),
                t.zeroHourFiles, Transfer.size(t.zeroHourDone), Transfer.size(t.zeroHourBytes)));
        meters[0].set(fraction(t.zeroHourDone, t.zeroHourBytes));
        labels[1].setText(getString(R.string.zh_meter, getString(R.string.zh_base_game),
                t.generalsFiles, Transfer.size(t.generalsDone), Transfer.size(t.generalsBytes)));
        meters[1].set(fraction(t.generalsDone, t.generalsBytes));
        moving(t.current, t.bytesPerSecond);
    }

    private void imported(Transfer t, int error, String detail) {
        // Codes 0 and -1 both go home after rechecking completeness, but only 0 records how many
        // archives were checked. Any other value is a string resource id, shown with Retry, which
        // starts t.again().
        if (error == 0 || error == -1) {
            complete = Transfer.complete(dataFolder, prefs);
            if (error == 0) {
                note = getString(R.string.zh_checked, t.checked, t.fileCount);
            }
            home();
            return;
        }
        showImport(t);
        failed(getString(error), detail, v -> start(t.again()));
    }

    // ---- Game data ----

    private void fetch(GameData next) {
        // One meter, counting files; the source line shows the branch version.
        progress(getString(R.string.zh_downloading), next.version, 1, v -> next.cancelled = true);
        showData(next);
        new Thread(next, "zh-data").start();
    }

    private final GameData.Listener dataListener = new GameData.Listener() {
        @Override
        public void onProgress(GameData g) {
            runOnUiThread(() -> showData(g));
        }

        @Override
        public void onFinished(GameData g, String failedPath) {
            runOnUiThread(() -> fetched(g, failedPath));
        }
    };

    /**
     * The hero tracks bytes while meter 0 tracks files, so 2 of 4 files done gives 0.5 on the
     * meter whatever their sizes.
     */
    private void showData(GameData g) {
        hero.set(fraction(g.doneBytes, g.totalBytes), false, false);
        labels[0].setText(getString(R.string.zh_files_done, g.filesDone, g.fileCount));
        meters[0].set(fraction(g.filesDone, g.fileCount));
        moving(g.current, g.bytesPerSecond);
    }

    private void fetched(GameData g, String failedPath) {
        try {
            // What is left: nothing after a success, the rest after a cancel or a failure.
            data = g.again(this, dataFolder);
        } catch (JSONException e) {
            data = null;
        }
        // A null failedPath covers both success and cancel; both return home.
        if (failedPath == null) {
            home();
            return;
        }
        showData(g);
        // Retry reads the data field when it is tapped, which holds the branch that again() just
        // returned.
        failed(getString(R.string.zh_err_data), failedPath, v -> fetch(data));
    }

    // ---- The progress screen ----

    private void progress(String title, String source, int meterCount,
                          View.OnClickListener cancel) {
        // The screen is rebuilt for each run, so hero, labels, meters, current, speed, message and
        // keys always belong to the latest import or download.
        LinearLayout row = box(false);
        hero = look.new Hero(this);
        int side = look.px(150);
        row.addView(hero, new LinearLayout.LayoutParams(side, side));
        LinearLayout column = box(true);
        column.setPadding(look.px(Look.GAP * 2), 0, 0, 0);
        column.addView(look.caps(this, title, Look.TITLE, Look.WHITE));
        column.addView(text(source, Look.SMALL, Look.MUTED));
        for (int i = 0; i < meterCount; i++) {
            labels[i] = text("", Look.SMALL, Look.SOFT);
            column.addView(labels[i]);
            meters[i] = look.new Meter(this, Look.EDGE_LIT);
            column.addView(meters[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, look.px(Look.GAP * 2)));
        }
        current = text("", Look.SMALL, Look.SOFT);
        speed = text("", Look.SMALL, Look.MUTED);
        message = text("", Look.BODY, Look.ACTIVE);
        column.addView(current);
        column.addView(speed);
        column.addView(message);
        keys = box(false);
        keys.addView(key(R.string.zh_cancel, false, cancel));
        column.addView(keys);
        row.addView(column, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        show(row);
    }

    private void moving(String file, double bytesPerSecond) {
        current.setText(file);
        // The cast drops the fraction, so 1536.7 bytes a second is shown as 1536.
        speed.setText(getString(R.string.zh_speed, Transfer.size((long) bytesPerSecond)));
    }

    /** Ends the progress screen with an error, its detail beside it, Retry and Back. */
    private void failed(String error, String detail, View.OnClickListener retry) {
        hero.set(0, false, true);
        message.setText(detail == null ? error : getString(R.string.zh_error_detail, error, detail));
        // The Cancel key is removed, because the run has already ended.
        keys.removeAllViews();
        keys.addView(key(R.string.zh_retry, true, retry));
        keys.addView(key(R.string.zh_back, false, v -> home()));
    }

    // ---- Views ----

    /** Shows a screen on the backdrop; the scanner runs only while its own screen is up. */
    private void show(View content) {
        // Leaving the scan screen by any route releases the camera here.
        stopScanner();
        int inset = look.px(Look.INSET);
        content.setPadding(inset, inset, inset, inset);
        ScrollView scroll = new ScrollView(this);
        // Fill viewport lets short screens stretch to full height, so the backdrop covers the
        // whole window.
        scroll.setFillViewport(true);
        scroll.setBackground(look.backdrop());
        scroll.addView(content);
        setContentView(scroll);
    }

    private void stopScanner() {
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
    }

    private LinearLayout box(boolean vertical) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return box;
    }

    private TextView text(String s, float size, int colour) {
        TextView t = look.text(this, s, size, colour, false);
        int gap = look.px(Look.GAP / 2);
        t.setPadding(gap, gap, gap, gap);
        return t;
    }

    private View key(int label, boolean primary, View.OnClickListener click) {
        // primary is passed for both of look.key's flags.
        Look.Key key = look.key(this, getString(label), primary, primary);
        key.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, look.px(Look.KEY));
        int gap = look.px(Look.GAP / 2);
        params.setMargins(gap, gap, gap, gap);
        key.setLayoutParams(params);
        return key;
    }

    /**
     * A zero or negative total gives 0 rather than dividing by it; 50 of 200 bytes gives 0.25.
     */
    private static float fraction(long done, long total) {
        return total > 0 ? (float) done / total : 0;
    }
}
