/*
 * Keeps a game's save data in sync between device storage and a remote save server, and answers
 * the game client's JSON commands about it. onInitModule reads cop settings, starts the periodic
 * upload loop through registerEventListeners and loads the local save. A get command then fetches
 * the server copy once per login, and judgeUserData picks which copy wins. After that, set
 * commands, the timer, pause and resume push changed data back. localUserData and serviceUserData
 * are the shared state: an upload happens only after a completed sync and only when their JSON
 * differs. Requests that arrive during a fetch are queued and all answered when it finishes or
 * fails.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.listener.ULModuleListener;
import cn.norrovia.utils.DataCodec;
import cn.norrovia.utils.DialogHelper;
import cn.norrovia.utils.HttpClient;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.LocalStorage;
import cn.norrovia.utils.ResourceUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.task.loop.LoopTaskManager;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kit.event.bus.Event;
import kit.event.bus.EventBus;

/**
 * 云存档功能
 * <p>
 * 同步服务器存档，存档缓存在本地，并按cop配置的间隔定时上传；
 * 同步失败次数达到上限后不再请求服务器。
 */
public class ULCloudStorage extends ULModuleBase implements ULModuleListener {

    private static final String LOG_TAG = "ULCloudStorage";

    /**
     * Single-value callback, used for sync results (a UserData, or null when a forced sync fails),
     * upload outcomes (Boolean) and failure messages (String).
     */
    public interface ValueCallback<T> {
        void accept(T value);
    }

    public interface EmptyCallback {
        void call();
    }

    /**
     * Two-value callback: the fetch helpers pass the save text and an error message. Callers test
     * the message first, because the value alone does not tell success from failure.
     */
    public interface ResultCallback<T1, T2> {
        void accept(T1 value, T2 message);
    }

    // Timer
    private Timer timer;

    /**
     * Loop Task
     */
    private TimerTask timerTask;
    /**
     * 存档功能是否开启
     */
    private boolean cloudStorageEnabled = true;
    /**
     * 是否同步完成服务器存档
     */
    private boolean isSyncCloudStorage = false;
    /**
     * 是否正在同步服务器存档
     */
    private boolean isSyncing = false;
    /**
     * 是否拦截
     */
    private boolean blockSetRequest = false;

    /**
     * 是否强制同步成功
     */
    private boolean forceSyncSuccess = false;

    /**
     * 存档回调列表
     */
    private List<ValueCallback<UserData>> syncCallbackList = new ArrayList<>();

    /**
     * 获取服务器存档失败的次数
     */
    private int getUserCloudStorageFailCount = 0;

    /**
     * 最大失败次数
     */
    private int maxFailCount = 5;

    /**
     * 本地用户数据
     */
    private UserData localUserData = null;
    /**
     * 服务器用户数据
     */
    private UserData serviceUserData = null;

    /**
     * 当前Activity
     */
    private static Activity activity;

    /**
     * 存档服务器地址
     */
    private static String baseUrl;

    /**
     * 游戏Id
     */
    private static String gameId;

    /**
     * 渠道
     */
    private static String channelId;

    /**
     * key
     */
    private static String secret;

    /**
     * v7存档的storageId
     */
    private static String storageId;

    /**
     * 存档服务器返回的 token
     */
    private static String token = "";

    /**
     * 同步存档失败回调
     */
    private ValueCallback<String> syncFailCallback = new ValueCallback<String>() {
        // Ends a failed fetch. It clears isSyncing so the next request can start a new fetch, and
        // counts the failure toward maxFailCount whether or not anyone is waiting. It then drains
        // the queued callbacks in arrival order. With forceSyncSuccess on, each waiter gets null,
        // which onJsonAPI reports as code 0; otherwise each gets the local save so play can
        // continue.
        @Override
        public void accept(String err) {
            ULLog.error(LOG_TAG, "温馨提示:同步服务器存档失败：" + err);
            isSyncing = false;
            getUserCloudStorageFailCount++;
            while (syncCallbackList.size() > 0) {
                ValueCallback<UserData> callback = syncCallbackList.get(0);
                syncCallbackList.remove(0);
                callback.accept(forceSyncSuccess ? null : localUserData);// 强制同步成功时，同步失败不返回本地存档
            }
        }
    };

    /**
     * 同步存档完成回调
     */
    private ValueCallback<Boolean> syncFinishCallback = new ValueCallback<Boolean>() {
        // Ends a successful fetch once judgeUserData has chosen a copy. Because of the conflict
        // dialog, this can run well after the response arrived. forceUpload is the cover flag
        // passed in by syncServiceUserCloudStorageAction.
        @Override
        public void accept(final Boolean forceUpload) {
            judgeUserData(new ValueCallback<UserData>() {
                @Override
                public void accept(UserData value) {
                    // 不管从哪拿到数据，都标记为已同步，并保存到本地
                    isSyncing = false;
                    isSyncCloudStorage = true;
                    // The chosen copy is cloned into a fresh object rather than assigned, so
                    // localUserData does not share an object with serviceUserData. If it did,
                    // later edits to the local content would change both, and the JSON comparison
                    // in onTimerLoop would report no change.
                    localUserData = new UserData();
                    localUserData.openId = value.openId;
                    localUserData.version = value.version;
                    localUserData.content = value.content;
                    localUserData.userId = value.userId;
                    localUserData.uploadTime = value.uploadTime;
                    saveLocalStorage();
                    ULLog.info(LOG_TAG, "syncCallbackList:size:" + syncCallbackList.size());
                    // Waiters receive the merged local copy, drained from the front so callbacks
                    // run in the order they were queued.
                    while (syncCallbackList.size() > 0) {
                        ValueCallback<UserData> callback = syncCallbackList.get(0);
                        syncCallbackList.remove(0);
                        callback.accept(localUserData);
                    }
                    // Only a login the player started passes true here; the client is then handed
                    // the chosen content to replace its own save.
                    if (forceUpload) {// 通知客户端用当前存档覆盖本地存档
                        JsonObject data = new JsonObject();
                        data.set("data", localUserData.content);
                        NorroViaManager.JsonRpcCall("/c/coverLocalStorage", data);
                    }
                }
            });
        }
    };

    /**
     * 获取云存档的键
     *
     * @return 本地存档的键
     */
    private String getLocalStorageKey() {
        // Key for the current save format; loadLocalStorageCompat moves an older save under this
        // key.
        return "NORROVIA_CloudStorage";
    }

    /**
     * 获取存档数据的公共方法
     *
     * @param callback 结果回调(存档数据, 错误信息)
     */
    private void getUserCloudStorage(final ResultCallback<String, String> callback) {
        // Fetches the current account's save, using localUserData.openId as userId, so that openId
        // must be set first. If any setting or the openId is empty, the callback gets (null,
        // message) at once and no request is sent.
        ULLog.info(LOG_TAG, "getUserCloudStorage");
        String userId = localUserData.openId;
        ULLog.info(LOG_TAG, "getUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.info(LOG_TAG, "getUserCloudStorage:gameId:" + gameId);
        ULLog.info(LOG_TAG, "getUserCloudStorage:channelId:" + channelId);
        ULLog.info(LOG_TAG, "getUserCloudStorage:userId:" + userId);
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
            ULLog.info(LOG_TAG, "getUserCloudStorage:重要参数缺失");
            callback.accept(null, "重要参数缺失");
            return;
        }
        // A negative local version, e.g. -1, is sent as 0.
        int version = Math.max(0, localUserData.version);
        String url = String.format("%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2", baseUrl, gameId, channelId, secret, version, userId);
        // The secret is masked before the URL reaches the log.
        ULLog.info(LOG_TAG, "getUserCloudStorage:url:" + url.replace(secret, "***"));
        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        HttpClient.Request request = new HttpClient.Request(url, head, new HashMap<String, String>(), HttpClient.Method.GET);
        HttpClient.send(request, new HttpClient.Callbacks.BytesCallback() {
            @Override
            public void onResponse(byte[] byte_res) {
                ULLog.info(LOG_TAG, "onResponse: length:" + byte_res.length);
                String res = "";
                String err = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                // Reply layout: one status byte, then for codes 1 and 2 two 4-byte ints (server
                // version and upload token). These are stored least-significant byte first, hence
                // reverseBytes after DataInputStream's big-endian readInt. Code 1 then carries the
                // encoded save in the remaining bytes.
                try {
                    bais = new ByteArrayInputStream(byte_res);
                    dis = new DataInputStream(bais);
                    byte code = dis.readByte();
                    ULLog.info(LOG_TAG, "getUserCloudStorage:code=" + code);
                    // err is set to failure before the code check and cleared only for codes 1 and
                    // 2. A reply that is cut short or fails to decode sets err in the catch below.
                    err = String.format("code==%s", code);
                    if (code == 1 || code == 2) {
                        // code为1或2时，都带有版本号和提交存档用的token，code为1时还带有存档数据
                        err = null;
                        // The server version is only logged; merging uses the version inside the
                        // decoded save JSON.
                        int serverVersion = dis.readInt();
                        ULLog.info(LOG_TAG, "getUserCloudStorage:version=" + Integer.reverseBytes(serverVersion));
                        // The token goes into the static field so the next setUserCloudStorage
                        // sends it in its URL; logout resets it to empty.
                        token = String.valueOf(Integer.reverseBytes(dis.readInt()));
                        ULLog.info(LOG_TAG, "getUserCloudStorage:token=" + token);
                        if (code == 1) {
                            // Payload length is the reply length minus the 9 header bytes (1 code
                            // + 4 version + 4 token), so a 25-byte reply yields a 16-byte cipher.
                            // A reply shorter than the header fails in readInt and ends in the
                            // catch.
                            byte[] cipher = new byte[byte_res.length - 9];
                            dis.read(cipher, 0, cipher.length);
                            byte[] de_cipher = DataCodec.decode(cipher);
                            // Decoded with the platform default charset. An empty result reaches
                            // the caller as "", the same as code 2, which means no server data.
                            res = new String(de_cipher);
                        }
                    } else {
                        // Any other code gives (null, "code==N"), which the sync path treats as a
                        // failed fetch.
                        res = null;
                    }
                } catch (Exception e) {
                    err = "解析服务器数据异常";
                    e.printStackTrace();
                    ULLog.error(LOG_TAG, "GetUserCloudStorage:解析服务器数据异常");
                    ULLog.error(LOG_TAG, "GetUserCloudStorage:try catch:" + e.getMessage());
                } finally {
                    try {
                        if (dis != null) {
                            dis.close();
                        }
                        if (bais != null) {
                            bais.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both parse outcomes reach the caller here; transport failures come through
                // onError with a null value.
                callback.accept(res, err);
            }

            @Override
            public void onError(String err) {
                ULLog.error(LOG_TAG, "onError:" + err);
                callback.accept(null, err);
            }
        });
    }

    /**
     * Same request and reply parsing as getUserCloudStorage, but for a channel uid supplied by the
     * client. The version is sent as 0 instead of the local version, and localUserData and
     * serviceUserData are neither read nor written.
     */
    private void getUserCloudStorageByChannelUid(String channelUid, final ResultCallback<String, String> callback) {
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid");
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:baseUrl:" + baseUrl);
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:gameId:" + gameId);
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:channelId:" + channelId);
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:userId:" + channelUid);
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(channelUid)) {
            ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:重要参数缺失");
            callback.accept(null, "重要参数缺失");
            return;
        }
        int version = 0;
        String url = String.format("%s/getuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&platform=2", baseUrl, gameId, channelId, secret, version, channelUid);
        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:url:" + url.replace(secret, "***"));
        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        HttpClient.Request request = new HttpClient.Request(url, head, new HashMap<String, String>(), HttpClient.Method.GET);
        HttpClient.send(request, new HttpClient.Callbacks.BytesCallback() {
            @Override
            public void onResponse(byte[] byte_res) {
                ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:onResponse: length:" + byte_res.length);
                String res = "";
                String err = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    bais = new ByteArrayInputStream(byte_res);
                    dis = new DataInputStream(bais);
                    byte code = dis.readByte();
                    ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:code=" + code);
                    err = String.format("code==%s", code);
                    if (code == 1 || code == 2) {
                        // code为1或2时，都带有版本号和提交存档用的token，code为1时还带有存档数据
                        err = null;
                        int serverVersion = dis.readInt();
                        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:version=" + Integer.reverseBytes(serverVersion));
                        // This token is for the channel uid, so the shared token that
                        // setUserCloudStorage sends for the current account is left alone.
                        String channelUidToken = String.valueOf(Integer.reverseBytes(dis.readInt()));
                        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:token=" + channelUidToken);
                        if (code == 1) {
                            byte[] cipher = new byte[byte_res.length - 9];
                            dis.read(cipher, 0, cipher.length);
                            byte[] de_cipher = DataCodec.decode(cipher);
                            res = new String(de_cipher);
                        }
                    } else {
                        res = null;
                    }
                } catch (Exception e) {
                    err = "解析服务器数据异常";
                    e.printStackTrace();
                    ULLog.error(LOG_TAG, "getUserCloudStorageByChannelUid:解析服务器数据异常");
                    ULLog.error(LOG_TAG, "getUserCloudStorageByChannelUid:try catch:" + e.getMessage());
                } finally {
                    try {
                        if (dis != null) {
                            dis.close();
                        }
                        if (bais != null) {
                            bais.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.accept(res, err);
            }

            @Override
            public void onError(String err) {
                ULLog.error(LOG_TAG, "getUserCloudStorageByChannelUid:onError:" + err);
                callback.accept(null, err);
            }
        });
    }

    /**
     * Key of the older v7 save, built from the cop storage id and the channel. With id "12" and
     * channel "3" it is CloudStorage_Key_12_3, and a missing id gives 0. channelId must already be
     * set by onInitModule.
     */
    private String getCompatStorageKey() {
        String uuid = ULTool.getCopString("s_sdk_cloud_storage_id", "0");
        return "CloudStorage_Key_" + uuid + "_" + channelId;
    }

    /**
     * 判断用户数据
     *
     * @param callback 合并完账号后的回调方法
     */
    private void judgeUserData(final ValueCallback<UserData> callback) {
        // Chooses which copy the sync keeps and passes it to the callback; with no server copy,
        // the local one is used as is.
        ULLog.info(LOG_TAG, "judgeUserData");
        if (serviceUserData == null) {
            ULLog.error(LOG_TAG, "judgeUserData:同步服务器存档失败, 请联系管理员!");
            callback.accept(localUserData);
            return;
        }
        ULLog.info(LOG_TAG, "judgeUserData:localUserData.version:" + localUserData.version);
        ULLog.info(LOG_TAG, "judgeUserData:serviceUserData.version:" + serviceUserData.version);
        ULLog.info(LOG_TAG, "judgeUserData:localUserData.userId:" + localUserData.userId);
        ULLog.info(LOG_TAG, "judgeUserData:serviceUserData.userId:" + serviceUserData.userId);
        // 本地已有存档进度，且与服务器存档的userId不同，提示存档冲突
        if ((TextUtils.isEmpty(localUserData.content) && localUserData.version > 0 ||
                !TextUtils.isEmpty(localUserData.content) && localUserData.version >= 0) &&
                !serviceUserData.userId.equals(localUserData.userId)) {
            // Worked case: a local save with content and version 0 under userId A, set against a
            // server copy of userId B, opens the dialog. The same save with version -1, or no
            // content with version 0, skips the dialog and goes to the version comparison.
            Activity currentActivity = NorroViaManager.getActivity();
            String unknown = ResourceUtil.getString(activity, "ul_cloud_storage_unknown", "未知");
            long uploadTime = serviceUserData.uploadTime;
            // The dialog shows the server copy's upload time, or the localised unknown text when
            // that time is not positive.
            String uploadTimeFt = uploadTime > 0 ? ULTool.formatTime(uploadTime, "yyyy-MM-dd HH:mm:ss:SSS") : unknown;
            String template_message = ResourceUtil.getString(activity, "ul_cloud_storage_conflict_message", "检测到您的账号之前已有存档进度，存档时间为：(%s)；使用该进度将会覆盖您的当前进度，是否使用该存档进度？");
            String message = String.format(template_message, uploadTimeFt);
            String action_sure = ResourceUtil.getString(activity, "ul_cloud_storage_yes", "是");
            String action_cancel = ResourceUtil.getString(activity, "ul_cloud_storage_no", "否");
            // The first listener keeps the local save and the second takes the server save.
            DialogHelper.getInstance().showDialog(currentActivity, message, action_cancel, action_sure,
                    new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction(View v) {
                            ULLog.info(LOG_TAG, "JudgeUserData:onAction:使用本地存档");
                            // Keeping the local save moves its version past both copies: server 7
                            // and local 3 give 8, so it outranks the server copy in later
                            // comparisons. The callback runs first so the upload reads the new
                            // localUserData copy that syncFinishCallback creates.
                            localUserData.version = Math.max(serviceUserData.version, localUserData.version) + 1;
                            callback.accept(localUserData);
                            setUserCloudStorage(null);// 以当前存档为准
                        }
                    },
                    new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction(View v) {
                            ULLog.info(LOG_TAG, "JudgeUserData:onAction:使用服务器存档");
                            // Taking the server save starts no upload; syncFinishCallback clones
                            // it into localUserData.
                            callback.accept(serviceUserData);
                        }
                    });
        } else {
            // 使用版本号较大的存档
            callback.accept(serviceUserData.version > localUserData.version ? serviceUserData : localUserData);
        }
    }

    /**
     * 加载本地存储
     */
    private void loadLocalStorage() {
        // Reads the current-format save into localUserData; an empty value parses as "{}". The
        // openId is taken from the manager's current login, not from the stored save.
        ULLog.info(LOG_TAG, "loadLocalStorage");
        LocalStorage.read(NorroViaManager.getActivity(), getLocalStorageKey(), new LocalStorage.ReadCallback() {
            @Override
            public void onRead(String value) {
                String json = TextUtils.isEmpty(value) ? "{}" : value;
                localUserData = UserDataParser.parse(json);
                localUserData.openId = NorroViaManager.getOpenId();
                ULLog.info(LOG_TAG, "localUserData:" + localUserData.content);
            }
        });
    }

    /*
    兼容v7存档：旧key下的存档不为空时，存入新的key并清空旧key，然后加载本地存档
    * */
    private void loadLocalStorageCompat() {
        // Startup loader. A non-empty v7 save is copied unchanged under the new key and its old
        // key is emptied, so the migration runs once. loadLocalStorage is then called from inside
        // this callback, after the writes were issued, and re-reads the current key.
        ULLog.info(LOG_TAG, "loadLocalStorageCompat:storageKeyV7:" + getCompatStorageKey());
        ULLog.info(LOG_TAG, "loadLocalStorageCompat:storageKey:" + getLocalStorageKey());
        ULLog.info(LOG_TAG, "从v7存档迁移");
        LocalStorage.read(NorroViaManager.getActivity(), getCompatStorageKey(), new LocalStorage.ReadCallback() {
            @Override
            public void onRead(String value) {
                if (!TextUtils.isEmpty(value)) {
                    localUserData = UserDataParser.parse(value);
                    localUserData.openId = NorroViaManager.getOpenId();
                    ULLog.info(LOG_TAG, "localUserData:" + localUserData.content);
                    // remove v7
                    LocalStorage.write(NorroViaManager.getActivity(), getCompatStorageKey(), "");
                    // store v8 new
                    LocalStorage.write(NorroViaManager.getActivity(), getLocalStorageKey(), value);
                }
                // Called in both branches, so a device with no v7 save still loads its current
                // save.
                loadLocalStorage();
            }
        });
    }

    /**
     * cop配置更新时，刷新存档配置和定时上传任务
     */
    private void onCopChanged() {
        // Re-reads the cop switches and rebuilds the upload loop. It runs once at registration and
        // again on each eventOnCopUpdate.
        ULLog.info(LOG_TAG, "onCopChanged");
        cloudStorageEnabled = (ULTool.getCopInt("i_sdk_cloud_storage_mode", 1) == 1);
        forceSyncSuccess = (ULTool.getCopInt("i_sdk_cloud_storage_force_sync_successfully", 0) == 1);
        maxFailCount = ULTool.getCopInt("i_sdk_cloud_storage_max_failCount", 5);
        // A fail limit below 1, e.g. 0, becomes 1, so at least one fetch is tried before syncing
        // gives up.
        if (maxFailCount < 1) {
            maxFailCount = 1;
        }
        if (LoopTaskManager.getInstance().hasTask("loop-time-task")) {
            LoopTaskManager.getInstance().removeTask("loop-time-task");
        }
        // If a later update turns the module off, an earlier task stays scheduled, but onTimerLoop
        // returns at its first check.
        if (cloudStorageEnabled) {
            int span = ULTool.getCopInt("i_sdk_cloud_storage_upload_span", 120 * 1000);// 上传间隔
            ULLog.info(LOG_TAG, "upload span:" + span);
            // Periods under 10 seconds fall back to the default: 5000 becomes 120000, while 30000
            // is kept.
            span = span < 10 * 1000 ? 120 * 1000 : span;// 小于10秒时使用默认间隔
            // The old task is cancelled before the new one is made, so a cop update replaces the
            // loop rather than adding a second one.
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ULLog.info(LOG_TAG, "onCopChanged:run:onTimerLoop");
                    onTimerLoop();
                }
            };
            // The first run is immediate and later runs follow every span milliseconds on the
            // Timer's thread. timer must already exist; onInitModule creates it before
            // registerEventListeners calls this method.
            timer.schedule(timerTask, new Date(System.currentTimeMillis()), span);
        }
    }

    /**
     * 定时器
     */
    private void onTimerLoop() {
        // Upload check shared by the timer, pause, resume and dispose. It sends only after a
        // completed sync, with a server copy on hand, and when the two copies' JSON differ.
        ULLog.info(LOG_TAG, "onTimerLoop");
        if (!cloudStorageEnabled) {
            ULLog.info(LOG_TAG, "onTimerLoop:isStart:false");
            return;
        }
        if (!isSyncCloudStorage) {
            ULLog.info(LOG_TAG, "onTimerLoop:isSyncCloudStorage:false");
            return;
        }
        if (serviceUserData == null) {
            ULLog.info(LOG_TAG, "onTimerLoop:isStart:serviceUserData:null");
            return;
        }
        if (localUserData != null && serviceUserData != null && localUserData.toJson().equals(serviceUserData.toJson())) {
            ULLog.info(LOG_TAG, "onTimerLoop:no change");
            return;
        }
        // The version is raised before saving and sending, so each upload carries a new number:
        // local 4 is stored and sent as 5. The result is ignored here. A refused upload leaves the
        // copies different, so the next run tries again with 6.
        localUserData.version++;
        saveLocalStorage();
        setUserCloudStorage(null);
    }

    /**
     * 保存本地存储
     */
    private void saveLocalStorage() {
        // Writes localUserData as JSON under the current key, or "{}" when there is none.
        ULLog.info(LOG_TAG, "saveLocalStorage");
        String content = "{}";
        if (localUserData != null) {
            content = localUserData.toJson();
        }
        LocalStorage.write(NorroViaManager.getActivity(), getLocalStorageKey(), content);
    }

    /**
     * Uploads the current local save. The token from the last fetch goes into the URL, and the
     * body is the save JSON as UTF-8 passed through DataCodec.encode. On code 1, serviceUserData
     * is made to match what was sent, so later change checks compare against it. The callback gets
     * true only for code 1; the timer and conflict paths pass null.
     */
    private void setUserCloudStorage(final ValueCallback<Boolean> callback) {
        ULLog.info(LOG_TAG, "setUserCloudStorage");
        ULLog.info(LOG_TAG, "setUserCloudStorage:openId:" + localUserData.openId);
        ULLog.info(LOG_TAG, "setUserCloudStorage:version:" + localUserData.version);
        String userId = localUserData.openId;
        ULLog.info(LOG_TAG, "setUserCloudStorage:baseUrl:" + baseUrl);
        ULLog.info(LOG_TAG, "setUserCloudStorage:gameId:" + gameId);
        ULLog.info(LOG_TAG, "setUserCloudStorage:channelId:" + channelId);
        ULLog.info(LOG_TAG, "setUserCloudStorage:userId:" + userId);
        ULLog.info(LOG_TAG, "setUserCloudStorage:token:" + token);
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userId)) {
            ULLog.info(LOG_TAG, "setUserCloudStorage:重要参数缺失");
            callback.accept(false);
            return;
        }
        // A negative version is sent as 0.
        int version = Math.max(0, localUserData.version);
        String url = String.format("%s/saveuserdatav8?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&token=%s&platform=2", baseUrl, gameId, channelId, secret, version, userId, token);
        ULLog.info(LOG_TAG, "setUserCloudStorage:url:" + url.replace(secret, "***"));
        // The upload time is stamped onto the local save itself, so it is part of both the body
        // and the snapshot.
        localUserData.uploadTime = System.currentTimeMillis();
        // A change made while the upload is on its way must still differ from the server copy.
        String json = localUserData.toJson();
        // Serialising and re-parsing gives an object independent of localUserData that holds
        // exactly the uploaded state.
        final UserData uploaded = UserDataParser.parse(json);
        byte[] data = json.getBytes(Charset.forName("utf-8"));
        byte[] post_data = DataCodec.encode(data);
        ULLog.info(LOG_TAG, "origin data length:" + data.length);
        ULLog.info(LOG_TAG, "post data length:" + post_data.length);
        Map<String, String> head = new HashMap<>();
        head.put("bCheck", "1");
        HttpClient.Request request = new HttpClient.Request(url, head, post_data, HttpClient.Method.POST);
        HttpClient.send(request, new HttpClient.Callbacks.JsonCallback() {
            @Override
            public void onResponse(JsonValue data) {
                JsonObject res = JsonUtil.asObject(data, null);
                // A reply without a code reads as 0 and counts as refused.
                int code = ULTool.getJsonInt(res, "code", 0);
                final String msg = ULTool.getJsonString(res, "msg", "");
                ULLog.info(LOG_TAG, "code=" + code);
                ULLog.info(LOG_TAG, "msg=" + msg);
                // Only code 1 makes the server copy mirror what was uploaded. Any other code leaves
                // the difference, so the next check retries, and answers the caller with false.
                if (code == 1) {
                    if (serviceUserData == null) {
                        serviceUserData = new UserData();
                    }
                    serviceUserData.openId = uploaded.openId;
                    serviceUserData.version = uploaded.version;
                    serviceUserData.content = uploaded.content;
                    serviceUserData.userId = uploaded.userId;
                    serviceUserData.uploadTime = uploaded.uploadTime;
                    if (callback != null) {
                        callback.accept(true);
                    }
                } else if (callback != null) {
                    callback.accept(false);
                }
            }

            @Override
            public void onError(String err) {
                ULLog.error(LOG_TAG, "setUserCloudStorage:onError:" + err);
                if (callback != null) {
                    callback.accept(false);
                }
            }
        });
    }

    /**
     * 同步服务器存档数据
     */
    private void syncServiceUserCloudStorage(final ValueCallback<UserData> callback) {
        // Handles the client's get command. Module off, already synced or fail limit reached: each
        // answers at once with the local save. If a fetch is in flight, the callback is queued.
        // Otherwise this call starts a fetch and sets isSyncing until the finish or fail callback
        // clears it.
        ULLog.info(LOG_TAG, "syncServiceUserCloudStorage");
        if (!cloudStorageEnabled) {
            ULLog.info(LOG_TAG, "syncServiceUserCloudStorage:isStart:false");
            callback.accept(localUserData);// 没有开启存档功能，直接返回本地数据
            return;
        }
        if (isSyncCloudStorage) {
            ULLog.info(LOG_TAG, "syncServiceUserCloudStorage:isSyncCloudStorage:true");
            callback.accept(localUserData);// 已同步过服务器存档，直接返回本地数据
            return;
        }
        // With maxFailCount 5, after five failed fetches the sixth request gets the local save
        // with no network call. The counter resets on logout.
        if (getUserCloudStorageFailCount >= maxFailCount) {
            ULLog.info(LOG_TAG, "syncServiceUserCloudStorage:getUserCloudStorageFailCount >= maxFailCount");
            callback.accept(localUserData);// 同步失败次数达到上限，不再请求服务器
            return;
        }
        if (isSyncing) {
            ULLog.info(LOG_TAG, "syncServiceUserCloudStorage:isSyncing:true");
            syncCallbackList.add(callback);
            return;
        }
        isSyncing = true;
        // The callback is queued before any request goes out, so the finish or fail path answers
        // it together with later arrivals.
        syncCallbackList.add(callback);
        int autoLogin = ULTool.getCopInt("i_sdk_cloud_storage_auto_login", 0);// 获取存档前是否自动调起登录
        int useCacheOpenId = ULTool.getCopInt("i_sdk_cloud_storage_use_cache_open_id", 1);// 获取存档，支持使用缓存的openId进行获取存档
        if (useCacheOpenId == 1) {
            String openId = NorroViaManager.getOpenId();
            if (!TextUtils.isEmpty(openId)) {
                ULLog.info(LOG_TAG, "syncServiceUserCloudStorage:getOpenId success:" + openId);
                localUserData.openId = openId;
                // A cached openId skips login. This counts as a client request, so a successful
                // fetch lifts blockSetRequest, but the client is not asked to cover its save.
                syncServiceUserCloudStorageAction(true, false);
                return;
            }
        }
        if (autoLogin == 1) {
            ULLog.info(LOG_TAG, "获取存档前，自动调起登录");
            JsonObject data = new JsonObject();
            JsonObject userData = new JsonObject();
            userData.set("autoLogin", true);
            data.set("userData", userData.toString());
            // The callback stays queued until the login result event, whose handler either fetches
            // or calls syncFailCallback. The autoLogin flag in userData lets that handler
            // recognise a login started here.
            EventBus.getInstance().dispatchEvent("eventOnUserLogin", data);
        } else {
            ULLog.info(LOG_TAG, "云存档自动登录已关闭");
            // With no openId and auto login off, the fetch fails at once and counts toward the
            // fail limit.
            syncFailCallback.accept("获取openId失败");
        }
    }

    /**
     * 同步服务器存档动作
     *
     * @param clientRequest 客户端请求
     * @param cover         同步完成后是否通知客户端覆盖本地存档
     */
    private void syncServiceUserCloudStorageAction(final boolean clientRequest, final boolean cover) {
        // Fetches for the current openId and routes the result. An error message fails the sync.
        // Otherwise the reply text decides what serviceUserData becomes before syncFinishCallback
        // merges.
        ULLog.info(LOG_TAG, "syncServiceUserCloudStorageAction:clientRequest:" + clientRequest + ",cover:" + cover);
        getUserCloudStorage(new ResultCallback<String, String>() {
            @Override
            public void accept(String value, String err) {
                ULLog.info(LOG_TAG, "syncServiceUserCloudStorage err:" + err);
                ULLog.info(LOG_TAG, "syncServiceUserCloudStorage result:" + value);
                if (!TextUtils.isEmpty(err)) {
                    syncFailCallback.accept("获取云存档失败:" + err);
                    return;
                }
                // Only a client-started sync lifts the block that /c/userLogin placed on set
                // commands.
                if (clientRequest) {
                    ULLog.info(LOG_TAG, "客户端请求同步成功，取消拦截上传");
                    blockSetRequest = false;// 本地请求同步成功
                } else {
                    ULLog.info(LOG_TAG, "sdk请求同步成功，不取消拦截上传");
                }
                // Non-empty text is the server save JSON, parsed into serviceUserData.
                if (!TextUtils.isEmpty(value)) {
                    ULLog.info(LOG_TAG, "获取云存档成功:" + value);
                    serviceUserData = UserDataParser.parse(value);
                    ULLog.info(LOG_TAG, "获取云存档成功:openId:" + serviceUserData.openId);
                    ULLog.info(LOG_TAG, "获取云存档成功:content:" + serviceUserData.content);
                    ULLog.info(LOG_TAG, "获取云存档成功:version:" + serviceUserData.version);
                    ULLog.info(LOG_TAG, "获取云存档成功:userId:" + serviceUserData.userId);
                    String formatUploadTime = ULTool.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
                    ULLog.info(LOG_TAG, "获取云存档成功:uploadTime:" + serviceUserData.uploadTime);
                    ULLog.info(LOG_TAG, "获取云存档成功:formatTime:" + formatUploadTime);
                    syncFinishCallback.accept(cover);
                } else if (TextUtils.equals(value, "") || (value == null && !forceSyncSuccess)) {// 后台不存在存档数据 || 获取存档失败，但不强制要求同步成功
                    if (TextUtils.equals(value, "")) {// 后台不存在存档数据
                        ULLog.info(LOG_TAG, "成功同步服务器，但无数据,使用本地存档:" + localUserData.toString());
                    }
                    else if (value == null && !forceSyncSuccess) {// 没有获取到云存档，且不强制同步成功
                        ULLog.info(LOG_TAG, "获取云存档失败,但不强制成功,使用本地存档:" + localUserData.toString());
                    }
                    // The server copy becomes a clone of the local save with its version one
                    // lower, e.g. local 4 gives server 3. judgeUserData then finds the same userId
                    // and a higher local version, and keeps the local save.
                    serviceUserData = new UserData();
                    serviceUserData.openId = localUserData.openId;
                    serviceUserData.version = localUserData.version;
                    serviceUserData.content = localUserData.content;
                    serviceUserData.userId = localUserData.userId;
                    serviceUserData.uploadTime = localUserData.uploadTime;
                    serviceUserData.version--;// 服务器存档版本低于本地存档，以本地存档为准
                    syncFinishCallback.accept(cover);
                } else {// 获取存档失败，且强制要求同步成功
                    // Reached only when there is no value and forceSyncSuccess is on, so the
                    // waiters get null.
                    syncFailCallback.accept("获取云存档失败，强制要求同步");
                }
            }
        });
    }

    /**
     * Subscribes to cop updates and login results, then applies the current cop settings once.
     */
    private void registerEventListeners() {
        // cop更新事件
        EventBus.getInstance().addListener("eventOnCopUpdate", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                onCopChanged();
            }
        });
        // 用户登录回调事件
        EventBus.getInstance().addListener("eventOnUserLoginCallback", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                // The event carries a code, loginData with an openId, and the userData string the
                // login was started with. A userData that fails to parse counts as a login not
                // started by the cloud save.
                JsonObject data = (JsonObject) event.data;
                ULLog.info(LOG_TAG, "userLoginCallback:" + data);
                String userDataString = ULTool.getJsonString(data, "userData", "");
                JsonObject userData = null;
                try {
                    userData = JsonObject.readFrom(userDataString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean autoLogin;// 是否是云存档触发的自动登录
                if (userData != null) {
                    autoLogin = ULTool.getJsonBoolean(userData, "autoLogin", false);
                } else {
                    autoLogin = false;
                }
                int code = ULTool.getJsonInt(data, "code", 0);
                // Only code 1 with loginData and a real openId (neither empty nor the text "null")
                // goes on; every other outcome falls through to the failure below.
                if (code == 1) {
                    JsonObject loginData = ULTool.getJsonObject(data, "loginData", null);
                    ULLog.info(LOG_TAG, "loginData:" + loginData);
                    if (loginData != null) { // 登录成功
                        final String openId = ULTool.getJsonString(loginData, "openId", "");
                        if (!TextUtils.isEmpty(openId) && !"null".equals(openId)) {
                            // Same account, or no account yet on the local save: fetch directly. A
                            // player-started login counts as a client request and asks the client
                            // to cover its save; a cloud-save auto login does neither.
                            if (TextUtils.isEmpty(localUserData.openId) || openId.equals(localUserData.openId)) {
                                // 本地存档数据的openId为空或者两者openId一致
                                localUserData.openId = openId;
                                syncServiceUserCloudStorageAction(!autoLogin, !autoLogin);// 非云存档自动登录时，视为客户端请求并覆盖本地存档
                            } else {
                                // 两个openId不一致, 登录了新的账号
                                String message = ResourceUtil.getString(activity, "ul_cloud_storage_new_account_message", "检测到您登录了新的账号，将会覆盖本地存档(可能导致未及时上传存档丢失)，是否继续？");
                                String action_sure = ResourceUtil.getString(activity, "ul_cloud_storage_continue", "继续");
                                String action_cancel = ResourceUtil.getString(activity, "ul_cloud_storage_exit", "退出");
                                // A different account: the player either discards the local save
                                // and syncs the new account, or exits keeping the old account.
                                DialogHelper.getInstance().showDialog(activity, message, action_sure, action_cancel,
                                        // 继续 = 清除本地存档, 使用新账号同步服务器存档
                                        new DialogHelper.OnActionListener() {
                                            @Override
                                            public void onAction(View v) {
                                                // Wipes the stored save, starts a blank save owned
                                                // by the new openId and drops the old server copy
                                                // before fetching. If that fetch fails, no
                                                // old-account copy remains for the timer to compare
                                                // against.
                                                LocalStorage.write(activity, getLocalStorageKey(), null);// 清空存档
                                                localUserData = UserDataParser.parse("{}");
                                                localUserData.openId = openId;
                                                serviceUserData = null;
                                                saveLocalStorage();
                                                syncServiceUserCloudStorageAction(!autoLogin, !autoLogin);
                                            }
                                        },
                                        // 退出
                                        new DialogHelper.OnActionListener() {
                                            @Override
                                            public void onAction(View v) {
                                                // Restores the old account's openId in the manager
                                                // before quitting.
                                                NorroViaManager.setOpenId(localUserData.openId);// 保留旧账号的openId后退出
                                                NorroViaManager.exitGame();
                                            }
                                        });
                            }
                            return;
                        }
                    }
                }
                // Counts as a failed fetch even when nothing is queued, so repeated failed logins
                // push the counter toward maxFailCount.
                syncFailCallback.accept("登录失败");
            }
        });
        // 按当前cop配置启动定时上传
        onCopChanged();
    }

    /**
     * 同步上传本地存档，游戏内本地调用先判断是否已经同步存档, 再判断存档是否有变化
     *
     * @param callback 回调
     */
    private void syncUploadLocalCloudStorage(final ValueCallback<Boolean> callback) {
        // Upload path for a set command with immediately=1. It makes the same checks as
        // onTimerLoop, but each refusal answers false through the callback.
        ULLog.info(LOG_TAG, "syncUploadLocalCloudStorage");
        if (!cloudStorageEnabled) {
            ULLog.info(LOG_TAG, "syncUploadLocalCloudStorage:isStart:false");
            // 没有开启存档功能
            callback.accept(false);
            return;
        }
        if (!isSyncCloudStorage) {
            ULLog.info(LOG_TAG, "syncUploadLocalCloudStorage:isSyncCloudStorage:false");
            // 同步存档成功，才可上传
            callback.accept(false);
            return;
        }
        if (serviceUserData == null) {
            ULLog.info(LOG_TAG, "syncUploadLocalCloudStorage:isStart:serviceUserData:null");
            callback.accept(false);
            return;
        }
        if (localUserData != null && serviceUserData != null && localUserData.toJson().equals(serviceUserData.toJson())) {
            ULLog.info(LOG_TAG, "syncUploadLocalCloudStorage:no change");
            callback.accept(false);
            return;
        }
        // Local 4 is stored and sent as 5, as in onTimerLoop.
        localUserData.version++;
        saveLocalStorage();
        setUserCloudStorage(callback);
    }

    @Override
    public String onJsonAPI(String json) {
        // Parses a client command of the form {cmd, data}; invalid JSON returns null. Results go
        // back asynchronously through NorroViaManager, and each reply echoes the client's userData
        // string. The return value is null on every path.
        JsonObject obj;
        try {
            obj = JsonObject.readFrom(json);
        } catch (Exception e) {
            ULLog.error(LOG_TAG, "onJsonAPI:json错误:" + json);
            return null;
        }
        String cmd = ULTool.getJsonString(obj, "cmd", "");
        JsonObject data = ULTool.getJsonObject(obj, "data", null);
        final String userData = ULTool.getJsonString(data, "userData", "");
        switch (cmd) {
            case "/c/getUserCloudStorage":
                // Replies code 1 with the save content when a UserData arrives, and code 0 when
                // the value is null, as after a failed forced sync.
                syncServiceUserCloudStorage(new ValueCallback<UserData>() {
                    @Override
                    public void accept(UserData value) {
                        JsonObject res = new JsonObject();
                        res.set("userData", userData);
                        if (value != null) {
                            res.set("code", 1);
                            res.set("msg", "获取成功");
                            res.set("data", value.content);
                        } else {
                            res.set("code", 0);
                            res.set("msg", "获取失败");
                        }
                        NorroViaManager.sendJsonRpcResult("/c/getUserCloudStorageResult", res, true);
                    }
                });
                break;
            case "/c/getUserCloudStorageByChannelUid":// 根据渠道uid获取渠道存档
                final String channelUid = ULTool.getJsonString(data, "channelUid", "");
                // An empty channelUid is refused at once with code 0, sent on the same result
                // command a fetch uses.
                if (TextUtils.isEmpty(channelUid)) {
                    JsonObject res = new JsonObject();
                    res.set("code", 0);
                    res.set("msg", "channelUid不能为空");
                    res.set("userData", userData);
                    NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", res);
                    break;
                }
                getUserCloudStorageByChannelUid(channelUid, new ResultCallback<String, String>() {
                    @Override
                    public void accept(String value, String err) {
                        ULLog.info(LOG_TAG, "getUserCloudStorageByChannelUid:data:" + value);
                        JsonObject res = new JsonObject();
                        res.set("userData", userData);
                        if (!TextUtils.isEmpty(err)) {
                            res.set("code", 0);
                            res.set("msg", "获取失败:" + err);
                        } else {
                            // A fetch without error gives the save JSON, or empty text when the
                            // server reported code 2.
                            UserData uData = UserDataParser.parse(value);
                            res.set("code", 1);
                            res.set("msg", "获取成功");
                            res.set("data", uData.content);
                        }
                        NorroViaManager.JsonRpcCall("/c/getUserCloudStorageByChannelUidResult", res);
                    }
                });
                break;
            case "/c/userLogin":
                ULLog.info(LOG_TAG, "拦截设置云存档请求");
                // Set commands are dropped from now until a client-started sync succeeds and
                // clears this flag.
                blockSetRequest = true;
                break;
            case "/c/setUserCloudStorage":
                if (blockSetRequest) {
                    ULLog.error(LOG_TAG, "isBlockSetRequest:" + blockSetRequest);
                    // While blocked, the set is dropped without any result reply.
                    return null;
                }
                String content = ULTool.getJsonString(data, "data", "");
                // The content is stored locally even before a sync; it reaches the server only
                // through a later upload check.
                if (localUserData != null) {
                    localUserData.content = content;
                }
                saveLocalStorage();
                String immediately = ULTool.getJsonString(data, "immediately", "0");// 立即上传存档
                // Without immediately=1, the reply is code 1 right after the local write; the
                // timer, pause or resume uploads it later.
                if ("1".equals(immediately)) {
                    ULLog.info(LOG_TAG, "立即上传存档");
                    syncUploadLocalCloudStorage(new ValueCallback<Boolean>() {
                        @Override
                        public void accept(Boolean value) {
                            ULLog.info(LOG_TAG, "立即上传存档:" + value);
                            JsonObject res = new JsonObject();
                            res.set("userData", userData);
                            // False covers disabled, not yet synced, no change, missing parameters,
                            // a request error and a save the server refused.
                            if (value) {
                                res.set("code", 1);
                                res.set("msg", "立即上传，设置成功");
                            } else {
                                res.set("code", 0);
                                res.set("msg", "立即上传，设置失败");
                            }
                            NorroViaManager.sendJsonRpcResult("/c/setUserCloudStorageResult", res, true);
                        }
                    });
                } else {
                    JsonObject res = new JsonObject();
                    res.set("code", 1);
                    res.set("userData", userData);
                    res.set("msg", "设置成功");
                    NorroViaManager.sendJsonRpcResult("/c/setUserCloudStorageResult", res, true);
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public void onInitModule() {
        ULLog.info(LOG_TAG, "onInitModule");
        timer = new Timer();
        // These settings live in static fields, so they are shared by all instances and kept until
        // the next init overwrites them.
        activity = NorroViaManager.getActivity();
        baseUrl = ULTool.getCopString("s_sdk_cloud_storage_base_url", "https://gamedata.example");
        gameId = ULConfig.getGameId();
        storageId = ULTool.getCopString("s_sdk_cloud_storage_id", "");
        channelId = ULTool.getCopString("s_sdk_cloud_storage_channel_id", "0");
        // An empty channel setting falls back to the general cop channel, which also defaults to
        // 0.
        if (TextUtils.isEmpty(channelId)) {
            channelId = ULTool.getCopString("cop_channel_id", "0");
        }
        secret = ULTool.getCopString("s_sdk_cloud_storage_secret", "");
        // Order matters: the timer must exist before registerEventListeners runs onCopChanged, and
        // channelId must be set before loadLocalStorageCompat builds the v7 key.
        registerEventListeners();
        loadLocalStorageCompat();
    }

    @Override
    public void onDisposeModule() {
        ULLog.info(LOG_TAG, "onDisposeModule");
        // One last change check and upload on dispose, then the upload loop stops.
        onTimerLoop();
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    @Override
    public JsonObject declareUserCloudStorageSupport(JsonObject data) {
        // Marks support on the caller's object; the return value is null.
        data.set("isSupportUserCloudStorage", true);
        return null;
    }

    @Override
    public String onLoginOutResult(String jsonStr) {
        // Logout resets the sync flag, the server copy, the fail counter and the token, and stores
        // a blank save, so the next get command fetches again. Parse errors are ignored.
        try {
            JsonObject obj = JsonObject.readFrom(jsonStr);
            String cmd = ULTool.getJsonString(obj, "cmd", "");
            switch (cmd) {
                case "/c/loginOutResult":
                    ULLog.info(LOG_TAG, cmd);
                    isSyncCloudStorage = false;
                    serviceUserData = null;
                    getUserCloudStorageFailCount = 0;
                    token = "";
                    localUserData = UserDataParser.parse("{}");// 重置本地用户数据
                    saveLocalStorage();// 清除存档用户数据
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // 检查并上传存档
        onTimerLoop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查并上传存档
        onTimerLoop();
    }
}
