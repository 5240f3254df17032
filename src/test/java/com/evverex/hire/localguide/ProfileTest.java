/*
 * Robolectric tests of the profile screen, the profile picture change and becoming a guide: each
 * signs in, drives the screen through its views, and then checks what LoginManager holds once the
 * screen finishes. Credentials and the text and alert helpers come from AccountTest, and server
 * state is set up beforehand through call() where a test needs it.
 */
package com.evverex.hire.localguide;

import static com.evverex.hire.localguide.AccountTest.EMAIL;
import static com.evverex.hire.localguide.AccountTest.PW;
import static com.evverex.hire.localguide.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.auth.api.Auth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13 (profile, picture) and job 20 (become a guide). */
public class ProfileTest extends AppTest {

    /**
     * Sets the text of an EditText found by id; the cast fails if the view is not one.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Job 13: the profile from the menu saves names, nickname, a description per language, sharing and guide. */
    @Test
    public void profileFromTheMenuSavesEverything() throws Exception {
        String token = registerAndLogin(EMAIL, PW, "Ann");
        // Before the app logs in, the server stores only a German description for usr1, so the
        // profile opens in German.
        call("{\"entity\":\"user\",\"method\":\"update\",\"id\":\"usr1\",\"data\":{\"translations\":{\"de\":{\"description\":\"Hallo\"}}},"
                + "\"auth\":{\"access_token\":\"" + token + "\",\"provider\":\"internal\"}}");
        appLogin(EMAIL, PW);
        HomeMapCategory home = AccountTest.home(this);
        shadowOf(home).clickMenuItem(R.id.action_profile);
        CreateProfile profile = next(home, CreateProfile.class);
        // The first language with a description is the one shown and edited.
        assertEquals("Hallo", text(profile, R.id.tourDescription));
        // The label names the language of the description being shown.
        assertEquals("Beschreibung auf Deutsch", text(profile, R.id.tourTitleDescription));
        type(profile, R.id.profileFirstName, "Ann");
        type(profile, R.id.profileLastName, "Berg");
        type(profile, R.id.publicNick, "annb");
        // flag1 switches to English, which has an empty description; after "Hello" is typed, flag2
        // goes back to German and "Hallo" is still there, so each language's text is kept while
        // switching.
        profile.findViewById(R.id.flag1).performClick();
        assertEquals("", text(profile, R.id.tourDescription));
        type(profile, R.id.tourDescription, "Hello");
        profile.findViewById(R.id.flag2).performClick();
        assertEquals("Hallo", text(profile, R.id.tourDescription));
        ((Switch) profile.findViewById(R.id.want_be_guide)).setChecked(true);
        // Sharing photo and name is already checked.
        assertTrue(((CheckBox) profile.findViewById(R.id.sharePhotoAndName)).isChecked());
        profile.findViewById(R.id.saveProfile).performClick();
        waitFor(profile::isFinishing);

        JsonNode info = LoginManager.getInstance().getInfoLogin();
        assertEquals("Ann Berg annb", info.get("firstName").asText() + " " + info.get("lastName").asText() + " " + info.get("publicNick").asText());
        // Translations and languages are both expected in the order en, de.
        assertEquals("{\"en\":{\"description\":\"Hello\"},\"de\":{\"description\":\"Hallo\"}}", info.get("translations").toString());
        assertEquals("[\"en\",\"de\"]", info.get("languages").toString());
        assertTrue(info.get("sharePhotoAndName").asBoolean() && info.get("everybodyCanConnectWithMe").asBoolean());
        assertTrue(LoginManager.getInstance().isUserAGuide());
    }

    /** Names and nickname are mandatory, and back stays blocked until a nickname is saved. */
    @Test
    public void profileNeedsNamesAndASavedNickname() {
        // The Google sign-in intent's idToken is used as the access token, and login is expected
        // to return 0.
        String token = Auth.GoogleSignInApi.getSignInIntent(null).getStringExtra("idToken");
        LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.GOOGLE, token);
        assertEquals(0, LoginManager.getInstance().login());
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class).setup().get();
        // Back before any save is refused with a toast, and the screen stays open.
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.youHaveToSaveProfile), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        // An empty last name brings up the mandatory-fields alert and nothing is saved.
        type(profile, R.id.profileLastName, "");
        profile.findViewById(R.id.saveProfile).performClick();
        assertEquals(profile.getString(R.string.nameLastNamePublickNickMandatory), AccountTest.alert());
        type(profile, R.id.profileLastName, "Traveller");
        profile.findViewById(R.id.saveProfile).performClick();
        waitFor(profile::isFinishing);
        // The nickname read back after this save is "Local Traveller".
        assertEquals("Local Traveller", LoginManager.getInstance().getNickName());
        CreateProfile again = Robolectric.buildActivity(CreateProfile.class).setup().get();
        // Once a nickname has been saved, back closes the screen.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /**
     * Change picture: the camera's photo (its answer may be an empty intent) or a picked image goes
     * to the crop; the cropped one is uploaded and set, and the server then serves it.
     */
    @Test
    public void pictureIsPickedCroppedUploadedAndServed() throws Exception {
        registerAndLogin(EMAIL, PW, "Ann");
        appLogin(EMAIL, PW);
        // Read permission lets the picked image file be opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class).setup().get();
        profile.findViewById(R.id.changePicture).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's first initial intent is the camera, which carries the output Uri in
        // EXTRA_OUTPUT.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // An empty result intent is taken as the camera's answer, so the crop starts with the
        // camera output path.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Intent cameraCrop = shadowOf(profile).getNextStartedActivity();
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), cameraCrop.getStringExtra("path"));
        File png = File.createTempFile("picture", ".png");
        // An 80x60 PNG in a temp file feeds the picked-image branch through its file Uri.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        CropImage crop = next(profile, CropImage.class);
        // The image must load before ok is pressed.
        waitFor(() -> ((ImageView) crop.findViewById(R.id.ImageView_image)).getDrawable() != null);
        crop.findViewById(R.id.ok).performClick();
        assertTrue(crop.isFinishing());
        // The crop's result code and intent go back to the profile, which uploads the image; the
        // test waits until "picture" appears in the login info.
        shadowOf(profile).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> LoginManager.getInstance().getInfoLogin().has("picture"));

        String picture = LoginManager.getInstance().getInfoLogin().get("picture").asText();
        // The URL must lie under serverUrl + "/uploads/", and fetching it must return 200 with a
        // non-empty body.
        assertTrue(picture, picture.startsWith(profile.getString(R.string.serverUrl) + "/uploads/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(picture).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getInputStream().readAllBytes().length > 0);
    }

    /** Job 20: a tourist becomes a guide from the menu. */
    @Test
    public void becomeAGuideFromTheMenu() throws Exception {
        registerAndLogin(EMAIL, PW, "Ann");
        appLogin(EMAIL, PW);
        HomeMapCategory home = AccountTest.home(this);
        // The menu opens the guide screen; its button finishes the screen and marks the user as a
        // guide.
        shadowOf(home).clickMenuItem(R.id.action_become_guide);
        AreYouTravelGuide guide = next(home, AreYouTravelGuide.class);
        guide.findViewById(R.id.becomeGuide).performClick();
        waitFor(guide::isFinishing);
        assertTrue(LoginManager.getInstance().isUserAGuide());
    }
}
