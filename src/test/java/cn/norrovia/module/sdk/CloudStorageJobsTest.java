/*
 * Each test drives the cloud save through the JSON commands a game sends. It then checks what the
 * game receives, what LocalStorage holds and what game.server holds. A new Game is built before
 * each test and closed after it. The tests expect each accepted upload to raise the held version
 * by one, and they wait on that version to know an upload landed.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.LocalStorage;

/** One test a job of the cloud save, driven as the game drives the SDK. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobsTest {

    private Game game;

    @Before
    public void setUp() throws Exception {
        game = new Game();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * Builds a save in the shape UserDataParser reads, without uploadTime.
     */
    private static JsonObject save(int version, String content, String openId) {
        return new JsonObject().add("openId", openId).add("version", version).add("content", content);
    }

    /**
     * Sends a get and returns the result message that answers it.
     */
    private JsonObject get(String userData) {
        game.send("/c/getUserCloudStorage", new JsonObject().add("userData", userData));
        return game.next("/c/getUserCloudStorageResult");
    }

    /**
     * Only builds the command data, and callers send it; immediately "1" asks for an upload now,
     * and "0" leaves it for later.
     */
    private JsonObject set(String content, String immediately) {
        return new JsonObject().add("data", content).add("immediately", immediately);
    }

    @Test
    public void startMovesTheV7SaveAndDeclaresSupport() {
        // A save stored under the key for cloud storage id 7, which start is expected to move out
        // of that key, since the cop below sets s_sdk_cloud_storage_id to 7.
        LocalStorage.write(game.activity.get(), "CloudStorage_Key_7_0", save(2, "v7 progress", "").toString());
        game.cacheOpenId("p1");
        game.start(game.cop().add("s_sdk_cloud_storage_id", "7"));

        // The first message is the support declaration, with isSupportUserCloudStorage true.
        assertTrue(game.next("/c/declareUserCloudStorageSupport").getBoolean("isSupportUserCloudStorage", false));
        // LocalStorage.read calls back before returning, so this assertion really runs inside the
        // test.
        LocalStorage.read(game.activity.get(), "CloudStorage_Key_7_0", value -> assertEquals("", value));
        assertEquals("v7 progress", get("g").getString("data", null));
    }

    @Test
    public void getSyncsOnceAndAnswersEveryWaiter() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(3, "server progress", "p1"));
        game.cacheOpenId("p1");
        game.start(game.cop());

        // Both gets are sent before any answer arrives. Each waiter is expected to be answered in
        // order with code 1 and the server content, from exactly one server request.
        game.send("/c/getUserCloudStorage", new JsonObject().add("userData", "first"));
        game.send("/c/getUserCloudStorage", new JsonObject().add("userData", "second"));
        for (String userData : new String[]{"first", "second"}) {
            JsonObject result = game.next("/c/getUserCloudStorageResult");
            assertEquals(userData, result.getString("userData", null));
            assertEquals(1, result.getInt("code", 0));
            assertEquals("server progress", result.getString("data", null));
        }
        assertEquals(1, game.server.requests.get());
    }

    private void startWithConflict() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(5, "server progress", "p1").add("uploadTime", 1234));
        game.cacheOpenId("p1");
        game.start(game.cop());
        // A local change not yet uploaded, then a get; with the server holding version 5, the get
        // is expected to raise the conflict dialog.
        game.send("/c/setUserCloudStorage", set("local progress", "0"));
        game.send("/c/getUserCloudStorage", new JsonObject());
    }

    @Test
    public void conflictNoKeepsTheLocalSaveAndUploadsIt() {
        startWithConflict();
        // Choosing "否" keeps the local save: the game gets it back, and it is uploaded as version
        // 6, one above the server's 5.
        game.click("否");

        assertEquals("local progress", game.next("/c/getUserCloudStorageResult").getString("data", null));
        Game.waitFor(() -> game.held("p1").getInt("version", 0) == 6);
        assertEquals("local progress", game.held("p1").getString("content", null));
    }

    @Test
    public void conflictYesTakesTheServerSave() {
        startWithConflict();
        game.click("是");

        // uploadTime 1234 is 1 s and 234 ms after the epoch, so the dialog text is expected to
        // show ":01:234)".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(":01:234)"));
        assertEquals("server progress", game.next("/c/getUserCloudStorageResult").getString("data", null));
    }

    @Test
    public void channelUidGetsThatSaveAndAnEmptyOneIsRefusedAtOnce() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "uid-9", save(1, "channel progress", "uid-9"));
        game.start(game.cop());

        // An empty channelUid is answered at once: the result is already counted right after send,
        // with code 0.
        game.send("/c/getUserCloudStorageByChannelUid", new JsonObject().add("channelUid", ""));
        assertEquals(1, game.count("/c/getUserCloudStorageByChannelUidResult"));
        assertEquals(0, game.next("/c/getUserCloudStorageByChannelUidResult").getInt("code", -1));

        game.send("/c/getUserCloudStorageByChannelUid", new JsonObject().add("channelUid", "uid-9"));
        JsonObject result = game.next("/c/getUserCloudStorageByChannelUidResult");
        assertEquals(1, result.getInt("code", 0));
        assertEquals("channel progress", result.getString("data", null));
    }

    @Test
    public void setImmediatelyUploadsAndReportsIt() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "uid-9", save(1, "channel progress", "uid-9"));
        game.cacheOpenId("p1");
        game.start(game.cop());
        get("sync");
        // looking up another account's save leaves this account's upload token alone
        game.send("/c/getUserCloudStorageByChannelUid", new JsonObject().add("channelUid", "uid-9"));
        game.next("/c/getUserCloudStorageByChannelUidResult");

        // With the account synced, an immediate set is expected to succeed and put the content on
        // the server.
        game.send("/c/setUserCloudStorage", set("level 4", "1"));
        assertEquals(1, game.next("/c/setUserCloudStorageResult").getInt("code", 0));
        assertEquals("level 4", game.held("p1").getString("content", null));

        // another device uploaded a newer save first, so the server refuses this one
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(9, "other device", "p1"));
        game.send("/c/setUserCloudStorage", set("level 5", "1"));
        assertEquals(0, game.next("/c/setUserCloudStorageResult").getInt("code", -1));
    }

    @Test
    public void setAfterLoginIsDroppedUntilTheClientSyncSucceeds() {
        game.start(game.cop());
        game.signIn.account = "p1";
        game.send("/c/userLogin", new JsonObject().add("userData", "{}"));

        // Before coverLocalStorage arrives, the set gets no answer at all: send returns null, and
        // no result message follows even after the sync.
        assertNull(game.send("/c/setUserCloudStorage", set("too early", "0")));
        game.next("/c/coverLocalStorage");
        assertEquals(0, game.count("/c/setUserCloudStorageResult"));
        // After the sync, the same command succeeds with code 1.
        game.send("/c/setUserCloudStorage", set("after sync", "0"));
        assertEquals(1, game.next("/c/setUserCloudStorageResult").getInt("code", 0));
    }

    @Test
    public void clientLoginOfTheFirstAccountSyncsAndCoversTheLocalSave() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(2, "server progress", "p1"));
        game.start(game.cop());
        game.signIn.account = "p1";
        game.send("/c/userLogin", new JsonObject().add("userData", "{}"));

        // The first account to log in gets the server save pushed to it as coverLocalStorage.
        assertEquals("server progress", game.next("/c/coverLocalStorage").getString("data", null));
    }

    private void loginAnotherAccount() {
        // p1 is the cached account with a local change; logging in as p2 is expected to raise a
        // dialog offering continue or exit.
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p2", save(1, "p2 progress", "p2"));
        game.cacheOpenId("p1");
        game.start(game.cop());
        game.send("/c/setUserCloudStorage", set("p1 progress", "0"));
        game.signIn.account = "p2";
        game.send("/c/userLogin", new JsonObject().add("userData", "{}"));
    }

    @Test
    public void newAccountContinueSyncsItWithAnEmptyLocalSave() {
        loginAnotherAccount();
        // "继续" continues with p2, whose server save then covers the local one.
        game.click("继续");

        assertEquals("p2 progress", game.next("/c/coverLocalStorage").getString("data", null));
    }

    @Test
    public void newAccountExitRestoresTheOldOpenIdAndExits() {
        loginAnotherAccount();
        // "退出" is expected to restore p1 as the open id and leave the Activity finishing.
        game.click("退出");

        assertEquals("p1", NorroViaManager.getOpenId());
        assertTrue(game.activity.get().isFinishing());
    }

    @Test
    public void aChangedSaveIsUploadedOnPauseUntilCopTurnsItOff() throws Exception {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(4, "server progress", "p1"));
        game.cacheOpenId("p1");
        game.start(game.cop());
        get("sync");

        // The server holds version 4; the immediate set makes it 5, and the pause upload of level
        // 6 makes it 6.
        game.send("/c/setUserCloudStorage", set("level 5", "1"));
        // a change made while that upload is on its way goes up on pause
        game.send("/c/setUserCloudStorage", set("level 6", "0"));
        // Both sets are answered before the pause.
        game.next("/c/setUserCloudStorageResult");
        game.next("/c/setUserCloudStorageResult");
        game.activity.pause();
        Game.waitFor(() -> game.held("p1").getInt("version", 0) == 6);
        assertEquals("level 6", game.held("p1").getString("content", null));

        // off before resuming, as resume's check may come before the pause upload's answer
        NorroViaManager.updateCop(game.cop().add("i_sdk_cloud_storage_mode", 0));
        game.activity.resume();
        game.send("/c/setUserCloudStorage", set("level 7", "0"));
        int requests = game.server.requests.get();
        game.activity.pause();
        // With mode 0 the pause must not reach the server; waiting 300 ms gives a stray upload
        // time to show up in the request count.
        Thread.sleep(300);
        assertEquals(requests, game.server.requests.get());
    }

    @Test
    public void logoutClearsTheLocalSaveAndTheNextGetSyncsAgain() {
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(1, "first", "p1"));
        game.signIn.account = "p1";
        // i_sdk_cloud_storage_auto_login 1 lets the first get sync p1 without a /c/userLogin
        // command.
        game.start(game.cop().add("i_sdk_cloud_storage_auto_login", 1));
        assertEquals("first", get("g1").getString("data", null));

        game.signIn.logout();
        // After logout, the stored save parses to empty content.
        LocalStorage.read(game.activity.get(), "NORROVIA_CloudStorage",
                value -> assertEquals("", UserDataParser.parse(value).content));
        // A newer server save shows that the next get syncs again instead of reusing a cached
        // copy.
        game.server.hold(Game.GAME_ID, Game.CHANNEL, "p1", save(2, "second", "p1"));
        assertEquals("second", get("g2").getString("data", null));
    }
}
