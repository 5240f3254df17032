/*
 * Lets a user edit their profile (names, public nick, picture, sharing options, guide status and a
 * tour description in six languages) and sends it to the server. onCreate fills the form from
 * LoginManager, falling back to Facebook or Google login data when a name or nick is empty, and
 * wires the flag, switch and save listeners. A picture goes from pickImage to onActivityResult,
 * which copies a gallery pick into the cache or takes the camera file at pathCamera, passes that
 * path to CropImage, and uploads the cropped file. Both saves call Rapi on a worker thread, store
 * the reply back into LoginManager, and stop the animation on the UI thread.
 */
package com.evverex.hire.localguide;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.CircleImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The description for language i lives at profileDescriptionForLanguages[i], its flag at flags[i]
 * and its code at languages[i] in onCreate, so one index means the same language in all three.
 */
public class CreateProfile extends BaseActivity
{
    /**
     * Circular view for the current picture; set from the stored URL in onCreate and replaced
     * after a successful upload.
     */
    private CircleImageView profilePicture;
    /**
     * Request code for the image chooser result; it differs from CROP_IMAGE_REQUEST so
     * onActivityResult can tell the two steps apart.
     */
    private static final int select_photo = 43;
    private static final int CROP_IMAGE_REQUEST = 234;
    /**
     * Absolute path the camera is asked to write its capture to; set by pickImage before each
     * chooser launch and read back in onActivityResult when the result carries no Uri.
     */
    private String pathCamera;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult checks the
     * permission name rather than this code.
     */
    private static final int PERMISSION_REQUEST = 56;

    /**
     * Keeps pathCamera across recreation of the activity; onCreate reads it back under the same
     * "pathCamera" key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("pathCamera", pathCamera);
    }

    /**
     * Opens one chooser offering content pickers for images plus the camera. Each call makes a new
     * random file name in the app's external pictures directory, so an earlier capture is not
     * overwritten. The path is kept in pathCamera because the camera result returns no Uri.
     */
    private void pickImage()
    {

        Intent chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Output file for the camera capture
        File pictures = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A random UUID name with no extension, directly under the pictures directory.
        pathCamera = pictures.getAbsolutePath() + "/" + UUID.randomUUID().toString();

        ArrayList<Intent> intentsList = new ArrayList<>();
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uriImage = Uri.fromFile(new File(pathCamera));
        // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning a
        // thumbnail in the result.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);
        intentsList.add(intentCamera);
        Intent chooserIntent = Intent.createChooser(chooseImageIntent, getString(R.string.choiceImage));
        // EXTRA_INITIAL_INTENTS adds the camera intent to the chooser list next to the apps that
        // answer ACTION_GET_CONTENT.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsList.toArray(new Parcelable[intentsList.size()]));
        // Whichever source the user picks, the result arrives in onActivityResult under
        // select_photo.
        startActivityForResult(chooserIntent, select_photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // The camera's output file outlives this activity while the camera is in front.
            pathCamera = savedInstanceState.getString("pathCamera");
        }
        setContentView(R.layout.activity_create_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle("Profile");

        View changePicture = findViewById(R.id.changePicture);
        changePicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the permission is granted, onRequestPermissionsResult calls pickImage, so
                // the user does not have to tap again.
                if (ActivityCompat.checkSelfPermission(CreateProfile.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(CreateProfile.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                }
                else
                {
                    pickImage();
                }

            }
        });

        ImageLoader mImageLoader = VolleySingleton.getInstance().getImageLoader();

        profilePicture = findViewById(R.id.profilePicture);
        String imageUrl = LoginManager.getInstance().getProfilePictureUrl();
        // Without a stored URL, the default user drawable is shown instead of a network image.
        if (imageUrl != null && imageUrl.length() > 0)
        {
            profilePicture.setImageUrl(imageUrl, mImageLoader);
        }
        else
        {
            profilePicture.setDefaultImageResId(R.drawable.user);
        }


        TextView profileEmail = findViewById(R.id.profileEmail);
        profileEmail.setText(LoginManager.getInstance().getEmail());




        EditText profileFirstName = findViewById(R.id.profileFirstName);
        String firstName = LoginManager.getInstance().getFirstName();
        // First name, last name and nick are each taken from LoginManager first. Only when that
        // value is null or empty is it filled from the FACEBOOK or GOOGLE login data; any other
        // login type leaves it unchanged.
        if (firstName == null || firstName.length() == 0)
        {
            int loginType = LoginManager.getInstance().getLoginType();
            switch (loginType)
            {
                case LoginManager.FACEBOOK:
                    JsonNode fbData = LoginManager.getInstance().getFacebookData();
                    firstName = fbData.get("first_name").asText();
                    break;
                case LoginManager.GOOGLE:
                    JsonNode googleData = LoginManager.getInstance().getGoogleData();
                    firstName = googleData.get("given_name").asText();
                    break;
                default:
                    break;
            }
        }
        profileFirstName.setText(firstName);

        EditText profileLastName = findViewById(R.id.profileLastName);
        String lastName = LoginManager.getInstance().getLastName();
        if (lastName == null || lastName.length() == 0)
        {
            int loginType = LoginManager.getInstance().getLoginType();
            switch (loginType)
            {
                case LoginManager.FACEBOOK:
                    JsonNode fbData = LoginManager.getInstance().getFacebookData();
                    lastName = fbData.get("last_name").asText();
                    break;
                case LoginManager.GOOGLE:
                    JsonNode googleData = LoginManager.getInstance().getGoogleData();
                    lastName = googleData.get("family_name").asText();
                    break;
                default:
                    break;
            }
        }
        profileLastName.setText(lastName);


        EditText publicNick = findViewById(R.id.publicNick);
        String pubNick = LoginManager.getInstance().getNickName();
        // The nick fallback uses the provider's full "name" field, not a separate nickname.
        if (pubNick == null || pubNick.length() == 0)
        {
            int loginType = LoginManager.getInstance().getLoginType();
            switch (loginType)
            {
                case LoginManager.FACEBOOK:
                    JsonNode fbData = LoginManager.getInstance().getFacebookData();
                    pubNick = fbData.get("name").asText();
                    break;
                case LoginManager.GOOGLE:
                    JsonNode googleData = LoginManager.getInstance().getGoogleData();
                    pubNick = googleData.get("name").asText();
                    break;
                default:
                    break;
            }
        }
        publicNick.setText(pubNick);

        final CheckBox termConditionView = findViewById(R.id.termsOfService);

        // setChecked(true) makes the check below always pass, so the terms box always starts
        // ticked and locked. The clickable view beside it opens TermsAndConditions.
        termConditionView.setChecked(true);
        if (termConditionView.isChecked())
        {
            termConditionView.setEnabled(false);
            findViewById(R.id.termsOfServiceClick).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(CreateProfile.this,TermsAndConditions.class);
                    startActivityForResult(intent,123);
                }
            });
        }

        // The notice is visible only for users who are already guides.
        if (LoginManager.getInstance().isUserAGuide())
        {
            findViewById(R.id.youAreGuideYouCannotChange).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.youAreGuideYouCannotChange).setVisibility(View.GONE);
        }

        final Switch iAmGuideSwitch = findViewById(R.id.want_be_guide);
        // For an existing guide the switch starts on and locked, so guide status can be turned on
        // here but not off.
        iAmGuideSwitch.setChecked(LoginManager.getInstance().isUserAGuide());
        if (iAmGuideSwitch.isChecked())
        {
            iAmGuideSwitch.setEnabled(false);
        }

        final CheckBox everybodyCanConnectWithMeView = findViewById(R.id.everybodyCanConnectWithMe);
        everybodyCanConnectWithMeView.setChecked(LoginManager.getInstance().getEverybodyCanConnectWithMe());
        // For guides, both sharing options are locked at their stored values.
        if (LoginManager.getInstance().isUserAGuide())
        {
            everybodyCanConnectWithMeView.setEnabled(false);
        }

        final CheckBox sharePhotoAndNameView = findViewById(R.id.sharePhotoAndName);
        sharePhotoAndNameView.setChecked(LoginManager.getInstance().getSharePhotoAndName());
        if (LoginManager.getInstance().isUserAGuide())
        {
            sharePhotoAndNameView.setEnabled(false);
        }

        final TextView tourTitleLabel = findViewById(R.id.tourTitleDescription);
        final EditText tourDescription = findViewById(R.id.tourDescription);

        // The six flag views must be found before the click listener and the restore loop below
        // use them.
        flags[0] = findViewById(R.id.flag1);
        flags[1] = findViewById(R.id.flag2);
        flags[2] = findViewById(R.id.flag3);
        flags[3] = findViewById(R.id.flag4);
        flags[4] = findViewById(R.id.flag5);
        flags[5] = findViewById(R.id.flag6);


        // Language codes; their order sets the index used for flags, descriptions and the keys of
        // the label JSON.
        final String[] languages = {"en", "de", "fr", "it", "es","zh"};

        // English is marked as selected (pink, with its label) before the stored translations are
        // read; the restore loop below may move the selection.
        flags[0].setAlpha(1.0f);
        flags[0].setBackgroundResource(R.drawable.background_circle_pink);
        // Label texts from a raw resource, keyed by language code.
        ObjectNode tourTitleLabelForLanguages = (ObjectNode) Library.getJsonFromRaw(R.raw.create_profile_labels);
        tourTitleLabel.setText(tourTitleLabelForLanguages.get("en").asText());
        selectedLanguagePosition = 0;

        // Flag click: first saves the editor text into the slot of the language being left, so
        // switching never loses typing. It then repaints every flag (blue and opaque if its text
        // is non-empty, no background and alpha 0.4 otherwise), finds the index of the clicked
        // flag, paints it pink, and loads that language's label and text. Example: typing German
        // text and then tapping the French flag stores the text at index 1, turns flag 1 blue and
        // selects index 2.
        View.OnClickListener onclick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This must run before the repaint so the language just left is coloured by its
                // new text.
                profileDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();

                //Blue for the countries that has info
                for (int i = 0; i < flags.length; i++)
                {
                    ImageView flag = flags[i];
                    if (profileDescriptionForLanguages[i] != null && profileDescriptionForLanguages[i].length() > 0)
                    {
                        flag.setBackgroundResource(R.drawable.background_circle_blue);
                        flag.setAlpha(1.0f);
                    }
                    else
                    {
                        flag.setBackground(null);
                        flag.setAlpha(0.4f);
                    }

                }

                for (int i = 0; i < flags.length; i++)
                {
                    if (view == flags[i])
                    {
                        selectedLanguagePosition = i;
                    }

                }
                // Applied after the loop so the pink of the clicked flag overrides its blue or
                // dimmed state.
                view.setBackgroundResource(R.drawable.background_circle_pink);
                view.setAlpha(1.0f);

                tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[selectedLanguagePosition]).asText());

                tourDescription.setText(profileDescriptionForLanguages[selectedLanguagePosition]);
                // Puts the cursor at the end of the loaded text.
                tourDescription.setSelection(tourDescription.getText().length());
            }
        };

        for (ImageView flag : flags)
        {
            flag.setOnClickListener(onclick);
        }

        // Jackson's path returns a missing node rather than null, and get on it returns null, so a
        // user with no translations gets "" in every slot. This keeps the slots non-null for the
        // length checks below.
        JsonNode translations = LoginManager.getInstance().getInfoLogin().path("translations");
        if (translations != null)
        {
            for (int i = 0; i < languages.length; i++)
            {
                JsonNode translation = translations.get(languages[i]);
                if (translation != null)
                {
                    profileDescriptionForLanguages[i] = translation.get("description").asText();
                }
                else
                {
                    profileDescriptionForLanguages[i] = "";
                }
            }

        }
        // The first language that has a description is selected: pink, its label, and its text in the
        // editor. The other languages with text are shown blue, and empty ones are cleared and
        // dimmed to 0.4.
        boolean state = false;
        for (int i = 0; i < flags.length; i++)
        {
            ImageView flag = flags[i];
            if (profileDescriptionForLanguages[i].length() > 0)
            {
                // When every slot is empty, nothing is selected here: selectedLanguagePosition
                // stays 0 from the earlier setup, the editor stays blank, and all six flags are
                // dimmed.
                if (state == false)
                {
                    flag.setBackgroundResource(R.drawable.background_circle_pink);
                    tourDescription.setText(profileDescriptionForLanguages[i]);
                    selectedLanguagePosition = i;
                    tourTitleLabel.setText(tourTitleLabelForLanguages.get(languages[i]).asText());
                    state = true;
                }
                else
                {
                    flag.setBackgroundResource(R.drawable.background_circle_blue);
                }
                flag.setAlpha(1.0f);
            }
            else
            {
                flag.setBackground(null);
                flag.setAlpha(0.4f);
            }
        }

        // Turning the switch on ticks and locks both sharing options and the terms box. Turning it
        // off unlocks the sharing options, and unlocks terms only if LoginManager reports the
        // terms as not yet accepted. The switch is locked for existing guides, so only non-guides
        // can toggle it.
        iAmGuideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    everybodyCanConnectWithMeView.setChecked(true);
                    sharePhotoAndNameView.setChecked(true);
                    termConditionView.setChecked(true);
                }
                everybodyCanConnectWithMeView.setEnabled(!isChecked);
                sharePhotoAndNameView.setEnabled(!isChecked);
                boolean state = !LoginManager.getInstance().getTermsAndConditions();
                termConditionView.setEnabled(!isChecked && state);
            }
        });

        View saveProfile = findViewById(R.id.saveProfile);
        saveProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The editor text is copied into the array only on flag switches, so the current
                // language is stored here first, before the translations are built.
                profileDescriptionForLanguages[selectedLanguagePosition] = tourDescription.getText().toString();
                final Vector<String> languageCodes = new Vector<>();

                // Builds translations as {code: {"description": text}} plus the list of codes, for
                // non-empty slots only. Example: text in slots 0 and 5 only gives languages
                // ["en","zh"].
                final JSONObject translations = new JSONObject();
                for (int i = 0; i < profileDescriptionForLanguages.length; i++)
                {
                    if (profileDescriptionForLanguages[i] != null && profileDescriptionForLanguages[i].length() > 0)
                    {
                        languageCodes.add(languages[i]);
                        JSONObject current = new JSONObject();
                        try
                        {
                            current.put("description", profileDescriptionForLanguages[i]);
                            translations.put(languages[i], current);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }

                // All view values are read here on the UI thread into final locals, because the
                // worker thread below must not touch views.
                final String firstName = profileFirstName.getText().toString();
                final String lastName = profileLastName.getText().toString();
                final String nickName = publicNick.getText().toString();
                final boolean termsAccepted = termConditionView.isChecked();
                final boolean everybodyCanConnectWithMe = everybodyCanConnectWithMeView.isChecked();
                final boolean sharePhotoAndName = sharePhotoAndNameView.isChecked();
                final boolean isGuide = iAmGuideSwitch.isChecked();
                // An empty first name, last name or nick stops the save with an alert before any
                // network call. Only zero-length strings are rejected.
                if (firstName.length() == 0 || lastName.length() == 0 || nickName.length() == 0)
                {
                    Library.securedAlert(CreateProfile.this, getString(R.string.nameLastNamePublickNickMandatory), getString(R.string.close), getString(R.string.MissingMandatoryFields), false, null);
                    return;
                }
                // The UI-thread callback stops this animation whatever the server returns.
                startAnimation(getString(R.string.savingProfile));
                // Rapi.setUserInfo returns its reply directly, so it is called on a separate
                // thread to keep it off the UI thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject data = new JSONObject();
                        try
                        {
                            data.put("firstName", firstName);
                            data.put("lastName", lastName);
                            data.put("publicNick", nickName);
                            data.put("translations", translations);
                            data.put("termsAndConditions", termsAccepted);
                            data.put("languages", new JSONArray(languageCodes));
                            data.put("sharePhotoAndName", sharePhotoAndName);
                            data.put("everybodyCanConnectWithMe", everybodyCanConnectWithMe);
                            // userType is sent only when the switch is on and the user is not yet
                            // a guide, so saving as an existing guide never sends it again.
                            if (isGuide && LoginManager.getInstance().isUserAGuide() == false)
                            {
                                // 2 = guide user type
                                data.put("userType", 2);
                            }
                        }
                        catch (JSONException e)
                        {

                        }
                        // A null reply counts as failure. A non-null reply replaces the cached
                        // login info, so later LoginManager getters return the saved profile.
                        final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                        if (resp != null)
                        {
                            LoginManager.getInstance().setInfoLogin(resp);
                        }
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopAnimation();
                                if (resp != null)
                                {
                                    // The screen closes only on success; on failure the form stays
                                    // filled so the user can retry.
                                    finish();
                                }
                                else
                                {
                                    Library.securedAlert(CreateProfile.this, getString(R.string.errorContactingServer), getString(R.string.close), getString(R.string.error), false, null);
                                }
                            }
                        });
                    }
                }).start();
            }
        });

    }

    /**
     * Back is refused with a toast while LoginManager holds no nickname. It checks the stored
     * value, not the text field, so a nick that is typed but not saved does not release it.
     */
    @Override
    public void onBackPressed()
    {
        String nickname = LoginManager.getInstance().getNickName();
        if (nickname == null || nickname.length() == 0)
        {
            Toast.makeText(this, R.string.youHaveToSaveProfile, Toast.LENGTH_SHORT).show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * One description per language slot, changed on flag switches and sent to the server only on
     * save.
     */
    private String[] profileDescriptionForLanguages = new String[6];
    /**
     * Index of the language whose text is currently in the editor.
     */
    private int selectedLanguagePosition;
    ImageView[] flags = new ImageView[6];


    /**
     * Handles two steps: select_photo (a gallery or camera result), which leads to CropImage, and
     * CROP_IMAGE_REQUEST (the cropped file), which leads to the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CROP_IMAGE_REQUEST)
        {
            // With no data Intent there is no cropped path, so nothing is uploaded; resultCode is
            // not checked in this branch.
            if (data != null)
            {
                // CropImage returns the cropped file's path under the "path" extra.
                final String path = data.getStringExtra("path");
                startAnimation(getString(R.string.uploadPicture));
                Thread task = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ObjectNode respUserInfo = null;
                        String imageUrl = null;
                        // Upload comes first. Only on success is the returned name made into a
                        // full URL (server URL + "/uploads/" + name) and stored as the user's
                        // "picture" in a second call.
                        final ObjectNode respUpload = Rapi.uploadPicture(new File(path));
                        if (respUpload != null)
                        {
                            imageUrl = respUpload.path("path").asText();
                            imageUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/uploads/" + imageUrl;
                            JSONObject data = new JSONObject();
                            try
                            {
                                data.put("picture", imageUrl);
                            }
                            catch (JSONException e)
                            {
                            }
                            respUserInfo = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                            if (respUserInfo != null)
                            {
                                LoginManager.getInstance().setInfoLogin(respUserInfo);
                            }
                        }
                        final ObjectNode finalRespUserInfo = respUserInfo;
                        final String finalImageUrl = imageUrl;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopAnimation();
                                // The view is updated and the local cropped file deleted only when
                                // both the upload and the profile update succeed; otherwise the
                                // file stays on disk.
                                if (respUpload != null && finalRespUserInfo != null)
                                {
                                    profilePicture.setImageUrl(finalImageUrl, VolleySingleton.getInstance().getImageLoader());
                                    new File(path).delete();
                                }
                            }
                        });
                    }
                });
                task.start();
            }
        }
        else if (requestCode == select_photo)
        {
            // Cancelled or failed picks are ignored.
            if (resultCode == RESULT_OK)
            {
                // A camera capture written to EXTRA_OUTPUT comes back with no data Intent, or one
                // with no Uri, so either with RESULT_OK is taken as the camera branch. The image is
                // then expected at pathCamera, set by the last pickImage call.
                if (data == null || data.getData() == null)
                {
                    Intent intent = new Intent(this, CropImage.class);
                    intent.putExtra("path", pathCamera);
                    startActivityForResult(intent, CROP_IMAGE_REQUEST);
                }
                else
                {
                    try
                    {
                        // The picked Uri is read as a stream and copied into a random-named file
                        // in the cache directory, so CropImage gets a plain path, as in the camera
                        // branch.
                        Uri imageuri = data.getData();
                        InputStream imageStream = getContentResolver().openInputStream(imageuri);
                        if (imageStream != null)
                        {
                            String fullpathFile = getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString();
                            FileOutputStream fos = new FileOutputStream(fullpathFile);

                            byte buffer[] = new byte[1024];
                            int count;

                            // Copies in 1 KB chunks until read returns no more bytes.
                            while ((count = imageStream.read(buffer)) > 0)
                            {
                                fos.write(buffer, 0, count);
                            }
                            fos.close();
                            imageStream.close();
                            Intent intent = new Intent(this, CropImage.class);
                            intent.putExtra("path", fullpathFile);
                            startActivityForResult(intent, CROP_IMAGE_REQUEST);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while opening or copying the Uri shows a toast and does not
                        // start cropping.
                        e.printStackTrace();
                        Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Only the first permission in the result is checked, matching the single-permission request
     * made by the change-picture click. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                pickImage();
            }
        }
    }
}
