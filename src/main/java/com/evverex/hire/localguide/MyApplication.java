/*
 * Application object that stores itself and its application context in static fields on creation,
 * so other code can reach them, and a local broadcast manager, through static getters. Startup
 * also initialises the Facebook SDK and activates app event logging.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class MyApplication extends MultiDexApplication {

    private static Context context;
    private static MyApplication application = null;

    public boolean appDeath = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getAppContext returns null and getBroadcastManager has no context to
        // bind to.
        MyApplication.context = getApplicationContext();
        MyApplication.application = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    public static MyApplication getApplication() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so classes from secondary dex files can load during startup.
        MultiDex.install(this);
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }
}
