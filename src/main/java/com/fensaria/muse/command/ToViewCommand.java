/*
 * Logs the UrlAddress query parameter and passes it, with the library context, to
 * LoginActivity.openUrl; unlike the store command, a null address is passed on without a check.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class ToViewCommand implements Command {
	private static final String TAG = "ToViewCommand";
	
	public ToViewCommand() {
	}

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String url = uri.getQueryParameter("UrlAddress");
		MuseInternal.getInstance().LogV(TAG, "to view command url = " + url);
		LoginActivity.openUrl(MuseInternal.getInstance().getContext(), url);
	}
}
