/*
 * Plain holder for one cloud save with defaults of "" and 0; toJson writes all five fields, so
 * UserDataParser.parse reads them back unchanged.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

/**
 * 云存档数据
 */
public class UserData {

    public String openId = "";

    public int version = 0;

    public String content = "";

    public String userId = "";

    public long uploadTime = 0;

    public String toJson() {
        return new JsonObject()
                .add("openId", openId)
                .add("version", version)
                .add("content", content)
                .add("userId", userId)
                .add("uploadTime", uploadTime)
                .toString();
    }
}
