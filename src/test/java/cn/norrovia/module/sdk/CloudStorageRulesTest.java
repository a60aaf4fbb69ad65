/*
 * These tests check the failure side of the SDK's cloud storage. Each test calls firstGet, which
 * builds a fresh Game against a local CloudSaveServer on a loopback port, stores a local save, and
 * reads the answer to the first get. The assertions cover several cases: a failed sync answers the
 * local save with code 1, or code 0 when the force flag is set; failures stop further requests
 * until logout; a wrong or empty secret, a dead server and a truncated reply all count as
 * failures; and a malformed command changes nothing. Only one Game is alive at a time, and
 * tearDown stops the last one.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.stubs.CloudSaveServer;
import cn.norrovia.utils.LocalStorage;

/** The failure rules, server answers and bad input that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageRulesTest {

    /**
     * The current test's Game. firstGet replaces it after closing the previous one, so no earlier
     * loopback server keeps running.
     */
    private Game game;

    /**
     * Stops only the server of the last Game. Every earlier Game was already closed by firstGet.
     */
    @After
    public void tearDown() {
        game.close();
    }

    /** starts a fresh game, the cop values changed by extra, with a local save, and answers its first get */
    private JsonObject firstGet(String openId, JsonObject extra) throws Exception {
        // A test may call firstGet several times. Closing here stops the previous server before a
        // new one takes a port.
        if (game != null) {
            game.close();
        }
        game = new Game();
        // The openId is written before start, so the SDK finds it already stored when it starts.
        game.cacheOpenId(openId);
        JsonObject cop = game.cop();
        // Members of extra add or replace cop keys. For example, "wrong" for
        // s_sdk_cloud_storage_secret replaces SECRET, so the server's query check rejects every
        // request.
        for (JsonObject.Member member : extra) {
            cop.set(member.getName(), member.getValue());
        }
        game.start(cop);
        // Gives the failure path a local save to fall back to.
        game.send("/c/setUserCloudStorage", new JsonObject().add("data", "local progress"));
        return get();
    }

    private JsonObject get() {
        game.send("/c/getUserCloudStorage", new JsonObject());
        return game.next("/c/getUserCloudStorageResult");
    }

    @Test
    public void aFailedSyncAnswersTheLocalSaveUnlessForced() throws Exception {
        // The openId is empty here, and the test asserts that the answer is code 1 carrying the
        // local save.
        JsonObject result = firstGet("", new JsonObject());
        assertEquals(1, result.getInt("code", 0));
        assertEquals("local progress", result.getString("data", null));

        // With the force flag set to 1, the same failed first get is asserted to answer code 0.
        JsonObject forced = new JsonObject().add("i_sdk_cloud_storage_force_sync_successfully", 1);
        assertEquals(0, firstGet("", forced).getInt("code", -1));
    }

    @Test
    public void afterMaxFailuresNoRequestIsSentUntilLogout() throws Exception {
        // Every request fails on the secret and the limit is 2. The first get makes request 1 and
        // the next get makes request 2. A third get must send nothing, so the count stays 2.
        firstGet("p1", new JsonObject().add("s_sdk_cloud_storage_secret", "wrong").add("i_sdk_cloud_storage_max_failCount", 2));
        get();
        assertEquals(2, game.server.requests.get());
        get();
        assertEquals(2, game.server.requests.get());

        // logout clears the openId and reports the logout. The openId is cached again, and one
        // more request (3) must then reach the server.
        game.signIn.logout();
        game.cacheOpenId("p1");
        get();
        assertEquals(3, game.server.requests.get());
    }

    @Test
    public void wrongSecretUnreachableServerCutReplyAndMissingSecretTakeTheFailurePath() throws Exception {
        // forced is changed in place by set and remove below, so its settings carry over from step
        // to step.
        JsonObject forced = new JsonObject().add("i_sdk_cloud_storage_force_sync_successfully", 1);
        assertEquals(0, firstGet("p1", forced.set("s_sdk_cloud_storage_secret", "wrong")).getInt("code", -1));
        // The server counts a request before checking the secret, so the one rejected request
        // still shows as 1.
        assertEquals(1, game.server.requests.get());

        // Port 0 takes a free port. Stopping the server leaves a base URL that nothing listens on.
        CloudSaveServer closed = new CloudSaveServer(0, Game.SECRET);
        closed.stop();
        forced.set("s_sdk_cloud_storage_secret", Game.SECRET).set("s_sdk_cloud_storage_base_url", closed.baseUrl());
        assertEquals(0, firstGet("p1", forced).getInt("code", -1));

        // a reply cut off after the code byte is a failure, not "no save on the server"
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler announces a one-byte body and writes only that byte, so the HTTP exchange
        // itself completes normally.
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        cut.start();
        forced.set("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + cut.getAddress().getPort());
        assertEquals(0, firstGet("p1", forced).getInt("code", -1));
        cut.stop(0);

        // With the base URL removed, cop() points at game.server again. The empty secret must then
        // fail without any request reaching that server.
        forced.remove("s_sdk_cloud_storage_base_url").set("s_sdk_cloud_storage_secret", "");
        assertEquals(0, firstGet("p1", forced).getInt("code", -1));
        assertEquals(0, game.server.requests.get());
    }

    @Test
    public void aCommandThatIsNotJsonChangesNothing() throws Exception {
        firstGet("p1", new JsonObject());
        // The count is taken before the bad command, so any message it caused would show as a
        // change.
        int received = game.received.size();

        // The string lacks its closing brace, so it is not valid JSON. onJsonAPI is asserted to
        // return null for it.
        assertNull(NorroViaManager.onJsonAPI("{\"cmd\":\"/c/setUserCloudStorage\""));
        assertEquals(received, game.received.size());
        // The stored save is parsed and must still hold the content written by firstGet.
        LocalStorage.read(game.activity.get(), "NORROVIA_CloudStorage",
                value -> assertEquals("local progress", UserDataParser.parse(value).content));
    }
}
