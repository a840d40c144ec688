/*
 * Owns one open camera: startPreview opens it on first use and shows its preview on a surface
 * texture, and later calls reuse it until done() stops and releases it. The static me holds the
 * latest instance for callers without a reference, and mUseFront and mUseFlash record the chosen
 * lens and torch state for them to read. Failures in opening or previewing are logged, release the
 * camera and reach the activity's onError.
 */
package org.ralverex.tizencameraservice;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.Collections;

public class CameraHandler {

    static CameraHandler me = null;

    private CameraActivity mActivity = null;
    Camera mCamera = null;

    boolean mUseFront = false;
    boolean mUseFlash = false;

    public CameraHandler(CameraActivity activity) {
        mActivity = activity;
        me = this;
    }

    // opens the back camera, or the front one where the phone has none at the back
    public void startPreview(SurfaceTexture surface) {
        try {
            if (mCamera == null) {
                int id = -1;
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    // The first camera is the fallback, and any back camera replaces it, the last
                    // one winning: with camera 0 front and 1 back, id ends as 1 and mUseFront as
                    // false.
                    if (id < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        id = i;
                        mUseFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    }
                }
                if (id < 0)
                    throw new RuntimeException("No camera found");
                mCamera = Camera.open(id);
            }
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e("TizenCamera", "camera failed", e);
            // Releases a camera opened before the failure, so the next startPreview opens one
            // again.
            done();
            mActivity.onError(e.getMessage());
        }
    }

    public void setPreviewTexture(SurfaceTexture surface) {
        if (mCamera == null)
            return;
        try {
            mCamera.setPreviewTexture(surface);
        } catch (Exception e) {
            mActivity.onError(e.getMessage());
        }
    }

    // x and y in -1000..1000, the camera's focus area coordinates
    public void setFocusPoint(int x, int y) {
        if (mCamera == null)
            return;
        // A 200-wide square around the point, clipped at the edges: (-1000, -1000) gives (-1000,
        // -1000, -900, -900).
        Rect rect = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000),
                Math.min(x + 100, 1000), Math.min(y + 100, 1000));
        Camera.Parameters params = mCamera.getParameters();
        params.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        mCamera.setParameters(params);
        mCamera.autoFocus(null);
    }

    public void switchFlash() {
        if (mCamera == null)
            return;
        // With no camera the flag stays as it was, and done() sets it back to false as the torch
        // goes with the camera.
        mUseFlash = !mUseFlash;
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(mUseFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
    }

    public void done() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mUseFlash = false;
    }
}
