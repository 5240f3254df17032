// Stand-in for the Facebook SDK's LoginManager: logs in at once with a token for one local
// account. Not the real library.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

/**
 * The token is "EAAstandin." + base64url (no padding) of the JSON {id, email, name, first_name,
 * last_name} of the local account.
 */
public class LoginManager {

    private static final String ID = "200000000000000001";
    private static final String EMAIL = "traveller.fb@localhost";
    private static final String NAME = "Local Facebook Traveller";
    private static final String FIRST_NAME = "Local";
    private static final String LAST_NAME = "Facebook Traveller";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback gets the results of later logins; it replaces any earlier one.
     */
    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Makes the local account's token current and posts onSuccess to the registered callback on
     * the main looper. No activity is started.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = new AccessToken(token(), ID);
        AccessToken.setCurrentAccessToken(token);
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onSuccess(new LoginResult(token));
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String token() {
        String payload = "{\"id\":\"" + ID + "\""
                + ",\"email\":\"" + EMAIL + "\""
                + ",\"name\":\"" + NAME + "\""
                + ",\"first_name\":\"" + FIRST_NAME + "\""
                + ",\"last_name\":\"" + LAST_NAME + "\"}";
        return "EAAstandin." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }
}
