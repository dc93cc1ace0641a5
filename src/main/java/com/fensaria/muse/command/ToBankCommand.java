/*
 * Handles a bank URI from the web view by matching its whole query string, case-insensitively, to
 * open one of two pay centers; a missing query is only logged, and any other query does nothing.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

public class ToBankCommand implements Command{
	private static final String TAG = "ToBankCommand";

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String query = uri.getQuery();
		
		if( query == null ){
			Log.d(TAG, "query is null, unkonwn type");
		}
		else if( query.equalsIgnoreCase("OpenGTW") ){
			Log.v(TAG, "OpenGTW");
			Muse.GTW_openPayCenter();
	    }
	    else if( query.equalsIgnoreCase("OpenPayCenter") ){
	    	Log.v(TAG, "OpenPayCenter");
			Muse.openPayCenter();
	    }
		
	}

}
