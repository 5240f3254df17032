// Stand-in for the Facebook SDK's FacebookSdk: remembers the application context, nothing else.
// Not the real library.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
