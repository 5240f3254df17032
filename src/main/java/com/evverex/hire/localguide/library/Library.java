/*
 * Static helpers used across the app. They build and show alert dialogs, geocode between
 * coordinates and place names, parse and format ISO-8601 dates, and convert dp to pixels. They
 * also load JSON from raw resources, validate emails, format distances, read the app version, look
 * up resource ids, hash to MD5 hex and parse times of day. Several helpers take the context from
 * MyApplication instead of a parameter. getDistanceInStringFromMe reads
 * StatusVariables.locationGPS, so that must be set first. Most lookups catch exceptions and return
 * a fallback: an empty string, null, the raw input, an empty JSON object or "0.1".
 */
package com.evverex.hire.localguide.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.util.TypedValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.MyApplication;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Library {


    /**
     * Builds and shows a one-button dialog and returns it, so the caller can dismiss it later.
     * Unlike the two- and three-button variants below, the title is passed to setTitle without a
     * null check.
     */
    public static AlertDialog securedAlert(final android.content.Context app, final String message, final String buttonLabel,
                                           final String title, boolean cancelable,
                                           DialogInterface.OnClickListener clickListener) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(app);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setPositiveButton(buttonLabel, clickListener);
        alertDialogBuilder.setCancelable(cancelable);

        return alertDialogBuilder.show();

    }


    /**
     * Shows a dialog with a positive and a negative button. The title and the cancel listener are
     * applied only when non-null. The dialog is shown but not returned, so callers cannot dismiss
     * it from code.
     */
    public static void securedAlertOkAnnulla(final android.content.Context app, final String message,
                                             final String buttonOkLabel, final String buttonCancelLabel, final String title, boolean cancelable,
                                             DialogInterface.OnClickListener clickListenerOk,
                                             DialogInterface.OnClickListener clickListenerCancel,
                                             DialogInterface.OnCancelListener clickListenerDismiss) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(app);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setMessage(message).setPositiveButton(buttonOkLabel, clickListenerOk)
                .setNegativeButton(buttonCancelLabel, clickListenerCancel);

        alertDialogBuilder.setCancelable(cancelable);
        if (clickListenerDismiss != null) {
            alertDialogBuilder.setOnCancelListener(clickListenerDismiss);
        }
        alertDialogBuilder.show();

    }

    /**
     * Works like securedAlertOkAnnulla, but adds a third, neutral button that uses buttonNeutral
     * as its label and clickListenerNeutral as its handler.
     */
    public static void securedAlertOkAnnullaNeutral(final android.content.Context app, final String message,
                                                    final String buttonOkLabel, final String buttonCancelLabel, final String title, boolean cancelable,
                                                    DialogInterface.OnClickListener clickListenerOk,
                                                    DialogInterface.OnClickListener clickListenerCancel,
                                                    DialogInterface.OnCancelListener clickListenerDismiss, String buttonNeutral,
                                                    DialogInterface.OnClickListener clickListenerNeutral) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(app);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setMessage(message).setPositiveButton(buttonOkLabel, clickListenerOk)
                .setNegativeButton(buttonCancelLabel, clickListenerCancel).setNeutralButton(buttonNeutral, clickListenerNeutral);

        alertDialogBuilder.setCancelable(cancelable);
        if (clickListenerDismiss != null) {
            alertDialogBuilder.setOnCancelListener(clickListenerDismiss);
        }
        alertDialogBuilder.show();

    }


    /**
     * Reverse-geocodes to the first match only. onlyCity takes precedence over cityCountry, and
     * when both are false every address line is joined. The result is "" when nothing matches,
     * when onlyCity is set and the locality is null, or when the geocoder throws.
     */
    public static String getCityFromLocation(final double latitude,
                                             final double longitude, boolean onlyCity, boolean cityCountry) {
        String cityFound = "";

        try {

            Geocoder gcd = new Geocoder(MyApplication.getAppContext(), Locale
                    .getDefault());


            List<Address> addresses = gcd.getFromLocation(latitude, longitude,
                    1);

            if (addresses.size() > 0) {
                Address address = addresses.get(0);

                if (onlyCity) {
                    String city = address.getLocality();
                    if (city != null) {
                        cityFound = city;
                    }
                } else if (cityCountry) {
                    cityFound = address.getLocality() + " (" + address.getCountryName() + ")";
                } else {
                    String temp;
                    int i = 0;
                    // Reads address lines from index 0 upward until getAddressLine returns null,
                    // adding ", " after each one. For example, lines "A" and "B" give "A, B, "
                    // before trimming.
                    do {
                        temp = address.getAddressLine(i);
                        if (temp != null) {
                            cityFound += temp + ", ";
                        }
                        i++;
                    } while (temp != null);
                    // Trims the trailing separator. When no line was found, the string is still
                    // empty and is left as is.
                    if (cityFound.endsWith(", ")) {
                        cityFound = cityFound.substring(0, cityFound.length()-2);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityFound;
    }

    /**
     * Forward-geocodes a place name to the first match's coordinates. It returns null when nothing
     * matches or when the lookup throws.
     */
    public static LatLng getLocationFromCity(String city) {
        LatLng location = null;
        try {
            Geocoder gcd = new Geocoder(MyApplication.getAppContext(), Locale
                    .getDefault());

            List<Address> addresses = gcd.getFromLocationName(city, 1);

            if (addresses.size() > 0) {
                Address obj = addresses.get(0);
                location = new LatLng(obj.getLatitude(), obj.getLongitude());

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * If parsing or formatting throws, the raw string is returned unchanged, so a caller always
     * gets something it can display.
     */
    public static String convertRawDateToReadableDate(String rawValue, boolean longDate, Context context) {

        String valueFinal = rawValue;
        try {
            Date date = getDateObjectFromISO8601(rawValue);
            valueFinal = convertRawDateToReadableDate(date, longDate, context);

        } catch (Exception e) {
        }
        return valueFinal;
    }

    /**
     * Uses the date format from the device's locale and settings. When longDate is true it appends
     * the device time format after a space.
     */
    public static String convertRawDateToReadableDate(Date date, boolean longDate, Context context) {

        String valueFinal = DateFormat.getDateFormat(context).format(date);
        if (longDate) {
            valueFinal += " " + DateFormat.getTimeFormat(context).format(date);
        }
        return valueFinal;
    }

    /**
     * Reads fields by fixed positions, so the input must follow yyyy-MM-dd, optionally with a time
     * HH:mm:ss at positions 11 to 18. Any failure in the fixed-position parsing returns null
     * rather than throwing.
     */
    public static Date getDateObjectFromISO8601(String iso8601Date) {
        Date date = null;
        try {
            int year = Integer.parseInt(iso8601Date.substring(0, 4));
            int month = Integer.parseInt(iso8601Date.substring(5, 7));
            int day = Integer.parseInt(iso8601Date.substring(8, 10));
            int hour, minute, sec;
            hour = minute = sec = 0;

            // A string of exactly 10 characters holds only a date and keeps the time 00:00:00. A
            // length from 11 to 18 throws inside substring, and the method then returns null.
            if (iso8601Date.length() >= 11) {
                hour = Integer.parseInt(iso8601Date.substring(11, 13));
                minute = Integer.parseInt(iso8601Date.substring(14, 16));
                sec = Integer.parseInt(iso8601Date.substring(17, 19));
            }

            TimeZone tz = TimeZone.getDefault();

            // A trailing Z or z means GMT. Otherwise the text after position 19 is searched for an
            // offset, and if none is found the device's default zone is kept.
            if (iso8601Date.endsWith("Z") || iso8601Date.endsWith("z")) {
                tz = TimeZone.getTimeZone("GMT");
            } else {
                try {
                    String timeZoneSubString = iso8601Date.substring(19);
                    // '+' is searched for first. If there is none, the last '-' is used, so a
                    // suffix like "-05:00" gives the zone "GMT-05:00".
                    int timeZonePos = timeZoneSubString.indexOf("+");
                    if (timeZonePos == -1) {
                        timeZonePos = timeZoneSubString.lastIndexOf("-");
                    }
                    if (timeZonePos != -1) {
                        String timeZoneString = timeZoneSubString.substring(
                                timeZonePos, timeZoneSubString.length());
                        tz = TimeZone.getTimeZone("GMT" + timeZoneString);
                    }
                } catch (Exception e) {
                }
            }
            Calendar cal = Calendar.getInstance(tz);
            // Calendar months are zero-based, hence month - 1.
            cal.set(year, month - 1, day, hour, minute, sec);
            // getInstance starts from the current time, so the milliseconds are cleared; otherwise
            // equal inputs could give different Dates.
            cal.set(Calendar.MILLISECOND, 0);
            date = cal.getTime();
        } catch (Exception e) {
        }

        return date;
    }

    /**
     * Scales by the display density and truncates. For example, 50 dp at density 2.0 gives 100,
     * and 11 dp at density 1.5 gives 16.5, truncated to 16.
     */
    public static int getPixelFromDp(int dp) {
        Resources resources = MyApplication.getAppContext().getResources();

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Parse JSON from R.raw
     *
     * @param idResource
     * @return the parsed JSON, or an empty object node on failure
     */
    @NonNull
    public static JsonNode getJsonFromRaw(int idResource) {
        JsonNode node;

        try {
            Resources res = MyApplication.getAppContext().getResources();

            InputStream inputStream = res.openRawResource(idResource);

            node = Constants.objectMapper.readTree(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            node = Constants.objectMapper.createObjectNode();
        }
        return node;
    }


    /**
     * Null or empty input returns false before the platform's email pattern is matched against the
     * whole string.
     */
    public static boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * A null location gives a fixed default coordinate instead of null, so callers always get a
     * LatLng.
     */
    public static LatLng getLatLngFromLocation(Location location) {
        LatLng latLng;
        if (location == null) {
            latLng = new LatLng(41.890215, 12.4918038);
        } else {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }

    /**
     * Measures from StatusVariables.locationGPS. Under 1200 m the distance is truncated to whole
     * metres, so 850.7 gives "850 mt". From 1200 m up it is shown in km with one decimal in the
     * default locale, so 2345 gives "2.3 km" (or "2,3 km" in a comma-decimal locale).
     */
    public static String getDistanceInStringFromMe(double lat, double lon) {
        String s;
        float[] results = new float[1];
        Location.distanceBetween(StatusVariables.locationGPS.latitude, StatusVariables.locationGPS.longitude, lat, lon, results);
        if (results[0] < 1200) {
            int dist = (int) results[0];
            s = dist + " mt";
        } else {
            float dist = results[0] / 1000;
            String distS = String.format(Locale.getDefault(), "%.1f", dist);
            s = distS + " km";
        }

        return s;

    }

    /**
     * Returns the installed package's versionName. If the package lookup fails, it returns "0.1".
     */
    public static String getCurrentAppVersionName() {
        String versionName = "0.1";
        try {
            versionName = MyApplication.getApplication().getPackageManager().getPackageInfo(MyApplication.getApplication().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Resolves a resource id from its name and type in the app's own package. getIdentifier
     * returns 0 when no such resource exists.
     */
    public static int getIdByName(String name, String type) {
        return MyApplication.getAppContext().getResources().getIdentifier(
                name,
                type,
                MyApplication.getAppContext().getPackageName());
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
     * bytes as two lowercase hex digits, giving 32 characters. It returns null only when MD5 is
     * unavailable.
     */
    @Nullable
    public static String md5(String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0-255, so -1 becomes "ff" rather
                // than "ffffffff". The loop then pads single digits: byte 10 gives "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads hours from positions 0-1 and minutes from 3-4, as in "HH:mm"; shorter or non-numeric
     * input throws. The day is always the same fixed one, so two results differ only by time of
     * day.
     */
    public static Date getDateFromTime(String time) {
        String hourS = time.substring(0, 2);
        String minutesS = time.substring(3, 5);

        int hour = Integer.parseInt(hourS);
        int minutes = Integer.parseInt(minutesS);

        Calendar calendar = Calendar.getInstance();
        calendar.set(2016, Calendar.NOVEMBER, 29, hour, minutes, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

}
