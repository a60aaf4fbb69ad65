/*
 * Lists the calls NorroViaManager makes on every module: init at start, dispose when the game
 * Activity is destroyed, commands, the support declaration and logout results.
 */
package cn.norrovia.base.listener;

import com.eclipsesource.json.JsonObject;

/**
 * SDK调用模块的接口
 */
public interface ULModuleListener {

    void onInitModule();

    void onDisposeModule();

    /**
     * 游戏发来的JSON指令
     */
    String onJsonAPI(String json);

    /**
     * 模块在data中声明是否支持云存档
     */
    JsonObject declareUserCloudStorageSupport(JsonObject data);

    /**
     * 登录侧报告的登出结果
     */
    String onLoginOutResult(String json);
}
