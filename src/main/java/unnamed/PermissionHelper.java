/*
 * Requests write-external-storage access and checks the grant result that comes back.
 * requestStoragePermission returns true only when access is already granted; otherwise it starts
 * the system request. The answer must then be checked with isStoragePermissionGranted in the
 * result callback.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Requests the storage write permission if it is not granted yet.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode) {
        String[] storagePermissions = new String[]
                {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

        return requestPermissions(activity, storagePermissions, requestCode);
    }

    private static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
                permissionsGranted = false;
            }
        }
        // Only missing permissions are requested; a false return means a request is now pending,
        // not that it was denied.
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode);
        }

        return permissionsGranted;
    }

    /**
     * Returns true if STORAGE permission is granted.
     */
    public static boolean isStoragePermissionGranted(String[] permissions, int[] grantResults) {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
    }

    /**
     * Returns true if permission is granted.
     */
    private static boolean isPermissionGranted(String desiredPermission, String[] permissions, int[] grantResults) {
        // Only the first entry of each array is checked, and empty arrays give false.
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                && (permissions.length > 0 && permissions[0].compareTo(desiredPermission) == 0);
    }
}
