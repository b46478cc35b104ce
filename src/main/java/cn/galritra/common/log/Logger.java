/*
 * Gives static access to android.util.Log, with one overload per level both with and without an
 * explicit tag, and error overloads that take a throwable. The default tag is a mutable static
 * field read at each call, so calls made before init use the fixed fallback and later calls use
 * the package name.
 */
package cn.galritra.common.log;

import android.util.Log;

import cn.galritra.common.utils.AppUtil;

/**
 * The app's log, on android.util.Log. Messages given without a tag are logged under the
 * application's package name once init() has run.
 */
public final class Logger {
    private static String defaultTag = "Logger";

    private Logger() {
    }

    public static void init() {
        // AppUtil.init must have run first; otherwise reading its lateinit application throws.
        defaultTag = AppUtil.INSTANCE.getApplication().getPackageName();
    }

    public static void i(String message) {
        Log.i(defaultTag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String message) {
        Log.d(defaultTag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String message) {
        Log.e(defaultTag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(defaultTag, message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
