// Stand-in for Google Play services' GooglePlayServicesRepairableException: declared by
// PlacePicker.IntentBuilder.build, never thrown by the stand-in. Not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
