/*
 * Draws a map marker bitmap for a point of interest. The type picks an icon, coloured when there
 * are providers and gray when there are none. The icon is scaled to 50x53 dp and drawn onto a new
 * bitmap, and a white provider count is written over it when the count is positive. SPORT, TOUR
 * and WINERY index both drawable arrays, so the two arrays must list icons in the same order.
 */
package com.evverex.hire.localguide.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;

public class PoiBitmap {
    private final static int SPORT = 0;
    private final static int TOUR = 1;
    private final static int WINERY = 2;

    private final static int[] resourceIdPoi = {R.drawable.poi_sport, R.drawable.poi_tour, R.drawable.poi_winery};
    private final static int[] resourceIdPoiGray = {R.drawable.poi_sport_gray, R.drawable.poi_tour_gray, R.drawable.poi_winery_gray};


    public static Bitmap getBitmapForPoi(String type, int countProviders, BaseActivity mainActivity) {
        int position;

        // Any type other than "sport" or "winery" gets the tour icon. A null type throws, because
        // switching on a null String fails.
        switch (type) {
            case "sport":
                position = SPORT;
                break;
            case "winery":
                position = WINERY;
                break;
            default:
                position = TOUR;
                break;
        }

        int[] arrayId = PoiBitmap.resourceIdPoi;

        // Zero providers selects the gray icons, and the count block below is skipped.
        if (countProviders == 0) {
            arrayId = PoiBitmap.resourceIdPoiGray;
        }

        int height = Library.getPixelFromDp(53);
        int width = Library.getPixelFromDp(50);

        BitmapDrawable bitmapdraw = (BitmapDrawable) mainActivity.getResources().getDrawable(arrayId[position]);
        Bitmap b = bitmapdraw.getBitmap();

        Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, false);
        // Copies the scaled icon onto a new bitmap of the same size and config. The count text is
        // then drawn on this copy, not on the scaled bitmap.
        Bitmap bmOverlay = Bitmap.createBitmap(smallMarker.getWidth(), smallMarker.getHeight(), smallMarker.getConfig());

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(smallMarker, null, new RectF(0, 0, width, height), null);

        if (countProviders > 0) {
            int x = Library.getPixelFromDp(38);
            int y = Library.getPixelFromDp(14);
            String countString = String.valueOf(countProviders);
            // Counts of 10 or more show "9+" and shift left from 38 dp to 35 dp so the wider text
            // fits. For example, 12 draws "9+" at x = 35 dp and y = 14 dp.
            if (countProviders >= 10) {
                countString = "9+";
                x = Library.getPixelFromDp(35);
            }
            int textSize = Library.getPixelFromDp(11);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setFakeBoldText(true);
            paint.setTextSize(textSize);
            canvas.drawText(countString, x, y, paint);
        }

        return bmOverlay;
    }

}
