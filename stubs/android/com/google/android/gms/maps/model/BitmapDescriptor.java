// Stand-in for Google Play services' BitmapDescriptor: keeps the Bitmap it was made from.
// Not the real library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only: the bitmap the marker would show.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
