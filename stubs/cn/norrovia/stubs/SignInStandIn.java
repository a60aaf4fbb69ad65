/*
 * Stand-in for the channel sign-in (a channel login is not rebuilt): answers the SDK's
 * eventOnUserLogin with eventOnUserLoginCallback for the account set here, and reports a logout
 * through the SDK's logout entry.
 */
package cn.norrovia.stubs;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.base.NorroViaManager;
import kit.event.bus.Event;
import kit.event.bus.EventBus;

public class SignInStandIn {

    /** the account that signs in; null or empty makes the login fail */
    public String account;

    public SignInStandIn() {
        EventBus.getInstance().addListener("eventOnUserLogin", 0, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                login((JsonObject) event.data);
            }
        });
    }

    private void login(JsonObject request) {
        JsonObject result = new JsonObject();
        if (request.get("userData") != null) {
            result.set("userData", request.get("userData"));
        }
        if (account == null || account.isEmpty()) {
            result.set("code", 0);
        } else {
            NorroViaManager.setOpenId(account);
            result.set("code", 1);
            result.set("loginData", new JsonObject().add("openId", account));
        }
        EventBus.getInstance().dispatchEvent("eventOnUserLoginCallback", result);
    }

    public void logout() {
        NorroViaManager.setOpenId("");
        NorroViaManager.onLoginOutResult("{\"cmd\":\"/c/loginOutResult\"}");
    }
}
