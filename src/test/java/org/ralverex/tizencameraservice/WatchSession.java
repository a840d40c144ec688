/*
 * Runs the whole app as one scripted session and prints what happens instead of asserting: it sets
 * a maker SA.initialize accepts, one back camera and mounted storage, connects mWatch to a created
 * ProviderService and sends each line of the file named by the watch.commands property. After each
 * line it plays phone and user: an activity the service started is built, granted all it asked for
 * and given an available surface, while any other line lets an existing preview run. show() prints
 * what is new after each step, and the session ends with a disconnect and the service's
 * destruction.
 */
package org.ralverex.tizencameraservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

// The start: runs the app under Robolectric, its host, playing only what the phone, the user and the watch do:
// mvn -q test -Dtest=WatchSession -Dwatch.commands=FILE sends each line of FILE as the watch, then disconnects.
@RunWith(RobolectricTestRunner.class)
public class WatchSession {
    final Application mApp = RuntimeEnvironment.getApplication();
    final SAPeerAgent mWatch = new SAPeerAgent();
    /**
     * How many messages, toasts and photos were already printed, so each show() prints only new
     * ones.
     */
    int mMessages = 0, mToasts = 0, mFiles = 0;

    @Test
    public void run() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("watch connects");
        ServiceController<ProviderService> service = Robolectric.buildService(ProviderService.class).create();
        mWatch.requestServiceConnection(service.get());
        show();
        TextureView view = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("watch.commands")))) {
            System.out.println("watch sends: " + line);
            mWatch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, line.getBytes());
            // Only a line that made the service start the activity, such as camera_show, yields an
            // intent here.
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            if (intent != null) {
                CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    // the user grants what the dialog asks
                    shadowOf(mApp).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    // Empties the queue of started activities, so the next line's check sees only
                    // what that line started.
                    shadowOf(mApp).clearNextStartedActivities();
                }
                view = activity.findViewById(R.id.textureView);
                view.setSurfaceTexture(new SurfaceTexture(0));
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
            } else if (view != null) {
                // A line that starts nothing lets an existing preview report 12 frames, so frames
                // can reach the watch.
                for (int i = 0; i < 12; i++)
                    view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
            }
            show();
        }
        System.out.println("watch disconnects");
        mWatch.disconnect();
        show();
        System.out.println("system destroys the service");
        service.destroy();
        show();
    }

    // prints what reached the watch and the user since the last call
    void show() throws Exception {
        // Runs tasks posted to the main thread, such as toasts from runOnUiThread, before reading
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = mWatch.received(ProviderService.TIZENPROVIDER_CHANNEL_ID, 0, 0);
        // count starts at -1 so the loop runs once, and it keeps waiting up to 300 ms for one more
        // message than last time, stopping once a wait brings none.
        for (int count = -1; count < received.size(); )
            received = mWatch.received(ProviderService.TIZENPROVIDER_CHANNEL_ID, (count = received.size()) + 1, 300);
        // The start is read before mMessages is updated: with 3 printed and 5 now received,
        // messages 3 and 4 are printed.
        for (String message : received.subList(mMessages, mMessages = received.size())) {
            JSONObject json = new JSONObject(message);
            if (json.has("jpeg")) {
                byte[] jpeg = Base64.decode(json.getString("jpeg"), Base64.DEFAULT);
                BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
                // Replaces the base64 text with its byte count and decoded size, read from the
                // bounds alone.
                json.put("jpeg", jpeg.length + " bytes, " + size.outWidth + "x" + size.outHeight);
            }
            System.out.println("  watch receives: " + json);
        }
        // Only the latest toast is printed, even if several appeared since the last call.
        if (ShadowToast.shownToastCount() > mToasts)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        mToasts = ShadowToast.shownToastCount();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera").listFiles();
        // Prints only entries past the mFiles already shown.
        for (; files != null && mFiles < files.length; mFiles++)
            System.out.println("  photo written: " + files[mFiles] + " (" + files[mFiles].length() + " bytes)");
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        System.out.println("  notification showing: " + (shadowOf(notifications).size() > 0));
    }
}
