/*
 * Looks up an app string resource by name at runtime; getIdentifier returns 0 when no such
 * resource exists, which yields defaultValue.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * 按名称读取应用资源
 */
public class ResourceUtil {

    /**
     * 应用中名为name的字符串资源，没有时返回defaultValue
     */
    public static String getString(Context context, String name, String defaultValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }
}
