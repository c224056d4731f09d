package by.syvavex.securesms.utils;

import android.util.Log;

import by.syvavex.securesms.BuildConfig;

/**
 * Log calls that reach logcat only in debug builds, since some messages carry user data.
 */
public class LogUtil {

    private static final String TAG = "securesms";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, message);
        }
    }
}
