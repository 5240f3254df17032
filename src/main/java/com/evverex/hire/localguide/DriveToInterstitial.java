package com.evverex.hire.localguide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Hands the navigation uri of the "uri" extra (e.g. "google.navigation:q=45.1,9.2") to the app
 * that views it, then closes.
 */
public class DriveToInterstitial extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("uri");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        finish();
    }
}
