/*
 * Returns the value as a JsonObject only when it is one; null or any other JSON type gives
 * defaultValue.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class JsonUtil {

    public static JsonObject asObject(JsonValue value, JsonObject defaultValue) {
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }
}
