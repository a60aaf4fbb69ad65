/*
 * Holds the config object handed to start and reads gameId from it, giving "" before start or when
 * gameId is absent or not a string.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.utils.ULTool;

/**
 * 游戏启动SDK时传入的配置
 */
public class ULConfig {

    private static JsonObject config = new JsonObject();

    static void init(JsonObject gameConfig) {
        config = gameConfig;
    }

    public static String getGameId() {
        return ULTool.getJsonString(config, "gameId", "");
    }
}
