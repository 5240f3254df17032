/*
 * Holds the session state in a single process-wide instance: login token, user id, email, the
 * server's info object and provider-specific data. The login type is kept as an int in
 * preferences. setAccessTokenAndLoginType must run before login for a network login, because login
 * reads that type together with the stored access token and email. putAccessToken runs login and
 * adds an auth block to request bodies. setInfoLogin updates both the stored and the in-memory
 * info. logout signs out the provider, clears preferences and cache directories, and drops the
 * instance so that the next getInstance starts empty.
 */
package com.evverex.hire.localguide.businessLogic;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.auth.api.Auth;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    /**
     * Set back to null by logout, so getInstance then builds a fresh, empty instance.
     */
    private static LoginManager loginManager = null;
    /**
     * These values are what is stored in the loginType preference and compared in every switch
     * below.
     */
    public static final int GOOGLE = 372;
    public static final int FACEBOOK = 919;
    public static final int NONE = 260;
    public static final int OFFLINE = -10;
    public static final int CUSTOM = 144;

    /**
     * A non-null token is what isLogged treats as logged in, and it makes login return 0 without
     * further work.
     */
    public String loginToken = null;
    /**
     * Sent to Rapi.login; for the password variant of setAccessTokenAndLoginType it holds the
     * password.
     */
    private String accessToken = null;
    private String email = null;
    private String userId = null;
    private ObjectNode customData = null;
    private ObjectNode infoLogin = null;
    private ObjectNode googleData = null;
    private ObjectNode facebookData = null;

    public static LoginManager getInstance() {
        if (loginManager == null)
            loginManager = new LoginManager();
        return loginManager;
    }

    /**
     * Sources are tried in order: the in-memory token, then cached dataLogin in preferences, then
     * a network login with the stored type. Returns 0 on success, the server's errorCode on
     * refusal, and OFFLINE when there is no type or no response. One thread at a time: a caller
     * that waited finds the token and makes no second network login.
     */
    public synchronized int login() {
        int ret = OFFLINE;

        //noinspection VariableNotUsedInsideIf
        if (loginToken != null) {
            ret = 0;
        } else {

            String loginType = null;
            int loginTypeint = SharePreferencesManager.getMe().getGenericInt("loginType");

            // Any stored value other than GOOGLE, FACEBOOK or CUSTOM leaves loginType null, which
            // prevents a network login but not the use of cached dataLogin.
            switch (loginTypeint) {
                case GOOGLE:
                    loginType = "google";
                    break;
                case FACEBOOK:
                    loginType = "facebook";
                    break;
                case CUSTOM:
                    loginType = "internal";
                    break;
            }

            ObjectNode dataLogin = null;
            String storedDataLogin = SharePreferencesManager.getMe().getGenericString("dataLogin");
            if (storedDataLogin != null) {
                try {
                    // Unparseable stored data is ignored, so login falls through to the network
                    // path.
                    dataLogin = (ObjectNode) Constants.objectMapper.readTree(storedDataLogin);
                } catch (IOException ignored) {
                }
            }

            if (dataLogin == null) {
                if (loginType != null) {
                    JsonNode data = Rapi.login(loginType, accessToken, email);
                    if (data != null) {
                        Log.w("Banana", "LoginResult errorCode = " + data.path("errorCode").asInt(0));
                        // A non-zero errorCode is returned as is, and no session fields are set.
                        ret = data.get("errorCode").asInt(0);
                        if (ret == 0) {
                            dataLogin = (ObjectNode) data.get("data");

                            try {
                                // Persisting dataLogin lets later calls, including those after a
                                // restart, skip the network login.
                                SharePreferencesManager.getMe().setGenericString("dataLogin", Constants.objectMapper.writeValueAsString(dataLogin));
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (dataLogin != null) {
                loginToken = dataLogin.get("access_token").asText();
                infoLogin = (ObjectNode) dataLogin.get("info");
                userId = infoLogin.get("id").asText();
                email = infoLogin.get("email").asText();

                // Only the sub-object for the stored login type is picked up; the other provider
                // fields stay as they were.
                switch (loginTypeint) {
                    case GOOGLE:
                        googleData = (ObjectNode) infoLogin.get("google");
                        break;
                    case FACEBOOK:
                        facebookData = (ObjectNode) infoLogin.get("facebook");
                        break;
                    case CUSTOM:
                        customData = (ObjectNode) infoLogin.get("internal");
                        break;
                }
                ret = 0;
            }
        }
        return ret;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * The type is persisted at once, while the token is kept only in memory for the next login
     * call.
     */
    public void setAccessTokenAndLoginType(int loginType, String newAccessToken) {
        this.accessToken = newAccessToken;
        SharePreferencesManager.getMe().setGenericInt("loginType", loginType);
    }

    /**
     * Used for the internal login, where email and password stand in for the provider token.
     */
    public void setAccessTokenAndLoginType(int loginType, String email, String password) {
        this.accessToken = password;
        this.email = email;
        SharePreferencesManager.getMe().setGenericInt("loginType", loginType);
    }

    public int getLoginType() {
        return SharePreferencesManager.getMe().getGenericInt("loginType");
    }

    /**
     * Uses the same mapping as login and returns null for NONE, OFFLINE or an unset value.
     */
    public String getLoginTypeString() {
        String loginType = null;
        switch (SharePreferencesManager.getMe().getGenericInt("loginType")) {
            case GOOGLE:
                loginType = "google";
                break;
            case FACEBOOK:
                loginType = "facebook";
                break;
            case CUSTOM:
                loginType = "internal";
                break;
        }
        return loginType;
    }

    /**
     * Adds an auth block to postData and returns the same object, or returns null. A failed login
     * with no type adds an empty token with provider "internal". A failed login with a type
     * returns null. A successful login with no type also returns null. A successful login with a
     * type adds the token and provider.
     */
    public JSONObject putAccessToken(JSONObject postData) throws JSONException {
        String loginType = getLoginTypeString();
        int ret = login();
        if (ret != 0) {
            if (loginType == null) {
                JSONObject object = new JSONObject();
                object.put("access_token", "");
                object.put("provider", "internal");
                postData.put("auth", object);
            } else {
                postData = null;
            }
        } else {
            if (loginType == null) {
                postData = null;
            } else {
                JSONObject object = new JSONObject();
                object.put("access_token", loginToken);
                object.put("provider", loginType);
                postData.put("auth", object);
            }
        }
        return postData;
    }

    /**
     * Rewrites "info" inside the stored dataLogin when one exists, so a later cached login sees
     * the update; otherwise only memory changes.
     */
    public void setInfoLogin(ObjectNode newInfoLogin) {

        ObjectNode dataLogin = null;
        String storedDataLogin = SharePreferencesManager.getMe().getGenericString("dataLogin");
        if (storedDataLogin != null) {
            try {
                dataLogin = (ObjectNode) Constants.objectMapper.readTree(storedDataLogin);
            } catch (IOException ignored) {
            }
        }

        if (dataLogin != null) {
            dataLogin.set("info", newInfoLogin);
            try {
                SharePreferencesManager.getMe().setGenericString("dataLogin", Constants.objectMapper.writeValueAsString(dataLogin));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        this.infoLogin = newInfoLogin;
    }

    public ObjectNode getInfoLogin() {
        return this.infoLogin;
    }

    public String getFirstName() {
        // Missing fields give an empty string or false through path, but infoLogin must be
        // non-null here; only getNickName and isUserAGuide check for null.
        return this.infoLogin.path("firstName").asText();
    }

    public ObjectNode getFacebookData() {
        return this.facebookData;
    }

    public ObjectNode getGoogleData() {
        return this.googleData;
    }

    public String getLastName() {
        return this.infoLogin.path("lastName").asText();
    }

    public String getNickName() {
        return this.infoLogin == null ? "" : this.infoLogin.path("publicNick").asText();
    }

    public String getDescription() {
        return this.infoLogin.path("description").asText();
    }

    public boolean getTermsAndConditions() {
        return this.infoLogin.path("termsAndConditions").asBoolean();
    }

    public ArrayNode getLanguages() {
        JsonNode languages = this.infoLogin.path("languages");
        ArrayNode tmp;
        // Falls back to a new one-element array holding the device locale's language, which is not
        // written back into infoLogin.
        if (languages.isArray())
            tmp = (ArrayNode) this.infoLogin.path("languages");
        else {
            tmp = Constants.objectMapper.createArrayNode();
            tmp.add(Locale.getDefault().getLanguage());
        }

        return tmp;
    }

    public boolean isUserAGuide() {
        //noinspection SimplifiableIfStatement
        if (this.infoLogin == null) return false;
        // Only userType 2 counts as a guide here; a null infoLogin gives false.
        return this.infoLogin.path("userType").asInt(0) == 2;
    }

    public String getProfilePictureUrl() {
        return getProfilePictureUrl(getLoginType(), this);
    }

    /**
     * A picture field in infoLogin takes precedence. Otherwise the URL depends on the login type:
     * it is built from the Facebook id, taken from the Google data, or set to an empty string for
     * CUSTOM. It is null when there is no provider data or for NONE and unknown types.
     */
    public static String getProfilePictureUrl(int loginType, LoginManager loginManager) {
        String pictureUrl;
        if (loginManager.infoLogin != null) {
            pictureUrl = loginManager.infoLogin.path("picture").asText(null);
            if (pictureUrl != null) return pictureUrl;
        }
        switch (loginType) {
            case FACEBOOK:
                if (loginManager.facebookData == null) return null;
                pictureUrl = "http://graph.facebook.com/v2.7/"
                        + loginManager.facebookData.get("id").asText()
                        + "/picture?width=256&height=256";
                break;
            case GOOGLE:
                if (loginManager.googleData == null) return null;
                pictureUrl = loginManager.googleData.get("picture").asText();
                break;
            case CUSTOM:
                //TODO: Add picture for the custom login
                pictureUrl = "";
                break;
            case NONE:
            default:
                pictureUrl = null;
                break;
        }
        return pictureUrl;
    }

    /**
     * For another user's info, the order is the picture field, then a Facebook id, then the Google
     * picture; the result is null when userInfo is null or none of these is present.
     */
    public static String getProfilePictureUrlFromUserInfo(ObjectNode userInfo) {
        String pictureUrl = null;

        if (userInfo != null) {
            pictureUrl = userInfo.path("picture").asText(null);
            if (pictureUrl != null) return pictureUrl;
        } else {
            return null;
        }


        JsonNode node = userInfo.get("facebook");
        if (node == null) {
            node = userInfo.get("google");
            if (node != null) {
                pictureUrl = node.get("picture").asText();
            }
        } else {
            String providerId = node.get("id").asText();
            pictureUrl = "http://graph.facebook.com/v2.7/"
                    + providerId
                    + "/picture?width=512&height=512";
        }

        return pictureUrl;
    }

    public String getUserId() {
        return this.userId;
    }

    public void logout(HomeMapCategory homeMapCategory) {
        this.loginToken = null;

        // The type is read before it is reset to NONE below, because the switch needs it to choose
        // which provider to sign out from.
        int loginType = getLoginType();

        switch (loginType) {
            case GOOGLE:
                Auth.GoogleSignInApi.signOut(homeMapCategory.mGoogleApiClient);
                break;
            case FACEBOOK:
                com.facebook.login.LoginManager.getInstance().logOut();
                break;
            case CUSTOM:
                // nothing to sign out from
                break;
        }

        SharePreferencesManager.getMe().setGenericInt("loginType", NONE);
        FileManager.emptyDir("messages/");
        FileManager.emptyDir("providers/");

        // Removing dataLogin forces the next login to go to the network.
        SharePreferencesManager.getMe().setGenericString("dataLogin", null);

        // References held to the old instance keep their other fields; only loginToken was
        // cleared.
        loginManager = null;
    }

    public boolean isLogged() {
        return loginToken != null;
    }

    public boolean getEverybodyCanConnectWithMe() {
        // Returns false when the field is missing, as getSharePhotoAndName does.
        return this.infoLogin.path("everybodyCanConnectWithMe").asBoolean(false);
    }

    public boolean getSharePhotoAndName() {
        return this.infoLogin.path("sharePhotoAndName").asBoolean(false);
    }
}
