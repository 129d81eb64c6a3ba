/*
 * Permission helpers: ready-made permission arrays for storage and camera, a check of the grant
 * results delivered to a permission callback, and a check of whether permissions are already held.
 */
package com.norledor.base.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PermissionUtils {

    public static final String[] STORAGE_PERMISSIONS =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

    public static final String[] READ_STORAGE_PERMISSION =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] WRITE_STORAGE_PERMISSION =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CAMERA_PERMISSION =
            new String[]{Manifest.permission.CAMERA};

    /**
     * For example, {PERMISSION_GRANTED, PERMISSION_DENIED} returns false. An empty array also
     * returns false, so true means every requested permission was granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Before Android M there are no runtime grants, so the method returns true there. It also
     * returns true for a null context, a null array or an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
