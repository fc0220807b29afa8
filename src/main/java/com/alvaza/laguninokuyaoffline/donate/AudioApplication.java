/*
 * Keeps a static application context, set in onCreate, which Android runs before the app's
 * services and activities are created.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the code that has none at hand, such as
 * ConnectivityChecker.isAvailable() and AudioCacheMap.getAppDirectory().
 */
public class AudioApplication extends Application {

    /**
     * Null until onCreate runs; because it is the application context, holding it ties up no
     * activity.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
