package com.elderex.beacon.obfuscated;

import android.util.Log;

/**
 * The log class that ReflectionHelper.loadClass hands back.
 */
public final class SdkLog {

    private SdkLog() { }

    public static int b(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public static int c(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
