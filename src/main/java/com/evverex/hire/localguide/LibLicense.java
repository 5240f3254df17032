/*
 * Shows the Google Play services open source license text in a scrolling text view under the app's
 * toolbar. It reuses the generic terms layout, reads the license text once in onCreate, and stores
 * the coordinator layout in the field inherited from BaseActivity.
 */
package com.evverex.hire.localguide;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

public class LibLicense extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition_generic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The text is read synchronously while the screen is being created.
        String license = api.getOpenSourceSoftwareLicenseInfo(this);

        TextView licenseView = findViewById(R.id.license);
        licenseView.setText(license);
        // Lets the TextView scroll its own long text when dragged.
        licenseView.setMovementMethod(new ScrollingMovementMethod());
        
    }
}
