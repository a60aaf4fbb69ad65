/*
 * Keeps the current cop object shared by the whole SDK and offers type-checked JSON getters, used
 * for the cop object and for command data.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * cop(在线配置)与JSON取值工具
 */
public class ULTool {

    /**
     * Empty until start sets it; updateCop replaces it as a whole, so later reads see only the new
     * keys.
     */
    private static JsonObject cop = new JsonObject();

    /**
     * 启动时传入的cop配置，cop更新时替换
     */
    public static void setCop(JsonObject copConfig) {
        // A null copConfig is accepted: the getters treat a null object as empty and return their
        // defaults.
        cop = copConfig;
    }

    public static String getCopString(String key, String def) {
        return getJsonString(cop, key, def);
    }

    public static int getCopInt(String key, int def) {
        return getJsonInt(cop, key, def);
    }

    public static String getJsonString(JsonObject obj, String key, String def) {
        JsonValue value = obj == null ? null : obj.get(key);
        // A wrong type also gives the default; for example, {"gameId":5} read as a string returns
        // def.
        return value != null && value.isString() ? value.asString() : def;
    }

    public static int getJsonInt(JsonObject obj, String key, int def) {
        JsonValue value = obj == null ? null : obj.get(key);
        return value != null && value.isNumber() ? value.asInt() : def;
    }

    public static boolean getJsonBoolean(JsonObject obj, String key, boolean def) {
        JsonValue value = obj == null ? null : obj.get(key);
        return value != null && value.isBoolean() ? value.asBoolean() : def;
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject def) {
        return JsonUtil.asObject(obj == null ? null : obj.get(key), def);
    }

    public static String formatTime(long millis, String pattern) {
        // A new formatter per call avoids sharing a SimpleDateFormat across threads; the time is
        // shown in the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
