/*
 * Relays a web-view command to the game: query c names the callback and p its argument.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

public class CallbackCommand implements Command
{
	private static final String TAG = "CallbackCommand";
	@Override
	public void execute(MuseWebViewController webView, Uri uri)
	{		
		String callbackName = uri.getQueryParameter("c");
		
		if(callbackName == null)
		{
			Log.e(TAG, "invalid format : " + uri.toString());
		}
		else
		{
			String parameter = uri.getQueryParameter("p");
			// A missing p is sent as an empty string so the callback still fires.
			if(parameter == null)
                parameter = "";
			
			Muse.onCallback(callbackName, parameter);
		}
	}
}
