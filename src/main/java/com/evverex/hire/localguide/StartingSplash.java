/*
 * Splash screen that sets a default GPS location and waits one second. It then checks for Google
 * Play Services. When they are available, or the user fixes them through the error dialog, it
 * opens HomeMapCategory, passes on any "inbox" extra and closes itself. Both the direct success
 * and the dialog result reach the same onActivityResult branch.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.library.StatusVariables;

public class StartingSplash extends BaseActivity {

    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    private static final int PERMISSION_REQUEST = 1000;
    private String inbox;
    boolean permissionRequested = false;
    boolean playServicesAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Read from the launching intent only so it can be handed on to the next screen.
            inbox = extras.getString("inbox");
        }

        StatusVariables.locationGPS = new LatLng(41.89015, 12.49244);   // Default location (Colosseo)
        // Set here, so the gate in continueStartApplication depends in practice only on Play
        // Services.
        permissionRequested = true;

        // The one-second delay keeps the splash visible before the check runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startRegistrationService();
            }
        }, 1000);

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, error dialog.
     */
    private void startRegistrationService() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            // Calls onActivityResult directly with RESULT_OK so the success path is the same as
            // after a resolved error dialog.
            onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, RESULT_OK, null);
        } else {
            // Short-circuit order: a dialog is tried only for user-resolvable errors, and the
            // toast shows when the error is not resolvable or the dialog could not be shown.
            if (!googleAPI.isUserResolvableError(result) ||
                    !googleAPI.showErrorDialogFragment(
                            this, result, REQUEST_GOOGLE_PLAY_SERVICES)) {

                Toast.makeText(this, googleAPI.getErrorString(result),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // Any other result code leaves the splash on screen with no further step.
                if (resultCode == RESULT_OK) {
                    // Google Play Services has been enabled: we can continue the application
                    playServicesAvailable = true;
                    continueStartApplication();
                }
                break;
        }
    }

    private void continueStartApplication() {
        if (playServicesAvailable && permissionRequested) {
            // Finishing first takes the splash off the back stack, so Back from the next screen
            // does not return here.
            finish();
            Intent intent = new Intent(StartingSplash.this, HomeMapCategory.class);
            if (inbox != null) {
                intent.putExtra("inbox", inbox);
            }
            startActivity(intent);
        }
    }

    /**
     * Push notification handler
     *
     * @param obj PUSH received
     */
    @Override
    protected void handlePushMessage(ObjectNode obj) {
    }
}
