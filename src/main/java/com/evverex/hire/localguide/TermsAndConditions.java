package com.evverex.hire.localguide;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Shows the terms and conditions in the layout shared with LibLicense.
 */
public class TermsAndConditions extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition_generic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        TextView termsView = findViewById(R.id.license);
        termsView.setText(R.string.termsText);
        termsView.setMovementMethod(new ScrollingMovementMethod());
    }
}
