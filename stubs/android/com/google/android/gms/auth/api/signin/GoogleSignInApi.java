// Stand-in for Google Play services' GoogleSignInApi: sign-in answers with a token for ONE local
// account. Not the real library.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The sign-in intent carries the local account's id token in its extra "idToken". The real Play services app would answer the intent with the signed-in account;
 * here the caller (a test, or the launcher) hands the same intent back as the activity result.
 * <p>
 * The id token is an unsigned JWT: base64url(header) + "." + base64url(payload) + "." (no
 * padding, empty signature); the payload holds iss "stand-in", sub, email, name, given_name,
 * family_name and picture.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final String EXTRA_ID_TOKEN = "idToken";

    private static final String SUB = "100000000000000000001";
    private static final String EMAIL = "traveller@localhost";
    private static final String NAME = "Local Traveller";
    private static final String GIVEN_NAME = "Local";
    private static final String FAMILY_NAME = "Traveller";
    private static final String PICTURE = "http://localhost:18089/uploads/google-local.png";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_ID_TOKEN, idToken());
        return intent;
    }

    /**
     * Success when the intent carries an account; failure for null or an intent without one.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID_TOKEN)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * Nothing to do: the stand-in keeps no signed-in session, each sign-in intent carries the
     * account.
     */
    public void signOut(GoogleApiClient client) {
    }

    private static String idToken() {
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = "{\"iss\":\"stand-in\""
                + ",\"sub\":\"" + SUB + "\""
                + ",\"email\":\"" + EMAIL + "\""
                + ",\"name\":\"" + NAME + "\""
                + ",\"given_name\":\"" + GIVEN_NAME + "\""
                + ",\"family_name\":\"" + FAMILY_NAME + "\""
                + ",\"picture\":\"" + PICTURE + "\"}";
        return base64Url(header) + "." + base64Url(payload) + ".";
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
