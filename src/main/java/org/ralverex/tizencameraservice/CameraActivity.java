/*
 * Shows the camera preview and links its handlers: onCreate builds the camera, preview and photo
 * handlers around the texture view, then asks for permission, and a granted result starts the
 * preview on the view's surface. The running instance sits in the static me from onCreate to
 * onDestroy, so the static methods can change flash and preview delay or report them, doing
 * nothing or returning false or 0 when no activity or camera exists.
 */
package org.ralverex.tizencameraservice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.Toast;

public class CameraActivity extends Activity {

    static CameraActivity me = null;

    private TextureView mTextureView = null;
    private CameraHandler mCamera = null;
    private PreviewHandler mPreview = null;
    private PhotoHandler mPhoto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        me = this;

        mTextureView = findViewById(R.id.textureView);
        new PermissionHandler(this);
        mCamera = new CameraHandler(this);
        mPreview = new PreviewHandler(this, mCamera);
        mPreview.init(mTextureView);
        mPhoto = new PhotoHandler(this);

        // Asked last, so a permission result already finds mTextureView and mCamera set.
        PermissionHandler.checkPermissions();
    }

    @Override
    protected void onDestroy() {
        me = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 101 and its first result count, and if the surface is not available yet, no
        // preview starts here.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mTextureView.isAvailable()) {
            mCamera.startPreview(mTextureView.getSurfaceTexture());
        }
    }

    void onCameraPrepareTake() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getBitmap reads the current preview frame on the UI thread, so the saved picture
                // is that frame.
                mPhoto.saveBitmap(mTextureView.getBitmap());
            }
        });
    }

    void onSavedImage(String path) {
        showToast(path);
    }

    void onError(String message) {
        showToast(message);
    }

    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CameraActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    static void switchFlash() {
        if (CameraHandler.me != null)
            CameraHandler.me.switchFlash();
    }

    static void previewSpeedInc() {
        // Lowers the delay but never below 1: 2 becomes 1, and 1 stays 1, while previewSpeedDec
        // has no upper limit.
        if (me != null && me.mPreview.delay > 1)
            me.mPreview.delay--;
    }

    static void previewSpeedDec() {
        if (me != null)
            me.mPreview.delay++;
    }

    static boolean getCameraUseFront() {
        return CameraHandler.me != null && CameraHandler.me.mUseFront;
    }

    static int getCameraUseFlash() {
        return CameraHandler.me != null && CameraHandler.me.mUseFlash ? 1 : 0;
    }

    static int getPreviewDelay() {
        return me != null ? me.mPreview.delay : 0;
    }
}
