/*
 * Opens the url query value through MuseInternal.openBrowser. A request without that value only
 * logs null and is otherwise ignored.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class OpenBrowserCommand implements Command {
	private static final String TAG = "OpenBrowserCommand";
	//Open system browser
	@Override
	public void execute(MuseWebViewController controller, Uri uri ) {
		String url = uri.getQueryParameter("url");
		Log.v(TAG, "Browser Url = " + url );
        if (url != null) {
        	MuseInternal.getInstance().openBrowser(url);
        }
        
	}

}
