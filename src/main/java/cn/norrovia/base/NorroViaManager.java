/*
 * Runs the SDK from static state shared by every caller. start stores the game's Activity and
 * MessageListener, loads config and cop, forwards the Activity's lifecycle to the modules, builds
 * the module list and reports cloud-save support. Game commands come in through onJsonAPI, which
 * offers them to every module and then raises eventOnUserLogin for logins. Answers leave through
 * JsonRpcCall or sendJsonRpcResult as {"cmd","data"}. start must come first, because activity and
 * messageListener stay null until it runs.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import cn.norrovia.module.sdk.ULCloudStorage;
import cn.norrovia.utils.LocalStorage;
import cn.norrovia.utils.ULTool;
import kit.event.bus.EventBus;

/**
 * SDK核心：游戏的Activity在onCreate中调用start启动SDK，之后通过onJsonAPI发送JSON指令，
 * SDK发给游戏的消息{"cmd":cmd,"data":data}交给游戏传入的MessageListener。
 */
public class NorroViaManager {

    /**
     * SharedPreferences key under which getOpenId and setOpenId keep the open id through
     * LocalStorage.
     */
    private static final String OPEN_ID_KEY = "NORROVIA_OpenId";

    /**
     * 游戏接收SDK消息的接口
     */
    public interface MessageListener {
        void onMessage(String json);
    }

    private static Activity activity;

    private static MessageListener messageListener;

    /**
     * Modules that get commands, logout results and lifecycle calls; start replaces the list, so
     * before start every loop over it runs zero times.
     */
    private static List<ULModuleBase> modules = new ArrayList<>();

    /**
     * 启动SDK
     *
     * @param gameActivity 游戏的Activity
     * @param config       SDK配置：gameId，以及cop配置{"cop":{...}}
     * @param listener     接收SDK发给游戏的消息
     */
    public static void start(Activity gameActivity, JsonObject config, MessageListener listener) {
        activity = gameActivity;
        messageListener = listener;
        ULConfig.init(config);
        ULTool.setCop(ULTool.getJsonObject(config, "cop", new JsonObject()));
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleForwarder(gameActivity));
        modules = new ArrayList<>();
        modules.add(new ULCloudStorage());
        JsonObject support = new JsonObject();
        for (ULModuleBase module : modules) {
            module.onInitModule();
            // Each module writes its own fields into the shared support object; the return value
            // is ignored, so a module that only returns a new object declares nothing.
            module.declareUserCloudStorageSupport(support);
        }
        // Delivered on the calling thread, after every module has initialised and written into
        // support.
        JsonRpcCall("/c/declareUserCloudStorageSupport", support);
    }

    /**
     * 游戏发来的JSON指令{"cmd":...,"data":{...}}，/c/userLogin同时调起登录
     */
    public static String onJsonAPI(String json) {
        // Every module sees the command; when several return non-null, the last one in list order
        // wins, and null means no module answered.
        String result = null;
        for (ULModuleBase module : modules) {
            String res = module.onJsonAPI(json);
            if (res != null) {
                result = res;
            }
        }
        // Parsed only after the modules ran, so modules have already handled /c/userLogin before
        // eventOnUserLogin listeners get its data object, or an empty one.
        try {
            JsonObject obj = JsonObject.readFrom(json);
            if ("/c/userLogin".equals(ULTool.getJsonString(obj, "cmd", ""))) {
                EventBus.getInstance().dispatchEvent("eventOnUserLogin", ULTool.getJsonObject(obj, "data", new JsonObject()));
            }
        } catch (Exception e) {
            // Malformed JSON is only logged; the modules' result is still returned.
            ULLog.error("NorroViaManager", "onJsonAPI:json错误:" + json);
        }
        return result;
    }

    /**
     * 登录侧报告登出结果
     */
    public static void onLoginOutResult(String json) {
        for (ULModuleBase module : modules) {
            module.onLoginOutResult(json);
        }
    }

    /**
     * cop配置更新
     */
    public static void updateCop(JsonObject cop) {
        ULTool.setCop(cop);
        EventBus.getInstance().dispatchEvent("eventOnCopUpdate", cop);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getOpenId() {
        // A one-element array lets the anonymous callback write the value; this works because
        // LocalStorage.read calls back before it returns, giving "" when nothing is stored.
        final String[] openId = {""};
        LocalStorage.read(activity, OPEN_ID_KEY, new LocalStorage.ReadCallback() {
            @Override
            public void onRead(String value) {
                openId[0] = value;
            }
        });
        return openId[0];
    }

    public static void setOpenId(String openId) {
        LocalStorage.write(activity, OPEN_ID_KEY, openId);
    }

    public static void exitGame() {
        activity.finish();
    }

    public static void JsonRpcCall(String cmd, JsonObject data) {
        sendJsonRpcResult(cmd, data, false);
    }

    /**
     * @param onUiThread 在UI线程上交给游戏
     */
    public static void sendJsonRpcResult(String cmd, JsonObject data, boolean onUiThread) {
        final String message = new JsonObject().add("cmd", cmd).add("data", data).toString();
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                messageListener.onMessage(message);
            }
        };
        // With onUiThread false the listener runs on the caller's thread before this method
        // returns; with true it is posted and may run later.
        if (onUiThread) {
            activity.runOnUiThread(deliver);
        } else {
            deliver.run();
        }
    }

    /**
     * 把游戏Activity的暂停、恢复、销毁转给各模块
     */
    private static class LifecycleForwarder implements Application.ActivityLifecycleCallbacks {

        private final Activity gameActivity;

        LifecycleForwarder(Activity gameActivity) {
            this.gameActivity = gameActivity;
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Identity check, so lifecycle changes of other activities in the same Application are
            // ignored.
            if (a == gameActivity) {
                for (ULModuleBase module : modules) {
                    module.onResume();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == gameActivity) {
                for (ULModuleBase module : modules) {
                    module.onPause();
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == gameActivity) {
                for (ULModuleBase module : modules) {
                    module.onDisposeModule();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    }
}
