/*
 * Registers with GCM using sender ids from the settings JSON, and turns each pushed "notification"
 * extra into a system notification. The sender ids are read lazily and cached per service
 * instance. The title and icon can come from the message, from resources or from settings, and
 * fall back to the app's label and icon. On registration it tells MuseInternal and broadcasts the
 * registration id inside the process.
 */
package com.fensaria.muse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.fensaria.muse.internal.MuseInternal;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM service: registers with the sender ids from the settings and shows
 * received push messages as notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    /**
     * Extra key under which the registration id is put into the ACTION_REGISTERED broadcast.
     */
    public static final String REGISTRATION_ID = "registrationId";
    /**
     * An intent to be broadcasted to subscriber after getting the GCM registration id.
     */
    public static final String ACTION_REGISTERED = LoginActivity.class.getCanonicalName()
            + ".REGISTERED";
    /**
     * Filled on the first getSenderIds call and reused after that.
     */
    private String[] senderIds;
    /**
     * Shared across instances, so each notification gets a new id starting at 1 and none replaces
     * an earlier one.
     */
    private static AtomicInteger notificationId = new AtomicInteger();

    protected JSONObject getSettings(Context context) {
        return MuseInternal.loadSettings(context);
    }

    /**
     * "gcmSenderId" may be a single string or an array; array entries that getString rejects are
     * skipped.
     */
    public static String[] getSenderIds(JSONObject settings) {
        ArrayList<String> ret = new ArrayList<String>();
        Object objSender = settings.opt("gcmSenderId");
        if (objSender instanceof String) {
            ret.add((String)objSender);
        } else if (objSender instanceof JSONArray) {
            JSONArray senders = (JSONArray) objSender;
            for (int i = 0, n = senders.length(); i < n; i++) {
                try {
                    ret.add(senders.getString(i));
                } catch (JSONException jsone) {
                    // do nothing
                }
            }
        } else {
            Log.e(TAG, "gcmSenderID 不是 String 或 JSONArray 因此中斷與 GCM 註冊");
        }
        
        // An empty result returns null rather than an empty array, as for {"gcmSenderId": []}.
        if (ret.isEmpty()) {
            Log.e(TAG, "no sender id in settings");
            return null;
        }
        
		String[] ids = new String[ret.size()];
		ret.toArray(ids);
		return ids;
    }

    @Override
	protected String[] getSenderIds(Context context) {
		// Only a successful lookup is cached, so after the exception the next call reads the
		// settings again.
		if (senderIds == null) {
			senderIds = getSenderIds(getSettings(context));
			if (senderIds == null) {
				throw new IllegalStateException("no sender id in settings");
			}
		}
		return senderIds;
	}

    @Override
    protected void onError(Context context, String errorId) {
        Log.v(TAG, "Receive error : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.v(TAG, "Received message");
        String notificationData = intent.getStringExtra("notification");
        // Messages without a "notification" extra are ignored without any notification.
        if (notificationData != null) {
            Log.e(TAG, "notificationData = "+notificationData);
            try {
                JSONObject data = new JSONObject(notificationData);
                // "message" is required; if it is missing getString throws, the catch below logs
                // it and nothing is shown. The other fields are optional.
                String msg = data.getString("message");
                String title = data.optString("title");
                String icon = data.optString("icon");
                boolean sound = true;
                if (data.has("sound")) {
                    // sound stays on unless the message sets it
                    sound = data.getBoolean("sound");
                }
                // A missing "when" reads as 0 and is not applied further down.
                long when = data.optLong("when");
                
                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = context.getApplicationInfo();
                // Tapping the notification opens the app's launch activity.
                Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
                
                // behavior when user clicks on an notification item
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
                                            notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                CharSequence appName = pm.getApplicationLabel(appInfo);
                
                // A title such as "@push_title" is looked up as a string resource named
                // push_title, and falls back to the app label when no such resource exists.
                if (title.startsWith("@")) {
                    int titleId = context.getResources().getIdentifier(title.replace("@", ""), "string", packageName);
                    if (titleId != 0) {
                        title = context.getString(titleId);
                    }
                    else {
                        Log.i(TAG, "could not find string of "+title);
                        title = appName.toString();
                    }
                } else if (title.equals("")) {
                    title = appName.toString();
                }
                
                int iconId = appInfo.icon;
                // Icon order: the message's icon, then the settings' notificationIconName, then
                // the app icon; a drawable name that cannot be found also falls back to the app
                // icon.
                if (icon.equals("")) {
                    icon = this.getSettings(context).optString("notificationIconName");
                }
                if (!icon.equals("")) {
                    iconId = context.getResources().getIdentifier(icon, "drawable", packageName);
                    if (iconId == 0) {
                        iconId = appInfo.icon;
                        Log.i(TAG, "could not find icon with "+icon);
                    }
                }
                
                int defaults = Notification.DEFAULT_ALL;
                if (!sound) {
                    // Only the sound bit is cleared, so the other defaults stay on when sound is
                    // false.
                    defaults &= ~Notification.DEFAULT_SOUND;
                }
                
                
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setDefaults(defaults)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .setTicker(msg)
                        .setAutoCancel(true);
                
                if (when > 0) {
                    // setting when
                    mBuilder.setWhen(when);
                }
                mNotificationManager.notify(notificationId.incrementAndGet(), mBuilder.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onRegistered(Context context, String regId) {
        Log.v(TAG, "Device registered: regId = " + regId);
        // Called before the broadcast, and the registration id is not passed to it.
        MuseInternal.getInstance().registerPushNotificationId();
        Intent intent = new Intent(ACTION_REGISTERED);
        intent.putExtra(REGISTRATION_ID, regId);
        // The broadcast is local, so only receivers inside this app process get the id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.v(TAG, "Device unregistered: regId = " + regId);
    }

}
