/*
 * Returns true only if WRITE_EXTERNAL_STORAGE is granted at the time of the call.
 * checkSelfPermission needs API level 23 or later.
 */
package core.common.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {
    public static boolean isIssetWriteExternalStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
