/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
