/*
 * Loads the command URI's whole encoded query string, undecoded, through the controller's loadUrl;
 * the value is null when the URI has no query.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.widget.MuseWebViewController;

public class ToUrlCommand implements Command {
	private static final String TAG = "ToUrlCommand";
	
	public ToUrlCommand() {
	}

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String url = uri.getEncodedQuery();
		
		Log.v(TAG, "url = " + url);
		
		controller.loadUrl(url);
	}

}
