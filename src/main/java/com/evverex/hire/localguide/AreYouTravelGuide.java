/*
 * Lets the signed-in user switch their own account to userType 2 with one button. The tap shows
 * the blocking loading dialog and sends the update from a worker thread. On a non-null response
 * the returned login info is stored and the screen closes; otherwise an error alert appears. Any
 * result from an activity started from here also closes the screen.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import org.json.JSONException;
import org.json.JSONObject;

public class AreYouTravelGuide extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_are_you_travel_guide);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final TextView label = findViewById(R.id.areYouGuideLabelTop);
    label.setText(Html.fromHtml(getString(R.string.RegisterTextAreYouGuide)));

    findViewById(R.id.becomeGuide).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The loading dialog is shown on the UI thread before the request, so further taps are
        // blocked while the call runs off the UI thread.
        startAnimation(null);
        new Thread(new Runnable() {

          @Override
          public void run() {
            JSONObject data = new JSONObject();
            try {
              data.put("userType", 2);
            } catch (JSONException ignored) {}
            // A null response counts as a failed call, and the stored login info is replaced only
            // on success.
            final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
            if(resp != null){
              LoginManager.getInstance().setInfoLogin(resp);
            }
            // Hiding the dialog, finishing and showing the alert all touch the UI, so they are
            // posted back to the main thread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                stopAnimation();
                if(resp != null){
                  finish();
                } else {
                  Library.securedAlert(AreYouTravelGuide.this, getString(R.string.errorContactingServer),
                    getString(R.string.close), getString(R.string.error), false, null);
                }

              }
            });
          }
        }).start();
      }
    });
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Whatever the result, this screen closes once the base handling has run.
    finish();
  }
}
