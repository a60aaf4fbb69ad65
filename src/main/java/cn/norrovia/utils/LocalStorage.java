/*
 * Reads and writes string values in one private SharedPreferences file shared by every caller of
 * this class.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储(SharedPreferences)
 */
public class LocalStorage {

    private static final String PREFS_NAME = "NorroViaLocalStorage";

    public interface ReadCallback {
        void onRead(String value);
    }

    /**
     * 读取key的值，返回前回调；不存在时为""
     */
    public static void read(Context context, String key, ReadCallback callback) {
        // The callback runs synchronously before read returns, which NorroViaManager.getOpenId
        // relies on.
        callback.onRead(prefs(context).getString(key, ""));
    }

    /**
     * 写入key的值，null删除该key
     */
    public static void write(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read already sees the value.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
