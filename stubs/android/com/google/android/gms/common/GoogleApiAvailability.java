// Stand-in for Google Play services' GoogleApiAvailability: the stand-in services are always
// there, so no error ever needs resolving. Not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private static final String LICENSE_INFO =
            "This build uses a stand-in for Google Play services, so it carries no Google Play "
                    + "services licence text.\n\n"
                    + "Open-source libraries used by this app:\n\n"
                    + "Android Support Library - Apache License 2.0\n"
                    + "Volley - Apache License 2.0\n"
                    + "Retrofit - Apache License 2.0\n"
                    + "OkHttp - Apache License 2.0\n"
                    + "Jackson - Apache License 2.0\n"
                    + "FloatingSearchView - Apache License 2.0\n"
                    + "AutofitTextView - Apache License 2.0\n"
                    + "KeyboardVisibilityEvent - Apache License 2.0\n"
                    + "Android Image Cropper by Edmodo - Apache License 2.0\n\n"
                    + "Apache License 2.0: http://www.apache.org/licenses/LICENSE-2.0\n";

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always {@link ConnectionResult#SUCCESS}: the stand-in services are part of the app.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * False: there is no Play services app that the user could install or update here.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Shows nothing and returns false, as no error can be resolved.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return "SUCCESS";
        }
        return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return LICENSE_INFO;
    }
}
