/*
 * Plays one session as the game would and prints it instead of asserting. It starts the SDK, signs
 * in and waits for the local save to be covered, uploads a save at once and reads it back. It then
 * pauses, stops and destroys the Activity and prints every message the game got and what the
 * server holds.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, printed: start the SDK, sign in, save, load, pause and close.
 * Run with: mvn -B test -Dtest=CloudSaveExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveExample {

    @Test
    public void play() throws Exception {
        Game game = new Game();
        game.start(game.cop());
        game.signIn.account = "player-1";
        game.send("/c/userLogin", new JsonObject().add("userData", "{\"from\":\"menu\"}"));
        game.next("/c/coverLocalStorage");
        // "immediately":"1" asks for an upload right away rather than on pause.
        game.send("/c/setUserCloudStorage", new JsonObject().add("data", "{\"level\":3}").add("immediately", "1").add("userData", "set-1"));
        game.next("/c/setUserCloudStorageResult");
        game.send("/c/getUserCloudStorage", new JsonObject().add("userData", "get-1"));
        game.next("/c/getUserCloudStorageResult");
        game.activity.pause().stop().destroy();
        for (String line : game.received) {
            System.out.println("game <- " + line);
        }
        System.out.println("server holds for player-1: " + game.held("player-1"));
        game.close();
    }
}
