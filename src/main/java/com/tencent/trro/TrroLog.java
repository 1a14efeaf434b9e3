/*
 * Static pass-throughs that send SDK messages to android.util.Log at info, debug, warning or error
 * level, under the tag each caller gives.
 */
package com.tencent.trro;

import android.util.Log;

/**
 * SDK log calls, written through android.util.Log under the caller's tag.
 */
public class TrroLog {
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * String.format uses the default locale and throws when the format and the arguments don't
     * match.
     */
    public static void logDebugFormatted(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
