/*
 * Owns at most one android.hardware.Camera at a time. startPreview opens it on demand, choosing
 * the camera, preview size and display rotation, and registers this view for frames; releaseCamera
 * and surface destruction give the camera back. Each NV21 frame is converted to ARGB with integer
 * arithmetic, rotated by frameRotation and mirrored for a front camera. The fields set in
 * openCamera (frameRotation, frontFacing and the preview size) are read by onPreviewFrame, so
 * frames are only handled while a camera is open.
 */
package cn.valrizo.mobile.digitevidence.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview (android.hardware.Camera, the camera facing the given way when there is one, the
 * front one unless told) drawn on a SurfaceView. Every preview frame is turned into an upright
 * Bitmap and handed to the listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Receives each preview frame as an upright bitmap, on the main thread.
     */
    public interface OnPreviewFrameListener {
        void onPreviewFrame(Bitmap bitmap);
    }

    /**
     * openCamera picks the supported size with the largest area whose width is at most this value.
     * For example, it chooses 1280x720 over both 1920x1080 and 640x480.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;

    private final OnPreviewFrameListener listener;
    private final int facing;
    private Camera camera;
    private int cameraId;
    private boolean frontFacing;
    /**
     * Clockwise degrees that turn a raw frame upright for the display rotation at open time. Set
     * in openCamera and applied in onPreviewFrame.
     */
    private int frameRotation;
    private int previewWidth;
    private int previewHeight;

    public CameraPreview(Context context, OnPreviewFrameListener listener) {
        this(context, listener, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK
     */
    public CameraPreview(Context context, OnPreviewFrameListener listener, int facing) {
        super(context);
        this.listener = listener;
        this.facing = facing;
        // Surface callbacks attach the camera once the surface exists and release it when the
        // surface goes.
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera (if not yet open) and starts the preview and the frame callbacks.
     */
    public void startPreview() {
        try {
            if (camera == null) {
                openCamera();
            }
            // The surface may not exist yet on the first call; surfaceCreated sets the display
            // again once it does.
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
        }
    }

    /**
     * Stops the preview and frees the camera for other apps.
     */
    public void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives after release. The null
            // check makes a second call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        // Falls back to camera 0 when no camera faces the requested way, and frontFacing is then
        // read from that camera's own info. With no cameras at all, getCameraInfo throws and
        // startPreview catches it.
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = Camera.open(cameraId);

        int degrees = displayDegrees();
        int displayOrientation;
        // For a front camera, frameRotation adds the display rotation and the display orientation
        // is its mirror: a sensor at 270 on display 0 gives frameRotation 270 and
        // displayOrientation 90. For a back camera, a sensor at 90 on display 90 gives 0 for both.
        if (frontFacing) {
            frameRotation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - frameRotation) % 360;
        } else {
            frameRotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = frameRotation;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // The strict comparison keeps the first of several sizes with equal area.
                if (s.width <= MAX_PREVIEW_WIDTH && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
        }
        // If no size fits, the camera keeps its default preview size.
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
            camera.setParameters(params);
        }
        // Read back from params so previewWidth and previewHeight match the frames whichever
        // branch ran.
        Camera.Size size = params.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    private int displayDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // camera is null once released, so frames still in flight are dropped.
        if (data == null || camera == null) {
            return;
        }
        // NV21 needs width*height luma bytes plus half as many chroma bytes, for example 1382400
        // for 1280x720. Shorter buffers are dropped rather than read past their end.
        if (data.length < previewWidth * previewHeight * 3 / 2) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(nv21ToArgb(data, previewWidth, previewHeight), previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        // Rotation comes first, then a horizontal flip for a front camera, so the bitmap shows the
        // same side as the mirrored preview.
        m.postRotate(frameRotation);
        if (frontFacing) {
            m.postScale(-1, 1);
        }
        // The rotated copy is what the listener gets; at 90 or 270 degrees its width and height
        // are swapped.
        listener.onPreviewFrame(Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, true));
    }

    /**
     * NV21 (the default preview format: a Y plane, then interleaved V/U at half resolution) to ARGB.
     */
    private static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows and holds width bytes of V/U pairs, so image
            // row y reads chroma row y/2.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                if (luma < 0) {
                    luma = 0;
                }
                // x & ~1 rounds down to an even column, so pixels 2k and 2k+1 share one V,U pair,
                // with V stored first.
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                // This is the fixed-point BT.601 conversion with factors scaled by 1024. For
                // example, Y=235 with U=V=128 gives 1192*219=261048, which shifted right by 10 is
                // 254.
                int y1192 = 1192 * luma;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each clamped channel has 18 bits; r<<6, g>>2 and b>>10 each move bits 10 to 17
                // into that channel's byte of the ARGB word.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int c) {
        // 262143 is 2^18-1, the largest value whose top eight bits still fit in one byte after the
        // shift by 10.
        return c < 0 ? 0 : (c > 262143 ? 262143 : c);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                // Attaches a camera that was opened before the surface existed.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                releaseCamera();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When the surface goes away the camera is given back here as well, and startPreview must
        // be called again to reopen it.
        releaseCamera();
    }
}
