/*
 * Thin wrapper that passes SDK info and error messages to android.util.Log under the caller's tag.
 */
package cn.norrovia.base;

import android.util.Log;

/**
 * SDK日志
 */
public class ULLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
