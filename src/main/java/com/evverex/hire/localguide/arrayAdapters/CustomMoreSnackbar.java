/*
 * Shows a dialog for a map marker that sits along the bottom of the screen and offers two actions.
 * Both click handlers read the marker's tag as a JSON object, start an activity, and then dismiss
 * the dialog. The drive/walk row passes a navigation URI built from the tag's gps coordinates to
 * DriveToInterstitial. The rate/review row opens Ratings with the tag's guid and title, plus the
 * activity's current rating when one exists.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.Marker;
import com.evverex.hire.localguide.DriveToInterstitial;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Ratings;
import com.evverex.hire.localguide.library.Constants;

public class CustomMoreSnackbar {


    public static void showSnackbarPoiMore(HomeMapCategory baseActivity, final Marker selectedMarker){
        final Dialog dialog = new Dialog(baseActivity);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View snackView = inflater.inflate(R.layout.poi_more_options, null);

        dialog.setContentView(snackView);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(null);
        // The params are copied from the window only after show(), then set to full width, content
        // height and bottom gravity, so the dialog shows as a bar along the lower edge. The null
        // background drawable set above removes the dialog's default frame.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);

        View driveWalk = snackView.findViewById(R.id.driveWalk);
        driveWalk.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View view)  {
                    // The marker's tag must be an ObjectNode holding a gps object with lat and
                    // lon, because this handler has no catch around the reads.
                    ObjectNode categoryData = (ObjectNode) selectedMarker.getTag();
                    ObjectNode loc = (ObjectNode)categoryData.get("gps");
                    double lat = loc.get("lat").asDouble();
                    double lng = loc.get("lon").asDouble();
                    Intent intent = new Intent(baseActivity,DriveToInterstitial.class);
                    // With lat 45.5 and lon 9.2 the extra is "google.navigation:q=45.5,9.2";
                    // Java's double-to-string conversion decides the digits.
                    intent.putExtra("uri","google.navigation:q=" + lat + "," + lng);
                    baseActivity.startActivityForResult(intent,123);
                    dialog.dismiss();
                 }
             });

        View rateReview = snackView.findViewById(R.id.rateReview);
        rateReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)  {
                    Intent intent = new Intent(baseActivity,Ratings.class);
                    // A failure while serializing the rating or reading guid and title is only
                    // logged. Ratings still opens with whatever extras were added before the
                    // failure. The ratings extra is added only when the activity holds a current
                    // rating.
                    try{
                        ObjectNode itemMapData = (ObjectNode) selectedMarker.getTag();
                        if( baseActivity.currentRating != null )
                            intent.putExtra("ratings", Constants.objectMapper.writeValueAsString(baseActivity.currentRating));
                        intent.putExtra("idCategory", itemMapData.get("guid").asText());
                        intent.putExtra("title", itemMapData.get("title").asText());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    baseActivity.startActivityForResult(intent, 123);
                    dialog.dismiss();
                }
        });
    }

}
