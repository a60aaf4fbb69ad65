/*
 * Turns save JSON into a UserData; missing or wrongly typed fields keep their defaults.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.utils.ULTool;

/**
 * 解析存档JSON，缺少的字段为""或0，不是JSON对象时返回空存档
 */
public class UserDataParser {

    public static UserData parse(String json) {
        UserData userData = new UserData();
        JsonObject obj;
        try {
            obj = JsonObject.readFrom(json);
        } catch (Exception e) {
            return userData;
        }
        userData.openId = ULTool.getJsonString(obj, "openId", "");
        userData.version = ULTool.getJsonInt(obj, "version", 0);
        userData.content = ULTool.getJsonString(obj, "content", "");
        userData.userId = ULTool.getJsonString(obj, "userId", "");
        // Read directly as a long because ULTool.getJsonInt returns an int, and millisecond times
        // exceed the int range.
        JsonValue uploadTime = obj.get("uploadTime");
        userData.uploadTime = uploadTime != null && uploadTime.isNumber() ? uploadTime.asLong() : 0;
        return userData;
    }
}
