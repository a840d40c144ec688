/*
 * Turns a captured image into a JPEG file under the public Pictures/Camera folder and reports the
 * outcome to the owning CameraActivity. saveBitmap compresses a Bitmap at a quality read from
 * default shared preferences and passes the bytes to saveImage. saveImage picks the folder, writes
 * a timestamped file, then calls onSavedImage and inserts the path into the MediaStore. Failures
 * are passed to the activity's onError rather than thrown to the caller.
 */
package org.ralverex.tizencameraservice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoHandler {

    private CameraActivity mActivity = null;
    private SharedPreferences prefs = null;

    PhotoHandler (CameraActivity activity){
        mActivity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    void saveBitmap(Bitmap bmp) {
        try {
            // The quality is stored as a string and parsed here; 50 applies when the key is
            // absent. Only OutOfMemoryError is caught below, and its message goes to onError.
            int quality = Integer.parseInt(prefs.getString("img_quality", "50"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            byte[] data = bos.toByteArray();
            saveImage(data);
        } catch(OutOfMemoryError e ) {
            mActivity.onError(e.getMessage());
        }
    }

    void saveImage(byte[] data) {
        File path;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            boolean bFolderExists = false;

            // /Pictures/Camera :
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");

            // A missing folder is created with mkdir, which makes one level only, then checked
            // again; a failed mkdir or check leaves bFolderExists false.
            if(!path.exists()){
                if(path.mkdir())
                {
                    // /Pictures/Camera :
                    path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
                    bFolderExists = path.exists();
                    if(bFolderExists){
                        Log.i("Camera", "folder created");
                    }
                }
            } else bFolderExists = true;

            // After reporting the error, the Pictures directory itself is used, so the image is
            // still written somewhere.
            if(!bFolderExists){
                mActivity.onError( "/Pictures/Camera path not exists!" );
                path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "" );
           }

            // Locale.US keeps the digits ASCII, giving names like Camera_yyyy-MM-dd_HH-mm-ss.jpg;
            // two saves within one second get the same name, and FileOutputStream then replaces
            // the earlier file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            String date = sdf.format(new Date());
            File outputFile = new File(path.getAbsolutePath(), "Camera_" + date + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(outputFile.getAbsolutePath())) {
                fos.write(data);
                fos.close();
                // The activity is told before the MediaStore insert; an exception from either
                // lands in the catch below and is passed to onError.
                mActivity.onSavedImage(outputFile.getAbsolutePath());
                registerImageInMediaStore(outputFile.getAbsolutePath());
            }  catch (Exception e) {
                e.printStackTrace();
                mActivity.onError(e.getMessage());
            }
        } else {
            mActivity.onError("Storage not accessable!");
        }
    }

    /**
     * Registers the file by its path in the DATA column with a JPEG MIME type so media apps can
     * list it; the Uri returned by insert is not used.
     */
    void registerImageInMediaStore(String file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

}
