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

// Each job runs as the program joins it: the watch stand-in talks to ProviderService, which starts CameraActivity.
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    static final int CHANNEL = ProviderService.TIZENPROVIDER_CHANNEL_ID;

    final Application mApp = RuntimeEnvironment.getApplication();
    final SAPeerAgent mWatch = new SAPeerAgent();
    ServiceController<ProviderService> mService;
    ActivityController<CameraActivity> mActivity;
    TextureView mView;
    int mSent = 0;

    @Before
    public void phone() {
        ShadowBuild.setManufacturer("samsung");
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        if (mActivity != null)
            mActivity.destroy();
    }

    static void camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    ProviderService connect() {
        mService = Robolectric.buildService(ProviderService.class).create();
        mWatch.requestServiceConnection(mService.get());
        return mService.get();
    }

    // the watch sends text; returns what has reached it once `more` new messages came
    List<String> send(String text, int more) throws Exception {
        mWatch.send(CHANNEL, text.getBytes());
        mSent += more;
        return mWatch.received(CHANNEL, mSent, 5000);
    }

    String last(String text) throws Exception {
        List<String> received = send(text, 1);
        return received.get(received.size() - 1);
    }

    // camera_show, the user grants the camera, and the display gives the preview its surface
    CameraActivity show() throws Exception {
        last("{\"command\":\"camera_show\"}");
        mActivity = Robolectric.buildActivity(CameraActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mView = (TextureView) mActivity.get().findViewById(R.id.textureView);
        mView.setSurfaceTexture(new SurfaceTexture(0));
        mView.getSurfaceTextureListener().onSurfaceTextureAvailable(mView.getSurfaceTexture(), mView.getWidth(), mView.getHeight());
        return mActivity.get();
    }

    // the display passes one frame; returns the message that brings it to the watch
    JSONObject frame() throws Exception {
        mView.getSurfaceTextureListener().onSurfaceTextureUpdated(mView.getSurfaceTexture());
        List<String> received = mWatch.received(CHANNEL, ++mSent, 5000);
        return new JSONObject(received.get(received.size() - 1));
    }

    static Camera camera() {
        return CameraHandler.me.mCamera;
    }

    @Test
    public void serviceStartsWithNotificationAndStopsWhereSdkRefusesPhone() {
        ProviderService service = connect();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ralveRex Camera", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.camera, notification.getSmallIcon().getResId());
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowBuild.setManufacturer("unknown");
        assertTrue(shadowOf(Robolectric.buildService(ProviderService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void watchConnectsAndNullPeerIsIgnored() {
        ProviderService service = connect();
        assertTrue(mWatch.isConnected());
        assertEquals(mApp.getString(R.string.ConnectionAcceptedMsg), ShadowToast.getTextOfLatestToast());

        service.onServiceConnectionRequested(null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void everyCommandIsAnsweredAndTextThatIsNotJsonGetsJsonError() throws Exception {
        connect();
        assertEquals("{\"error\":\"unknown command\"}", last("{\"command\":\"preview_speed_dec\"}"));
        assertEquals("{\"error\":\"json error\"}", last("camera_take"));
    }

    @Test
    public void cameraShowOpensActivityThatAsksPermissionAndPreviewsOnItsSurface() throws Exception {
        connect();
        CameraActivity activity = show();
        assertSame(activity, CameraActivity.me);
        assertNotNull(activity.getIntent().getParcelableExtra(ProviderService.PICTURE_RECEIVER));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void grantedCameraStartsPreviewOnAvailableSurface() throws Exception {
        connect();
        last("{\"command\":\"camera_show\"}");
        mActivity = Robolectric.buildActivity(CameraActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        ((TextureView) mActivity.get().findViewById(R.id.textureView)).setSurfaceTexture(new SurfaceTexture(0));
        mActivity.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(camera());
        mActivity.get().onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void framesReachWatchScaledToFit256() throws Exception {
        connect();
        show();
        JSONObject frame = frame();
        byte[] jpeg = Base64.decode(frame.getString("jpeg"), Base64.DEFAULT);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(256, Math.max(size.outWidth, size.outHeight));
        assertTrue(frame.getDouble("utc") > 0);
        assertEquals(0, frame.getInt("front"));
        assertEquals(0, frame.getInt("flash"));
        assertEquals(6, frame.getInt("delay"));
    }

    @Test
    public void withoutBackCameraTheFrontOneIsUsed() throws Exception {
        ShadowCamera.clearCameraInfo();
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        connect();
        show();
        assertEquals(1, frame().getInt("front"));
    }

    @Test
    public void cameraTakeSavesPreviewPictureAndRegistersIt() throws Exception {
        connect();
        show();
        last("{\"command\":\"camera_take\"}");
        File photo = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera"),
                photo.getParentFile());
        assertTrue(photo.getName().matches("Camera_[-_0-9]+\\.jpg"));
        assertTrue(photo.length() > 0);
        ShadowContentResolver.InsertStatement insert = shadowOf(mApp.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(photo.getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void cameraTakeWithoutStorageShowsError() throws Exception {
        connect();
        show();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        last("{\"command\":\"camera_take\"}");
        assertEquals("Storage not accessable!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera").exists());
    }

    @Test
    public void cameraHideSendsActivityBackAndRemovesNotification() throws Exception {
        ProviderService service = connect();
        CameraActivity activity = show();
        last("{\"command\":\"camera_hide\"}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void cameraFlashTogglesTorch() throws Exception {
        connect();
        last("{\"command\":\"camera_flash\"}");
        show();
        last("{\"command\":\"camera_flash\"}");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(1, frame().getInt("flash"));
        last("{\"command\":\"camera_flash\"}");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void previewSpeedChangesDelayNeverBelowOne() throws Exception {
        connect();
        last("{\"command\":\"preview_speed_inc\"}");
        show();
        last("{\"command\":\"preview_speed_dec\"}");
        assertEquals(7, frame().getInt("delay"));
        for (int i = 0; i < 7; i++)
            last("{\"command\":\"preview_speed_inc\"}");
        assertEquals(1, CameraActivity.getPreviewDelay());
    }

    @Test
    public void tapFocusesAroundPointKeptInsideRange() throws Exception {
        connect();
        show();
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(new Rect(-1000, -1000, -900, -900), camera().getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void surfaceChangeKeepsPreviewAndItsLossReleasesCamera() throws Exception {
        connect();
        show();
        Camera camera = camera();
        mView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(1), 200, 200);
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera).isPreviewing());
        mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mView.getSurfaceTexture());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void watchDisconnectReleasesCameraAndStopsService() throws Exception {
        ProviderService service = connect();
        show();
        Camera camera = camera();
        mWatch.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.ConnectionTerminatedMsg), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceDestroyFinishesActivityAndRemovesNotification() throws Exception {
        ProviderService service = connect();
        CameraActivity activity = show();
        mService.destroy();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
