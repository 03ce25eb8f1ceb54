/*
 * Drives a camera scan screen across two threads: the main thread owns the camera and views, and a
 * decode HandlerThread created in each onResume runs zxing. A frame is requested with a one-shot
 * preview callback, posted with its mapped scan window to the decode thread, and answered by a
 * decode_succeeded or decode_failed message to the main handler. A failure re-arms the callback,
 * so frames are taken one after another rather than continuously. The scanning flag ends the cycle
 * after the first result, and onPause releases the camera and quits the decode thread.
 */
package com.tallalix.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.R;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * QR code scan screen: shows the camera preview, decodes preview frames with zxing on a decode
 * thread (inside the scan window first, then the whole frame) and hands the first result to
 * {@link #handleDecode(Result, Bundle)} on the main thread.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 0x5c;
    /**
     * Milliseconds between autofocus triggers.
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000;

    /**
     * Main-thread handler fed by the decode thread; message codes it does not know return false.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                // A result that arrives after finishing has begun is ignored; clearing scanning
                // blocks further frames in decodeFrame and requestFrame.
                if (!isFinishing()) {
                    scanning = false;
                    playBeep();
                    handleDecode((Result) msg.obj, msg.getData());
                }
            } else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
                // A miss, or a restart request, arms the camera for the next single frame.
                requestFrame();
            } else {
                return false;
            }
            return true;
        }
    });

    private final Runnable autoFocus = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing) {
                try {
                    // Some devices throw from autoFocus; the exception is logged and the cycle
                    // goes on.
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    Log.w(TAG, "autoFocus", e);
                }
                // Reposts itself only while previewing; closeCamera removes any pending run.
                handler.postDelayed(this, AUTO_FOCUS_INTERVAL);
            }
        }
    };

    /**
     * Used on the decode thread and reset after every decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private boolean previewing;
    private int displayOrientation;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private boolean permissionAsked;
    /**
     * Cleared by the first result, which stops frame requests for the rest of this activity.
     */
    private boolean scanning = true;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);

        // Limits decoding to QR codes and reads their bytes as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        View scanLine = findViewById(R.id.capture_scan_line);
        if (scanLine != null) {
            // Moves the scan line from the parent's top to 90% of its height every 3 seconds,
            // restarting each time.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.9f);
            animation.setDuration(3000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            scanLine.startAnimation(animation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh decode thread for each resume, since onPause quits the previous one.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), new DecodeCallback());

        View preview = findViewById(R.id.capture_preview);
        if (preview instanceof SurfaceView) {
            surfaceHolder = ((SurfaceView) preview).getHolder();
            // The callback is added on each resume and removed in onPause, so surfaceCreated tells
            // when the preview can be attached.
            surfaceHolder.addCallback(this);
        }
        // Apps targeting API 22 or lower hold their permissions from install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!permissionAsked) {
            // Asked once per activity instance, so a denial is not asked again on every resume;
            // after a grant, the check above opens the camera on the next resume.
            permissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        // The camera closes first, so no frame is posted to a decode thread that is about to quit.
        closeCamera();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
        hasSurface = false;
        if (decodeHandler != null) {
            // The quit message is queued behind any pending frame, so the thread ends after that
            // frame; the null handler makes decodeFrame drop frames until the next resume.
            Message.obtain(decodeHandler, R.id.quit).sendToTarget();
            decodeHandler = null;
        }
        decodeThread = null;
        // Pending failure messages are dropped, since they would only request frames from a closed
        // camera.
        handler.removeMessages(R.id.decode_failed);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android gives for an interrupted request, counts as denied.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "没有相机权限，无法扫描", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called on the main thread with the first decoded result; the default returns its text as
     * the "EXTRA_RESULT" extra and finishes.
     */
    public void handleDecode(Result result, Bundle bundle) {
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_RESULT", result.getText()));
        finish();
    }

    /**
     * Decodes one YUV (NV21) preview frame of the given size on the decode thread. A result goes
     * to {@link #handleDecode}; a miss asks the camera for the next frame. Call on the main thread
     * while the screen is resumed.
     */
    public void decodeFrame(byte[] data, int width, int height) {
        // NV21 begins with a width×height luminance plane, the only part the decoder reads, so
        // e.g. 640×480 needs at least 307200 bytes; frames after the first result or after pause
        // are dropped.
        if (decodeHandler == null || !scanning || data == null || width <= 0 || height <= 0
                || data.length < width * height) {
            return;
        }
        Frame frame = new Frame();
        frame.data = data;
        frame.width = width;
        frame.height = height;
        // The scan window is mapped here because it reads view geometry, which belongs to the main
        // thread.
        frame.crop = cropRect(width, height);
        Message.obtain(decodeHandler, R.id.decode, frame).sendToTarget();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The preview size is read from the camera for every frame; a failure here is logged
            // and the frame dropped.
            Camera.Size size = camera.getParameters().getPreviewSize();
            decodeFrame(data, size.width, size.height);
        } catch (RuntimeException e) {
            Log.w(TAG, "preview frame", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // hasSurface keeps a repeated callback from attaching the preview twice.
        if (!hasSurface) {
            hasSurface = true;
            attachPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not attached again until surfaceCreated runs.
        hasSurface = false;
    }

    private void openCamera() {
        // Nothing to do when a camera is already open or the screen is closing.
        if (camera != null || isFinishing()) {
            return;
        }
        try {
            int count = Camera.getNumberOfCameras();
            if (count == 0) {
                Toast.makeText(this, "没有可用的相机", Toast.LENGTH_LONG).show();
                return;
            }
            // Camera 0 is used when none faces back.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            // Read again for the chosen id, because after an unsuccessful search info holds the
            // last camera checked, not camera 0.
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            configure(info);
            // The preview starts before the surface is given; if the surface is not ready yet,
            // surfaceCreated attaches it later.
            camera.startPreview();
            previewing = true;
            attachPreview();
            // Arms the first one-shot frame and schedules the first autofocus.
            requestFrame();
            handler.postDelayed(autoFocus, AUTO_FOCUS_INTERVAL);
        } catch (RuntimeException e) {
            Log.w(TAG, "open camera", e);
            // Releases whatever was opened before the failure.
            closeCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
        }
    }

    /** Preview size, focus and the rotation that keeps the preview upright on this screen. */
    private void configure(Camera.CameraInfo info) {
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so its angle is counted the other way, e.g. orientation
            // 270 on an upright screen gives 90; a back camera with orientation 90 gives 90
            // upright and 0 at rotation 90.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Picks the largest preview area not above 1920×1080, with longs keeping the
                // products from overflowing; of 1280×720 and 2560×1440, only the first qualifies.
                long area = (long) size.width * size.height;
                if (area <= 1920L * 1080L && (best == null || area > (long) best.width * best.height)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            // If the camera rejects the parameters, the error is logged and the camera keeps its
            // defaults.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w(TAG, "camera parameters", e);
        }
    }

    /** Gives the surface to a started preview (allowed once after startPreview). */
    private void attachPreview() {
        if (camera != null && hasSurface && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Log.w(TAG, "preview display", e);
            }
        }
    }

    private void requestFrame() {
        if (camera != null && previewing && scanning) {
            // A one-shot callback delivers a single frame, so each miss must arm it again.
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void closeCamera() {
        handler.removeCallbacks(autoFocus);
        if (camera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera.
            camera.setOneShotPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * The scan window (capture_crop_view) in frame coordinates, or null when it is not laid out.
     * With a rotated preview, frame x runs down the screen and frame y from right to left.
     */
    private Rect cropRect(int width, int height) {
        View preview = findViewById(R.id.capture_preview);
        View crop = findViewById(R.id.capture_crop_view);
        if (preview == null || crop == null || preview.getWidth() <= 0 || preview.getHeight() <= 0
                || crop.getWidth() <= 0 || crop.getHeight() <= 0) {
            return null;
        }
        int[] p = new int[2];
        int[] c = new int[2];
        preview.getLocationInWindow(p);
        crop.getLocationInWindow(c);
        // Scan window position relative to the preview's top-left corner, in view pixels.
        float left = c[0] - p[0];
        float top = c[1] - p[1];
        float right = left + crop.getWidth();
        float bottom = top + crop.getHeight();
        float pw = preview.getWidth();
        float ph = preview.getHeight();
        // With an open camera, a 90 or 270 degree display orientation means rotated; without one,
        // a portrait screen with a landscape-shaped frame is taken as rotated.
        boolean rotated = camera != null ? displayOrientation % 180 != 0
                : getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && width > height;
        Rect rect;
        if (rotated) {
            // For example, a 1080×1920 preview, a 1920×1080 frame and a window from 240,660 to
            // 840,1260 give the frame rect 660,240 to 1260,840.
            rect = new Rect((int) (top * width / ph), (int) (height - right * height / pw),
                    (int) (bottom * width / ph), (int) (height - left * height / pw));
        } else {
            rect = new Rect((int) (left * width / pw), (int) (top * height / ph),
                    (int) (right * width / pw), (int) (bottom * height / ph));
        }
        // Clipped to the frame; a window that is outside it or empty gives null, and then only the
        // whole frame is decoded.
        if (!rect.intersect(0, 0, width, height) || rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        return rect;
    }

    private void playBeep() {
        // create returns null when the sound cannot be prepared, and then no beep plays.
        MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
        if (player != null) {
            // Each beep uses its own player, released when it finishes.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    /** One preview frame with the scan window mapped onto it. */
    private static class Frame {
        byte[] data;
        int width;
        int height;
        Rect crop;
    }

    /** Runs on the decode thread. */
    private class DecodeCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Stops this decode thread's looper; the message comes from onPause.
            if (msg.what == R.id.quit) {
                Looper.myLooper().quit();
                return true;
            }
            if (msg.what != R.id.decode) {
                return false;
            }
            Frame frame = (Frame) msg.obj;
            Result result = null;
            // The scan window is tried first; on a miss, or without a window, the whole frame is
            // tried.
            if (frame.crop != null) {
                result = decode(new PlanarYUVLuminanceSource(frame.data, frame.width, frame.height,
                        frame.crop.left, frame.crop.top, frame.crop.width(), frame.crop.height(), false));
            }
            if (result == null) {
                result = decode(new PlanarYUVLuminanceSource(frame.data, frame.width, frame.height,
                        0, 0, frame.width, frame.height, false));
            }
            if (result != null) {
                // The result goes back to the main handler, which owns the views and the camera.
                Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(handler, R.id.decode_failed).sendToTarget();
            }
            return true;
        }

        private Result decode(PlanarYUVLuminanceSource source) {
            try {
                // decodeWithState uses the hints set in onCreate instead of taking new ones.
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return null;
            } finally {
                // Reset after every attempt, hit or miss, so no reader state carries into the next
                // frame.
                reader.reset();
            }
        }
    }
}
