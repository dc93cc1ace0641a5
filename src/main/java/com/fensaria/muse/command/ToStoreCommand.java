/*
 * Reads the UrlAddress query parameter and, when it is present, passes it to MuseInternal's
 * prepareOpenAppWebPage; a missing parameter is only logged.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class ToStoreCommand implements Command {
	private static final String TAG = "ToStoreCommand";
	
	public ToStoreCommand() {
	}

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String url = uri.getQueryParameter("UrlAddress");
		Log.v(TAG, "url = " + url);
		if (url != null) {
			MuseInternal.getInstance().prepareOpenAppWebPage(url);
		}
	}

}
