// Stand-in for Google Play services' Place: the members the app reads. Not the real library.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();

    CharSequence getAddress();

    CharSequence getName();
}
