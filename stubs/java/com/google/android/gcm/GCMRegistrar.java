/*
 * Stand-in for the GCM client library's registrar (a push service that can't be had here).
 * It keeps the registration id in the app's preferences and hands a new one to the app's
 * GCM service, as the push service would after a registration.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Accepts any device; the GCM library throws when the services framework is missing or Android
     * is too old.
     */
    public static void checkDevice(Context context) {
    }

    /** Throws when the app declares no service for the registration intent. */
    public static void checkManifest(Context context) {
        findService(context);
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Issues a registration id for the sender ids and delivers it to the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        String regId = "reg-" + String.join("-", senderIds) + "-"
                + UUID.nameUUIDFromBytes((context.getPackageName() + System.nanoTime()).getBytes());
        Intent intent = new Intent(ACTION_REGISTRATION).setClassName(context, findService(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static String findService(Context context) {
        Intent query = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            throw new IllegalStateException("No service for " + ACTION_REGISTRATION + " in the manifest");
        }
        return services.get(0).serviceInfo.name;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
