/*
 * Tests the phone side end to end: mWatch asks ProviderService to connect, sends JSON commands on
 * the provider channel and reads the replies and frames that come back, while the camera activity
 * is built from the intent the service starts. phone() gives each test a maker SA.initialize
 * accepts, a front camera 0, a back camera 1 and mounted storage. close() destroys any built
 * activity, which clears CameraActivity.me. start() and show() stop before and after the surface
 * becomes available, so tests can check each side of that step.
 */
package org.ralverex.tizencameraservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.TextureView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

// Each job as the program joins it: the watch stand-in talks to ProviderService, which starts CameraActivity.
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    final Application mApp = RuntimeEnvironment.getApplication();
    final SAPeerAgent mWatch = new SAPeerAgent();
    ServiceController<ProviderService> mService;
    ActivityController<CameraActivity> mActivity;
    TextureView mView;
    /**
     * Counts the messages expected so far, so each send waits for exactly one more.
     */
    int mReceived = 0;

    @Before
    public void phone() {
        ShadowBuild.setManufacturer("samsung");
        ShadowCamera.addCameraInfo(0, front());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Camera.CameraInfo front() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        return info;
    }

    @After
    public void close() {
        if (mActivity != null)
            mActivity.destroy();
    }

    ProviderService connect() {
        mService = Robolectric.buildService(ProviderService.class).create();
        mWatch.requestServiceConnection(mService.get());
        return mService.get();
    }

    // the watch sends text and waits for one more message: the reply, or a frame when text is null
    String send(String text) throws Exception {
        if (text != null)
            mWatch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, text.getBytes());
        // Each call raises the expected count by one and waits up to 5 s for it, then takes the
        // newest message.
        List<String> received = mWatch.received(ProviderService.TIZENPROVIDER_CHANNEL_ID, ++mReceived, 5000);
        return received.get(received.size() - 1);
    }

    String command(String name) throws Exception {
        return send("{\"command\":\"" + name + "\"}");
    }

    CameraActivity start() throws Exception {
        connect();
        command("camera_show");
        // camera_show makes the service start the activity, and building it from that intent runs
        // onCreate, which asks for permission.
        mActivity = Robolectric.buildActivity(CameraActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        mView = mActivity.get().findViewById(R.id.textureView);
        // Gives the view a texture without calling its listener, so a later permission grant finds
        // the surface available.
        mView.setSurfaceTexture(new SurfaceTexture(0));
        return mActivity.get();
    }

    // camera_show, then the display makes the preview's surface available
    CameraActivity show() throws Exception {
        start();
        mView.getSurfaceTextureListener().onSurfaceTextureAvailable(mView.getSurfaceTexture(), mView.getWidth(), mView.getHeight());
        return mActivity.get();
    }

    JSONObject frame() throws Exception {
        // Reporting a new frame makes the preview send one to the watch, which is read as the next
        // message.
        mView.getSurfaceTextureListener().onSurfaceTextureUpdated(mView.getSurfaceTexture());
        return new JSONObject(send(null));
    }

    static Camera camera() {
        return CameraHandler.me.mCamera;
    }

    void touch(int x, int y) {
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void serviceStartsWithNotificationAndStopsWhereSdkRefusesPhone() {
        ProviderService service = connect();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ralveRex Camera", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.camera, notification.getSmallIcon().getResId());
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowBuild.setManufacturer("unknown");
        // With another maker SA.initialize refuses the phone, and the new service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(ProviderService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void watchConnectsAndNullPeerIsIgnored() {
        ProviderService service = connect();
        assertTrue(mWatch.isConnected());
        assertEquals(mApp.getString(R.string.ConnectionAcceptedMsg), ShadowToast.getTextOfLatestToast());
        service.onServiceConnectionRequested(null);
        // The null peer adds no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void everyCommandIsAnsweredAndTextThatIsNotJsonGetsJsonError() throws Exception {
        connect();
        // A known command comes back as sent, and preview_speed_dec needs no activity since the
        // static method skips while me is null.
        assertEquals("{\"command\":\"preview_speed_dec\"}", command("preview_speed_dec"));
        assertEquals("{\"error\":\"unknown command\"}", command("camera_zoom"));
        // Text that is not JSON gets a different error from valid JSON with an unknown command.
        assertEquals("{\"error\":\"json error\"}", send("camera_take"));
    }

    @Test
    public void cameraShowAsksPermissionAndPreviewsOnTheSurface() throws Exception {
        CameraActivity activity = show();
        assertSame(activity, CameraActivity.me);
        // 101 is the code onRequestPermissionsResult checks.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void grantedCameraStartsPreviewOnAvailableSurface() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        // A denied result opens no camera; a granted one with the surface already set starts the
        // preview from onRequestPermissionsResult.
        start().onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(camera());
        mActivity.get().onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void framesReachWatchScaledToFit256() throws Exception {
        show();
        JSONObject frame = frame();
        byte[] jpeg = Base64.decode(frame.getString("jpeg"), Base64.DEFAULT);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // The longer side is 256 after scaling, whatever the view's size.
        assertEquals(256, Math.max(size.outWidth, size.outHeight));
        assertTrue(frame.getDouble("utc") > 0);
        // Read as front 0 because camera 1 is a back one, flash 0 and delay 6.
        assertEquals("006", "" + frame.getInt("front") + frame.getInt("flash") + frame.getInt("delay"));
    }

    @Test
    public void withoutBackCameraTheFrontOneIsUsed() throws Exception {
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front());
        show();
        // With no back camera, the only camera stays chosen and mUseFront becomes true.
        assertEquals(1, frame().getInt("front"));
    }

    @Test
    public void cameraTakeSavesPreviewPictureAndRegistersIt() throws Exception {
        show();
        command("camera_take");
        // The toast shows the saved path, passed through onSavedImage.
        File photo = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera"),
                photo.getParentFile());
        assertTrue(photo.getName().matches("Camera_[-_0-9]+\\.jpg") && photo.length() > 0);
        // The photo is also added to the media store, with its file path as the DATA column.
        ShadowContentResolver.InsertStatement insert = shadowOf(mApp.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(photo.getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void cameraTakeWithoutStorageShowsError() throws Exception {
        show();
        // Storage goes away after the preview starts, so saving fails with a toast and the Camera
        // folder is never made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        command("camera_take");
        assertEquals("Storage not accessable!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera").exists());
    }

    @Test
    public void cameraHideSendsActivityBackAndRemovesNotification() throws Exception {
        CameraActivity activity = show();
        command("camera_hide");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(shadowOf(mService.get()).getNotificationShouldRemoved());
    }

    @Test
    public void cameraFlashTogglesTorch() throws Exception {
        connect();
        // No camera exists yet, so switchFlash returns and the flag stays off; the command after
        // show turns the torch on.
        command("camera_flash");
        show();
        command("camera_flash");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(1, frame().getInt("flash"));
        command("camera_flash");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void previewSpeedChangesDelayNeverBelowOne() throws Exception {
        connect();
        // Before show there is no activity and the change is dropped, so one dec raises the
        // default 6 to 7, and seven incs step 7 down to 1, the last one staying at 1.
        command("preview_speed_inc");
        show();
        command("preview_speed_dec");
        assertEquals(7, frame().getInt("delay"));
        for (int i = 0; i < 7; i++)
            command("preview_speed_inc");
        assertEquals(1, CameraActivity.getPreviewDelay());
    }

    @Test
    public void tapFocusesAroundPointKeptInsideRange() throws Exception {
        show();
        touch(0, 0);
        // Pixel (0, 0) maps to the focus corner -1000, and the ±100 square around it is clipped to
        // (-1000, -1000, -900, -900).
        assertEquals(new Rect(-1000, -1000, -900, -900), camera().getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void surfaceChangeKeepsPreviewAndItsLossReleasesCamera() throws Exception {
        show();
        Camera camera = camera();
        mView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(1), 200, 200);
        touch(100, 100);
        // After resizing to 200x200, pixel (100, 100) is the centre, so the area is the full ±100
        // square around 0, 0.
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera).isPreviewing());
        mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mView.getSurfaceTexture());
        // Losing the surface releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void watchDisconnectReleasesCameraAndStopsService() throws Exception {
        show();
        Camera camera = camera();
        mWatch.disconnect();
        // Runs the work the disconnect posted to the main thread before checking the toast and
        // release.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.ConnectionTerminatedMsg), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void serviceDestroyFinishesActivityAndRemovesNotification() throws Exception {
        CameraActivity activity = show();
        mService.destroy();
        // Destroying the service finishes the activity it started.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(mService.get()).getNotificationShouldRemoved());
    }
}
