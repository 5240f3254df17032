// Stand-in for the Facebook SDK's AppEventsLogger: no events are sent anywhere.
// Not the real library.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
