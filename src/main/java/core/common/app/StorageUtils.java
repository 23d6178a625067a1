/*
 * Reads file-system sizes through StatFs in decimal megabytes, so 2,000,000,000 available bytes
 * give 2000.0. getSdCardPath returns the primary external storage folder as an absolute path.
 */
package core.common.app;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils {
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static float megabytesAvailable(File path) {
        return new StatFs(path.getPath()).getAvailableBytes() / 1000000f;
    }

    public static float megabytesTotal(File path) {
        return new StatFs(path.getPath()).getTotalBytes() / 1000000f;
    }
}
