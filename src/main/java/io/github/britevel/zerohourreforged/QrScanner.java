package io.github.britevel.zerohourreforged;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** Reads transfer QR codes from the rear camera into a TextureView. */
final class QrScanner implements TextureView.SurfaceTextureListener {
    interface Listener {
        void onCode(String uri);

        void onCameraFailed();
    }

    private final Activity activity;
    private final TextureView view;
    private final Listener listener;

    /**
     * One reader serves every frame, and decode resets it after each use. Preview callbacks arrive
     * on the thread that opened the camera, so only the scanner thread touches it.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private HandlerThread thread;
    private Handler handler;
    private Camera camera;
    /**
     * Written on the UI thread by start and stop, and read on the scanner thread, so it is
     * volatile.
     */
    private volatile boolean running;
    /**
     * Preview frame size, set in open before any frame is requested. decode relies on it to
     * interpret the raw buffer.
     */
    private int width, height;

    QrScanner(Activity activity, TextureView view, Listener listener) {
        this.activity = activity;
        this.view = view;
        this.listener = listener;
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        view.setSurfaceTextureListener(this);
    }

    void start() {
        // Repeated start calls while scanning are ignored, so only one thread and camera exist.
        if (running) {
            return;
        }
        running = true;
        thread = new HandlerThread("zh-qr");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Without a surface yet, opening waits for onSurfaceTextureAvailable, which checks
        // running.
        if (view.isAvailable()) {
            open(view.getSurfaceTexture());
        }
    }

    void stop() {
        running = false;
        if (handler != null) {
            // Release is posted to the scanner thread so it follows any pending open. quitSafely
            // still runs messages already queued, so this release executes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                }
            });
            thread.quitSafely();
            // Clearing the handler makes a second stop a no-op; the next start builds a fresh
            // thread.
            handler = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void open(final SurfaceTexture surface) {
        // Display rotation and view size are read here, on the calling thread, and captured for
        // the camera thread.
        final int rotation = activity.getDisplay() != null
                ? activity.getDisplay().getRotation() : 1;
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        // Open the rear camera on the scanner thread:
        handler.post(new Runnable() {
            public void run() {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // Falls back to camera 0 when no camera faces back.
                    int id = 0;
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            id = i;
                            break;
                        }
                    }
                    // Re-read for the chosen id, because after a loop without a match, info holds
                    // the last camera's data.
                    Camera.getCameraInfo(id, info);
                    camera = Camera.open(id);
                    Camera.Parameters parameters = camera.getParameters();

                    // Largest preview not above 1920x1080: this code reads only the
                    // luminance plane, and bigger frames waste time the scanner cannot use.
                    Camera.Size best = null;
                    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                        // Example: among 3840x2160, 1920x1080 and 1280x720, the first exceeds the
                        // cap and 1920x1080 has the largest area, so it wins.
                        if (size.width <= 1920 && size.height <= 1080 && (best == null
                                || size.width * size.height > best.width * best.height)) {
                            best = size;
                        }
                    }
                    if (best != null) {
                        parameters.setPreviewSize(best.width, best.height);
                    }
                    if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    camera.setParameters(parameters);
                    // Read back from the camera, since the size in effect is what frames will
                    // actually carry.
                    Camera.Size preview = camera.getParameters().getPreviewSize();
                    width = preview.width;
                    height = preview.height;

                    // Back camera orientation 90 at rotation 0 gives 90, and at rotation 1 (90°)
                    // gives 0. The +360 keeps it non-negative: orientation 0 at rotation 3 gives
                    // (0-270+360)%360 = 90.
                    int turn = (info.orientation - rotation * 90 + 360) % 360;
                    camera.setDisplayOrientation(turn);
                    camera.setPreviewTexture(surface);
                    camera.startPreview();

                    // A quarter-turn shows the frame rotated, so its width and height swap for the
                    // crop.
                    final boolean sideways = turn % 180 != 0;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Crop, not stretch: TextureView fills its bounds, and the
                            // preview's aspect is the sensor's, not the view's.
                            crop(viewWidth, viewHeight,
                                    sideways ? height : width, sideways ? width : height);
                        }
                    });
                    next();
                } catch (final Exception e) {
                    // The camera is only non-null if open succeeded, so a later setup failure
                    // still frees it.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onCameraFailed();
                        }
                    });
                }
            }
        });
    }

    private void crop(int viewWidth, int viewHeight, int pictureWidth, int pictureHeight) {
        // Sizes are zero before layout; returning avoids a division by zero.
        if (viewWidth == 0 || viewHeight == 0 || pictureWidth == 0 || pictureHeight == 0) {
            return;
        }
        float scaleX = (float) viewWidth / pictureWidth;
        float scaleY = (float) viewHeight / pictureHeight;
        // Example: view 1080x1920, picture 1080x1440. scaleX is 1, scaleY is 1.333, and scale is
        // 1.333, so x is stretched 1.333 about the centre. The overflowing sides are cut off and
        // the aspect is restored.
        float scale = Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.setScale(scale / scaleX, scale / scaleY, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }

    private void next() {
        // Covers frames still arriving after stop and an open that failed.
        if (!running || camera == null) {
            return;
        }
        // One frame at a time: the next frame is requested only after this one is decoded,
        // and a matching code stops the requests.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera cam) {
                final String text = decode(data);
                // Matched after trimming and lowercasing, but the raw text is what the listener
                // receives.
                if (text != null && text.trim().toLowerCase(Locale.ROOT).startsWith(
                        "zhr-transfer://")) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread, since stop may have run after the
                            // frame was decoded.
                            if (running) {
                                listener.onCode(text);
                            }
                        }
                    });
                } else {
                    next();
                }
            }
        });
    }

    private String decode(byte[] nv21) {
        // NV21 puts the width*height luminance bytes first; shorter buffers cannot hold a whole
        // frame.
        if (nv21 == null || nv21.length < width * height) {
            return null;
        }
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    nv21, width, height, 0, 0, width, height, false)));
            return reader.decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            // Nothing in this frame.
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (running) {
            open(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
