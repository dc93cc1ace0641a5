/*
 * Answers a web page's request for app and device details. The j query value is a JSON object
 * whose keys name the wanted fields, and the reply goes to the JavaScript function named by cb.
 * Only the request's keys matter: each known key is filled with a value read from MuseInternal,
 * and unknown keys are logged and left out.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonInfoCommand implements Command {
	private static final String TAG = "JsonInfoCommand";
	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		MuseInternal.getInstance().LogE(TAG, "uri:" + uri);
		String callback = uri.getQueryParameter("cb");
		if (callback == null) {
			Log.e(TAG, "could not found callback name in query, query = " + uri.getQuery());
		} else {
			String jsonStr = uri.getQueryParameter("j");
			if (jsonStr == null) {
				Log.e(TAG, "could not found jsonStr in query, query = " + uri.getQuery());
			} else {
				// Get request string, add some info into and send back to web
				MuseInternal muse = MuseInternal.getInstance();
				try {
					JSONObject jsonIn = new JSONObject(jsonStr);
					// Request values are ignored, so j={"ad":0,"mv":""} yields an object with ad
					// set to getAppId() and mv set to getMuseVersion().
					Iterator<?> keys = jsonIn.keys();
					JSONObject json = new JSONObject();
					while (keys.hasNext()) {
						String key = String.valueOf(keys.next());
						
						if (key.equals("ad")) {
							json.put(key, muse.getAppId());
						} else if (key.equals("gd")) {
							json.put(key, muse.getGameID());			
						} else if (key.equals("av")) {
							json.put(key, muse.getAppVersionName());		
						} else if (key.equals("mv")) {
							json.put(key, MuseInternal.getMuseVersion());			
						} else if (key.equals("dost")) {
							json.put(key, MuseInternal.getOs());							
						} else if (key.equals("dosv")) {
							json.put(key, MuseInternal.getOsVersion());							
						} else if (key.equals("dtz")) {
							String timeZone = muse.getTimeZoneId() + " (" + muse.getTimeZoneName() + ") " + "offset "
									+ muse.getTimeZoneOffset() + (muse.inDaylightTime() ? " (Daylight)" : "");					
							json.put(key, timeZone);					
						} else if (key.equals("dip")) {
							json.put(key, muse.getIPAddress());	
						} else if (key.equals("dl")) {
							json.put(key, MuseInternal.getLocale());					
						} else if (key.equals("cnt")) {
							json.put(key, muse.getNetworkType());					
						} else if (key.equals("DeviceId")) {
							json.put(key, muse.getDeviceId());
						} else if (key.equals("Portrait")) {
							json.put(key, muse.getScreenOrientation());					
						} else if (key.equals("DeviceModel")) {
							json.put(key, MuseInternal.getDeviceModel());
						} else if (key.equals("DeviceManufacturer")) {
							json.put(key, MuseInternal.getManufacturer());
						} else if (key.equals("Languages")) {
							json.put(key, muse.getWebLanguages());
						} else if (key.equals("CountryCode")) {
							// Unlike the other keys, CountryCode hands the object built so far to
							// checkNeedAddCountryCode and carries on with whatever object it
							// returns.
							json =muse.checkNeedAddCountryCode(json);
							
						} else {
							Log.e(TAG, "Unknow key:" + key);
						}
					
					}

					String LogMessage = "userID = " + MuseInternal.getInstance().getUserID()+json.toString();
					Log.e(TAG, "LogMessage = " + LogMessage);
					
					// The JSON is wrapped in single quotes as a string argument, so the page
					// receives it as text. Returning here skips the null reply below.
					controller.executeJavascript(callback + "(" + "\'" + json.toString() + "\')");
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.e(TAG, "could not get json infomations.");
				// This is reached only when j is not valid JSON or a put fails; the page still
				// gets a call, with null.
				controller.executeJavascript(callback + "(" + "null)");
			}
		}
	}

}
