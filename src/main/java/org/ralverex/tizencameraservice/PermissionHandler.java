/*
 * Checks and requests the camera and external-storage runtime permissions for one CameraActivity.
 * The constructor stores that activity in a static field so that the static methods can use it.
 * checkPermissions reads both grants, then issues at most one request: code 101 when camera is
 * missing (with storage added if still needed), or code 102 when only storage is missing.
 */
package org.ralverex.tizencameraservice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionHandler {

    /**
     * Static and overwritten by every constructor call, so all static methods act on the activity
     * of the most recently built handler; one must be constructed before they are used.
     */
    static CameraActivity mActivity = null;

    public PermissionHandler(CameraActivity activity){
        mActivity = activity;
    }

    public static boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkPermissions(){
        /**
        * Marshmallow permission Handling
        * */
        boolean bCamera = hasCameraPermission();
        boolean bStorage = hasStoragePermission();

        // Example: camera granted, storage denied and no rationale due, so the camera branch is
        // skipped and the else requests storage alone with code 102.
        if(!bCamera || !bStorage){
            if(!bStorage){
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i("TizenCamera", "write Storage should request");
                    // storage is not requested again when a rationale should be shown
                    bStorage = true;
                }
            }

            if (!bCamera ) {
                if( bStorage )
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 101);
                else
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                if (!bStorage) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
        }
    }
}
