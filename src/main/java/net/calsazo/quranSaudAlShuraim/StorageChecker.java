/*
 * Both checks come down to one test of the external storage state, so isStorageAvailable and
 * isExternalStorageAvailable always give the same answer.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.Environment;

/**
 * Whether the shared storage that holds the downloaded audio can be written.
 */
public class StorageChecker {

    /**
     * The audio cache directory (AudioCacheMap.getDirectory) lies on external storage, so storage
     * is available when external storage is.
     */
    public static boolean isStorageAvailable() {
        return isExternalStorageAvailable();
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount fails this test, just as an unmounted card does.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
