/*
 * Passes the request's whole query string, not a named parameter, to LoginActivity.openUrl as the
 * address to open, using the web view's context. A request without a query only logs.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.widget.MuseWebViewController;

public class OpenUrlCommand implements Command {
	private static final String TAG = "OpenUrlCommand";
	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String url = uri.getQuery();
		if (url != null) {
			Log.v(TAG, "url = " + url);
			LoginActivity.openUrl(controller.getWebView().getContext(), url);
		} else {
			Log.v(TAG, "no query string");
		}
	}

}
