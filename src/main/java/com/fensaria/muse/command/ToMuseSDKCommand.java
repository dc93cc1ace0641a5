/*
 * Executes SDK commands from a web page, chosen case-insensitively by the Command parameter.
 * OpenWebWindow shows a news web view for a JSON array of URLs, MuseLogout logs out and asks the
 * game to log out, Inf stores member number and user ID from the JSON p parameter, and
 * WebbarSetting stores the web bar button count. Unless a branch returns early, the JavaScript
 * function named in cb is then invoked with no arguments.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;
import com.fensaria.muse.widget.NewsWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToMuseSDKCommand implements Command {
	private static final String TAG = "ToMuseSDKCommand";

	@Override
	public void execute(final MuseWebViewController controller, Uri uri) {
		MuseInternal.getInstance().LogE(TAG+"-uri", ""+ uri );
		String command = uri.getQueryParameter("Command");
		final String callback = uri.getQueryParameter("cb");

		if (command.equalsIgnoreCase("OpenWebWindow")) {
			final String urls = uri.getQueryParameter("urls");
			// Only a value beginning with [ is treated as a JSON array; anything else opens no
			// window.
			if (urls.startsWith("[")) {
				try {
					final NewsWebView newsWebView = new NewsWebView(
							Muse.getCurrentActivity());
					newsWebView.pushParent();
					newsWebView.addToContentView(Muse.getCurrentActivity());
					final JSONArray urlJson = new JSONArray(urls);
					// The view is created and attached on the calling thread, but filling and
					// showing it is posted to the UI thread.
					MuseInternal.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							newsWebView.setNewsPage(urlJson);
							newsWebView.show();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "could not parse urls names");
				}

			}
		} else if (command.equalsIgnoreCase("MuseLogout")) {
			// Login mode 1 skips logout entirely; any other mode clears the SDK session first,
			// then asks the game to log out and reports gameLogoutDone when the game completes.
			boolean isConnectToMuse = MuseInternal.getInstance()
					.getLoginMode() != 1;
			
			if (isConnectToMuse) {
				
				MuseInternal.getInstance().logout();	
				
				Muse.requestGameLogout(new Muse.IRequestGameLogoutCallback() {
					@Override
					public void onComplete() {
						Muse.gameLogoutDone();
					}
				});
				
			}

		} else if (command.equalsIgnoreCase("Inf")) {
			String jsonStr = uri.getQueryParameter("p");
			if (jsonStr == null) {
				Log.e(TAG,
						"could not found jsonStr in query, query = "
								+ uri.getQuery());
				return;
			}

			try {
				JSONObject jsonIn = new JSONObject(jsonStr);
				String mn = jsonIn.optString("mn");
				String ud = jsonIn.optString("ud");
        
				MuseInternal muse = MuseInternal.getInstance();
				muse.setMemberNo(mn);
				muse.setUserId(ud);
        
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "could not get json infomations.");
				// On malformed JSON the page gets cb(null) here and then also cb() from the end of
				// execute.
				controller.executeJavascript(callback + "(null)");
			}
		} else if (command.equalsIgnoreCase("WebbarSetting")) {

			String jsonStr = uri.getQueryParameter("p");
			if (jsonStr == null) {
				Log.e(TAG,
						"could not found jsonStr in query, query = "
								+ uri.getQuery());
				return;
			}

			try {
				JSONObject jsonIn = new JSONObject(jsonStr);
				String btnnum = jsonIn.optString("btnNum");
				// A btnNum that is missing or not an integer leaves the count at 0, e.g. "abc" is
				// logged and 0 is stored.
				int btnnumber = 0;

				try {
					btnnumber = Integer.valueOf(btnnum);
				} catch (Exception e) {
					Log.e(TAG, "could not parse length string [" + btnnum + "]");
				}

				MuseInternal.getInstance().setWebBarBtnNum(btnnumber);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "could not get json infomations.");
				controller.executeJavascript(callback + "(null)");

			}
		} else {
			Log.e(TAG, "Unknow command:" + command);
		}

		if (callback != null) {
			controller.executeJavascript(callback + "()");
		}

	}

}
