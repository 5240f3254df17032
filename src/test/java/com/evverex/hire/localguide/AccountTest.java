package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;
import com.facebook.AccessToken;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12: register, sign in with email, Google or Facebook, log out; LoginManager's rules. */
public class AccountTest extends AppTest {
    static final String EMAIL = "ann@example.com";
    static final String PW = "secret1";
    private static final int[] FIELDS = {R.id.email, R.id.nickName, R.id.password, R.id.retypePassword};

    static HomeMapCategory home(AppTest test) {
        return test.startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
    }

    /** Opens the menu item's dialog. */
    private static AlertDialog dialog(HomeMapCategory home, int item) {
        shadowOf(home).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the values (email, nickname, password, retype; null skips) and returns the fields marked. */
    private static String submit(AlertDialog dialog, String... values) {
        for (int i = 0; i < values.length; i++) {
            EditText field = dialog.findViewById(FIELDS[i]);
            field.setError(null);
            if (values[i] != null) field.setText(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String marked = "";
        for (int i = 0; i < FIELDS.length; i++) {
            if (((EditText) dialog.findViewById(FIELDS[i])).getError() != null) marked += i;
        }
        return marked;
    }

    /** The message of the alert in front, or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog && d.isShowing()
                ? String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()) : null;
    }

    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Job 9: register through the menu, then the app signs in as the new user. */
    @Test
    public void registerFromTheMenuSignsIn() {
        HomeMapCategory home = home(this);
        submit(dialog(home, R.id.action_register), EMAIL, "Ann", PW, PW);
        waitFor(() -> toast(home.getString(R.string.loginDone, EMAIL)));
        assertEquals("Ann", LoginManager.getInstance().getNickName());
    }

    /** Each check marks only its own field, in order; a refused email shows the server's message. */
    @Test
    public void registerChecksFieldsInOrderAndShowsTheServerRefusal() throws Exception {
        registerAndLogin(EMAIL, "other1", "Other");
        HomeMapCategory home = home(this);
        AlertDialog dialog = dialog(home, R.id.action_register);
        assertEquals("0", submit(dialog, "ann@", "An", "12345", "x"));
        assertEquals("1", submit(dialog, EMAIL, null, null, null));
        assertEquals("2", submit(dialog, null, "Ann", null, null));
        assertEquals("3", submit(dialog, null, null, PW, null));
        assertEquals("", submit(dialog, null, null, null, PW));
        waitFor(() -> "This email is already registered".equals(alert()));
        assertEquals(home.getString(R.string.errorRegistering),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(LoginManager.getInstance().isLogged());
    }

    /** Job 10: sign in with email and password from the menu. */
    @Test
    public void signInWithEmailFromTheMenu() throws Exception {
        registerAndLogin(EMAIL, PW, "Ann");
        HomeMapCategory home = home(this);
        submit(dialog(home, R.id.action_signin_email), EMAIL, null, PW);
        waitFor(() -> toast(home.getString(R.string.loginDone, EMAIL)));
        assertTrue(LoginManager.getInstance().isLogged());
    }

    /** A wrong password is refused, said so, and leaves no sign-in type behind. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        registerAndLogin(EMAIL, PW, "Ann");
        HomeMapCategory home = home(this);
        submit(dialog(home, R.id.action_signin_email), EMAIL, null, "wrong-password");
        waitFor(() -> home.getString(R.string.loginRefused).equals(alert()));
        assertFalse(LoginManager.getInstance().isLogged());
        assertEquals(LoginManager.NONE, LoginManager.getInstance().getLoginType());
    }

    /**
     * LoginManager: no session gives an anonymous auth and a refused login none; a session is kept
     * in memory, then in preferences, so a restart comes back signed in without the network.
     */
    @Test
    public void loginComesFromMemoryThenTheCacheThenTheNetwork() throws Exception {
        LoginManager login = LoginManager.getInstance();
        JSONObject anonymous = login.putAccessToken(new JSONObject()).getJSONObject("auth");
        assertEquals("internal", anonymous.getString("provider"));
        assertEquals("", anonymous.getString("access_token"));
        registerAndLogin(EMAIL, PW, "Ann");
        login.setAccessTokenAndLoginType(LoginManager.CUSTOM, EMAIL, "wrong-password");
        assertNull(login.putAccessToken(new JSONObject()));
        appLogin(EMAIL, PW);
        server.stop();
        assertEquals(0, login.login());
        Field instance = LoginManager.class.getDeclaredField("loginManager");
        instance.setAccessible(true);
        instance.set(null, null);
        JSONObject auth = LoginManager.getInstance().putAccessToken(new JSONObject()).getJSONObject("auth");
        assertEquals(login.loginToken, auth.getString("access_token"));
        assertEquals("internal", auth.getString("provider"));
        assertEquals(login.getUserId(), LoginManager.getInstance().getUserId());
    }

    /** Job 11: Google sign-in creates the user; a first login with no nickname opens the profile, filled from Google. */
    @Test
    public void googleSignInOpensTheProfileFilledFromGoogle() {
        HomeMapCategory home = home(this);
        shadowOf(home).clickMenuItem(R.id.action_signin_google);
        Intent signIn = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("traveller@localhost", LoginManager.getInstance().getGoogleData().path("email").asText());
        CreateProfile profile = next(home, CreateProfile.class);
        assertEquals("Local", text(profile, R.id.profileFirstName));
        assertEquals("Traveller", text(profile, R.id.profileLastName));
        assertEquals("Local Traveller", text(profile, R.id.publicNick));
    }

    /** Facebook sign-in fills the profile from Facebook; job 12: log out signs out and empties the caches. */
    @Test
    public void facebookSignInThenLogout() {
        HomeMapCategory home = home(this);
        shadowOf(home).clickMenuItem(R.id.action_signin_facebook);
        File cache = home.getCacheDir();
        waitFor(() -> new File(cache, "messages/sendersIdMessages").exists() && new File(cache, "providers/myProvidersId").exists());
        CreateProfile profile = next(home, CreateProfile.class);
        assertEquals("Local", text(profile, R.id.profileFirstName));
        assertEquals("Facebook Traveller", text(profile, R.id.profileLastName));
        assertEquals("Local Facebook Traveller", text(profile, R.id.publicNick));

        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, new File(cache, "messages").list().length + new File(cache, "providers").list().length);
        assertNull(SharePreferencesManager.getMe().getGenericString("dataLogin"));
        assertEquals(LoginManager.NONE, LoginManager.getInstance().getLoginType());
        assertFalse(LoginManager.getInstance().isLogged());
        assertNull(LoginManager.getInstance().getUserId());
    }

    /** A server call that overlaps a sign-in brings no session back after log out, so the next start is signed out. */
    @Test
    public void logoutSticksWhenAServerCallOverlapsTheSignIn() throws Exception {
        registerAndLogin(EMAIL, PW, "Ann");
        HomeMapCategory home = home(this);
        server.answerLate(400);
        submit(dialog(home, R.id.action_signin_email), EMAIL, null, PW);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        Thread call = new Thread(() -> Rapi.getUserInfo("1", null));
        call.start();
        waitFor(() -> toast(home.getString(R.string.loginDone, EMAIL)));
        shadowOf(home).clickMenuItem(R.id.action_logout);
        call.join();
        server.answerLate(0);
        home(this);
        assertFalse(LoginManager.getInstance().isLogged());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
