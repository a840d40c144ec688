/*
 * Drives the camera preview on a TextureView and streams small snapshots of it. As the surface
 * listener it starts the camera when the texture appears, re-attaches it on resize and calls done
 * when it is destroyed, keeping the view size for mapping touches to focus points. On every
 * delay-th frame update it scales the view bitmap to fit 256×256 and encodes it as JPEG at quality
 * 33. It then sends the bytes with RESULT_OK to a ResultReceiver taken from the activity's intent
 * or from ProviderService.
 */
package org.ralverex.tizencameraservice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class PreviewHandler  implements TextureView.SurfaceTextureListener {

    private CameraActivity mActivity = null;
    private CameraHandler mCamera = null;

    private TextureView mTextureView = null;
    /**
     * Counts every frame update; only its value modulo delay matters.
     */
    private int index = 0;

    // only every delay-th preview frame is sent
    public int delay = 6;

    /**
     * View size taken from the surface callbacks; it stays zero until the texture is available,
     * which keeps touch focus disabled.
     */
    private int m_width = 0;
    private int m_height = 0;

    public PreviewHandler (CameraActivity activity, CameraHandler camera){
        mActivity = activity;
        mCamera = camera;
    }

    public void init( TextureView textureView ) {
        mTextureView = textureView;
        mTextureView.setSurfaceTextureListener( this );

        mTextureView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
               int tX = (int) event.getX();
               int tY = (int) event.getY();
                if (m_width > 0 && m_height > 0) {
                    // Maps view pixels to -1000..1000 on each axis. Example: width 1080, touch at
                    // x 540 gives 540*2000/1080 - 1000 = 0, the centre, and x 0 gives -1000.
                    mCamera.setFocusPoint((tX * 2000 / m_width) - 1000, (tY * 2000 / m_height) - 1000);
                }
                return true;
            }
        });
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("TizenCamera", "surface created");
        m_width = width;
        m_height = height;
        mCamera.startPreview( surface );
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("TizenCamera", "surface changed");
        m_width = width;
        m_height = height;
        mCamera.setPreviewTexture(surface);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mCamera.done();
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // With delay 6, frames 0, 6, 12 and so on are sent; delay must stay positive, since zero
        // would divide by zero here.
        if(index % delay == 0){

            Bitmap bitmap = mTextureView.getBitmap();

            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio: a 1080×1920 view is scaled by 256/1920, giving about
            // 144×256.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, 256, 256), Matrix.ScaleToFit.CENTER);

            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 33, bos);

            byte[] byteArray = bos.toByteArray();

            // The receiver passed in the launch intent is preferred, with the service's static one
            // as a fallback; when both are null the frame is encoded but not sent.
            ResultReceiver receiver = mActivity.getIntent().getParcelableExtra(ProviderService.PICTURE_RECEIVER);
            if (receiver == null)
                receiver = ProviderService.mReceiver;

            if (receiver != null){
                Bundle bundle = new Bundle();
                bundle.putByteArray(ProviderService.PICTURE_JPEG, byteArray);
                receiver.send(ProviderService.RESULT_OK, bundle);
            }
        }
        index++;
    }

}
