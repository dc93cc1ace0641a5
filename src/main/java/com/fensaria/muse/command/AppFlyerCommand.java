/*
 * Handles a web-view command that forwards the AppFlyer query value to the game under the name
 * AppFlyerInfo, then calls the page's cb function.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class AppFlyerCommand implements Command
{
	private static final String TAG = "AppFlyerCommand";
	@Override
	public void execute(MuseWebViewController webView, Uri uri)
	{
		MuseInternal.getInstance().LogE(TAG, uri + "");
		
		String AppFlyerInfo = uri.getQueryParameter("AppFlyer");
		String callback = uri.getQueryParameter("cb");
		
		if(AppFlyerInfo == null)
        {
            Log.e(TAG, "AppFlyerInfo is null");
        }
        else
        {
        	// 將 AppFlyer 資訊回傳給遊戲
        	Muse.onCallback("AppFlyerInfo", AppFlyerInfo);
        }
		
		// The cb function is called with no arguments even when AppFlyer was missing.
		if(callback != null)
		{
			webView.executeJavascript(callback + "()");
		}
	}
}
