/*
 * Static holders for the current GPS position and a selected place, shared across the app; both
 * are null until assigned.
 */
package com.evverex.hire.localguide.library;

import com.google.android.gms.maps.model.LatLng;

public class StatusVariables {
    public static LatLng locationGPS;
    public static SelectedLocation selectedLocation;

    public class SelectedLocation {
        public String city;
        public double longitude;
        public double latitude;
    }
}
