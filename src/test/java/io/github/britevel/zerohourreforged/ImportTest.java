/*
 * Robolectric tests that drive LauncherActivity's three import routes end to end: a typed transfer
 * code against Stubs.pc, a QR code fed as NV21 frames into the shadow camera, and a folder chosen
 * through the document tree picker, served by a ContentProvider over the temporary folder. The
 * @Before method fills a game folder with random archives. Each successful route must end on home
 * with Play enabled and every archive copied byte for byte into the app's data folder. Along the
 * way the tests check bad codes, a refused token, too little free space, a cancel, and a folder
 * with neither INI archive.
 */
package io.github.britevel.zerohourreforged;

import static io.github.britevel.zerohourreforged.Stubs.shows;
import static io.github.britevel.zerohourreforged.Stubs.tap;
import static io.github.britevel.zerohourreforged.Stubs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.TextureView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Both games' archives, one of them with a name that the base game's Russian release uses. */
    private static final String[] ARCHIVES =
            {"INIZH.big", "ZH_Generals/INI.big", "ZH_Generals/0!Russian.big"};

    private File data;
    private File game;

    @Before
    public void gameFolder() throws Exception {
        data = ZeroHourActivity.dataFolder(RuntimeEnvironment.getApplication());
        game = temp.newFolder("game");
        new File(game, "ZH_Generals").mkdirs();
        // A fixed seed and 200,000 random bytes per archive, so no archive can match a known
        // release.
        Random random = new Random(1);
        for (String name : ARCHIVES) {
            byte[] bytes = new byte[200_000];
            random.nextBytes(bytes);
            Files.write(new File(game, name).toPath(), bytes);
        }
    }

    /** The free space the device reports for the data folder. */
    private void freeSpace() {
        // Registers free space for the data folder so the import's space check passes; the low
        // space test runs without it at first.
        ShadowStatFs.registerStats(data, 1_000_000, 1_000_000, 1_000_000);
    }

    private void assertImported(LauncherActivity launcher) throws Exception {
        // Play exists only on the home screen, so this waits for the import to finish and return
        // there.
        until(() -> Stubs.key(launcher, "Play") != null);
        assertTrue(Stubs.key(launcher, "Play").isEnabled());
        for (String name : ARCHIVES) {
            assertArrayEquals(name, Files.readAllBytes(new File(game, name).toPath()),
                    Files.readAllBytes(new File(data, name).toPath()));
        }
    }

    private static void type(Activity activity, String code) {
        tap(activity, "Enter code");
        Stubs.find(activity, EditText.class).setText(code);
        tap(activity, "Connect");
    }

    @Test
    public void typedCodeImportsBothGamesResumingAPart() throws Exception {
        freeSpace();
        try (Stubs pc = Stubs.pc(game)) {
            LauncherActivity launcher = LauncherTest.home();
            // A code that cannot be parsed is rejected on the spot, with no network round trip.
            type(launcher, "nonsense");
            assertTrue(shows(launcher, "That is not a transfer code"));
            tap(launcher, "Back");

            // pc.first is the full code; after the prefix comes the address up to the first slash,
            // then the token.
            String code = pc.first.substring("zhr-transfer://".length());
            // Keeps the PC's address but swaps the token, so the PC answers and refuses it.
            type(launcher, code.substring(0, code.indexOf('/')) + "/wrongtoken");
            until(() -> shows(launcher, "The PC refused the code"));
            tap(launcher, "Back");

            // A 50,000 byte part of INIZH.big; the PC's log must show a request for that file
            // starting at byte 50000.
            Files.write(new File(data, "INIZH.big.part").toPath(), java.util.Arrays.copyOf(
                    Files.readAllBytes(new File(game, "INIZH.big").toPath()), 50_000));
            type(launcher, code);
            assertImported(launcher);
            // The random archives match no release, so none of the 3 counts as known.
            assertTrue(shows(launcher, "0 of 3 archives match a known release"));
            assertFalse(pc.printed("/file 0 bytes=50000-").isEmpty());
        }
    }

    @Test
    public void tooLittleSpaceNamesTheSizeAndCancelLeavesTheFilesIncomplete() throws Exception {
        // Large enough that the cancel lands before the import ends.
        byte[] big = new byte[30_000_000];
        new Random(2).nextBytes(big);
        Files.write(new File(game, "INIZH.big").toPath(), big);
        try (Stubs pc = Stubs.pc(game)) {
            LauncherActivity launcher = LauncherTest.home();
            type(launcher, pc.first);
            until(() -> shows(launcher, "Retry"));
            // No free space is registered yet, so the import fails before copying anything.
            assertTrue(shows(launcher, "Not enough free space, needed: " + Transfer.size(30_400_000)));

            // With space registered, Retry starts the transfer again and Cancel taps it at once;
            // the files must stay incomplete and Play disabled.
            freeSpace();
            tap(launcher, "Retry");
            tap(launcher, "Cancel");
            until(() -> Stubs.key(launcher, "Play") != null);
            assertFalse(Stubs.key(launcher, "Play").isEnabled());
            assertFalse(Transfer.complete(data, launcher.getSharedPreferences("launcher", 0)));
        }
    }

    /** An NV21 camera frame showing a QR code with this text. */
    private static byte[] frame(String text) throws Exception {
        // 640 by 480 with NV21's 1.5 bytes per pixel gives 460,800 bytes; only the luma plane is
        // written, dark modules 0 and light 255, and the chroma bytes stay 0.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedCodeStartsTheImportAndOtherCodesDoNot() throws Exception {
        freeSpace();
        // Granting the permission and adding a rear camera lets scan() open the preview instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        try (Stubs pc = Stubs.pc(game)) {
            LauncherActivity launcher = LauncherTest.home();
            // Text with the transfer prefix but no usable address reaches the error screen.
            frames(launcher, scan(launcher), "zhr-transfer://no-port", "That is not a transfer code");
            tap(launcher, "Back");

            Camera camera = scan(launcher);
            // The prefix appears inside a link, not at its start, so three frames of it must leave
            // the scan hint on screen.
            byte[] other = frame("https://example.org/zhr-transfer://127.0.0.1:1/abcd");
            for (int i = 0; i < 3; i++) {
                shadowOf(camera).invokePreviewCallback(other);
            }
            until(() -> true);
            assertTrue(shows(launcher, "Point the camera at the code the PC shows"));
            frames(launcher, camera, pc.first, "Importing the archives");
            assertImported(launcher);
        }
    }

    /** The scan screen, once the scanner has opened the host's camera. */
    private static Camera scan(LauncherActivity launcher) {
        // The scanner opens the camera only when the preview surface exists, so the test fires
        // that callback itself and then waits for the scanner's camera field.
        tap(launcher, "Scan code");
        TextureView.SurfaceTextureListener scanner =
                Stubs.find(launcher, TextureView.class).getSurfaceTextureListener();
        scanner.onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        Camera[] camera = new Camera[1];
        until(() -> (camera[0] = ReflectionHelpers.getField(scanner, "camera")) != null);
        return camera[0];
    }

    /** The camera's frames show a code with this text until the screen shows the text shown. */
    private static void frames(LauncherActivity launcher, Camera camera, String text, String shown)
            throws Exception {
        // The same frame is sent on each poll until the expected text appears, since decoding may
        // need more than one frame.
        byte[] frame = frame(text);
        until(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return shows(launcher, shown);
        });
        assertTrue(shows(launcher, shown));
    }

    /** The system's document provider, over the test's folder. */
    public static final class Documents extends ContentProvider {
        /**
         * Set by the test before the provider is created; document ids are paths relative to it.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String order) {
            // Each row holds id, name, MIME type and size in that order, so the caller's
            // projection must ask for those four columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            String parent = DocumentsContract.getDocumentId(uri);
            // Child ids are the parent id plus a slash and the file name, so they resolve back
            // under root.
            for (File file : new File(root, parent).listFiles()) {
                cursor.addRow(new Object[] {parent + "/" + file.getName(), file.getName(),
                        file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                                : "application/octet-stream", file.length()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenFolderImportsBothGamesAndAFolderWithoutTheGameIsRefused() throws Exception {
        freeSpace();
        // The provider is registered under the authority docs, and the trees empty and game map to
        // the folders with those names.
        Documents.root = temp.getRoot();
        Robolectric.buildContentProvider(Documents.class).create("docs");
        temp.newFolder("empty");
        LauncherActivity launcher = LauncherTest.home();
        // The empty folder goes first; its refusal returns to home through Back before the real
        // game folder is chosen.
        for (String folder : new String[] {"empty", "game"}) {
            tap(launcher, "Choose folder");
            // Tapping the key starts the system picker for a result; the test answers it with
            // receiveResult instead of showing a picker.
            Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
            assertTrue(Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()));
            shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", folder)));
            if (folder.equals("empty")) {
                until(() -> shows(launcher, "That folder holds neither INI.big nor INIZH.big"));
                tap(launcher, "Back");
            }
        }
        assertImported(launcher);
    }
}
