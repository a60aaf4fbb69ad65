/*
 * Game is the fixture the tests drive the SDK through. Its constructor resets the static SDK state
 * an earlier test left behind: each module's timer is cancelled and the event bus listeners are
 * cleared. It then starts a CloudSaveServer on a free loopback port, builds a Robolectric
 * Activity, and registers a fresh SignInStandIn. cacheOpenId must run before start, which hands
 * the SDK a callback that records each message raw and parsed. send passes commands straight to
 * onJsonAPI, while next and click poll through waitFor, which keeps running the main looper so
 * posted work and network results arrive. close stops only the server.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.eclipsesource.json.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.stubs.CloudSaveServer;
import cn.norrovia.stubs.SignInStandIn;
import cn.norrovia.utils.LocalStorage;
import kit.event.bus.EventBus;

/**
 * Plays the game's part for the tests and the example: the server replacement on a loopback
 * port, the game's Activity, the SDK started from it, the sign-in stand-in, and every message
 * the game receives.
 */
class Game {

    /**
     * The server keys saves by gameId, channelId and userId. held finds an upload only if the SDK
     * sent this gameId and channel.
     */
    static final String GAME_ID = "1001";
    static final String CHANNEL = "0";
    /**
     * The server and cop() get the same secret, so requests pass the server's secret check unless
     * a test overrides it.
     */
    static final String SECRET = "test-secret";

    final CloudSaveServer server;
    final ActivityController<Activity> activity;
    final SignInStandIn signIn;
    /**
     * next removes a message once it is matched, so each message is consumed only once. The
     * copy-on-write list lets the SDK's callback add while a loop iterates a snapshot.
     */
    final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** every message as the game received it */
    final List<String> received = new CopyOnWriteArrayList<>();

    Game() throws Exception {
        // the event bus and the SDK's modules are static and outlive a test in the same JVM
        for (Object module : (List<?>) field(NorroViaManager.class, "modules").get(null)) {
            ((Timer) field(ULCloudStorage.class, "timer").get(module)).cancel();
        }
        ((Map<?, ?>) field(EventBus.class, "listeners").get(EventBus.getInstance())).clear();
        // Port 0 picks a free port. baseUrl reads the port actually bound.
        server = new CloudSaveServer(0, SECRET);
        // setup() moves the Activity through create, start and resume before the SDK is given it.
        activity = Robolectric.buildActivity(Activity.class).setup();
        signIn = new SignInStandIn();
    }

    /** the cop values pointing the module at the server replacement */
    JsonObject cop() {
        return new JsonObject().add("s_sdk_cloud_storage_base_url", server.baseUrl()).add("s_sdk_cloud_storage_secret", SECRET);
    }

    /** an openId left by an earlier run of the game */
    void cacheOpenId(String openId) {
        LocalStorage.write(activity.get(), "NORROVIA_OpenId", openId);
    }

    Game start(JsonObject cop) {
        JsonObject config = new JsonObject().add("gameId", GAME_ID).add("cop", cop);
        // Each message is kept twice: raw in received, so a test can count everything that
        // arrived, and parsed in messages for next and count.
        NorroViaManager.start(activity.get(), config, message -> {
            received.add(message);
            messages.add(JsonObject.readFrom(message));
        });
        return this;
    }

    String send(String cmd, JsonObject data) {
        // Returns onJsonAPI's direct answer. Replies that arrive later come through the callback
        // instead.
        return NorroViaManager.onJsonAPI(new JsonObject().add("cmd", cmd).add("data", data).toString());
    }

    /** the data of the next message of that cmd, taken off the list */
    JsonObject next(String cmd) {
        // A one-element array lets the lambda hand back the match, since a lambda can only capture
        // effectively final locals.
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject message : messages) {
                // Matches are found in arrival order, so repeated calls take the messages of one
                // cmd oldest first.
                if (cmd.equals(message.get("cmd").asString())) {
                    messages.remove(message);
                    found[0] = message.get("data").asObject();
                    return true;
                }
            }
            return false;
        });
        // This is non-null here, because waitFor either returned after a match or failed the test.
        return found[0];
    }

    long count(String cmd) {
        // Counts only messages that next has not yet taken.
        return messages.stream().filter(m -> cmd.equals(m.get("cmd").asString())).count();
    }

    JsonObject held(String userId) {
        // Returns null when nothing is held for that user under GAME_ID and CHANNEL.
        return server.held(GAME_ID, CHANNEL, userId);
    }

    /** clicks the button of that text on the dialog shown, as a player would */
    void click(String text) {
        // Waits until the latest dialog exists and is showing, so a dialog posted later on the
        // main looper is not missed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is checked before the negative. getText returns a CharSequence, so
        // contentEquals compares the text rather than the object.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                // Running the looper after the click lets work posted by the button's listener
                // happen before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /** runs the UI thread's queue until done, for up to ten seconds */
    static void waitFor(BooleanSupplier done) {
        // The deadline is ten seconds from the first call.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so done sees the effect of any tasks queued
            // since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads, such as HTTP calls, time to post their
                // results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void close() {
        // The SDK, the Activity and the bus listeners stay as they are. The next Game's
        // constructor resets the static parts.
        server.stop();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        // setAccessible lets private fields be read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
