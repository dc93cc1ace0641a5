/*
 * Dispatches a structured bank URI: the type parameter picks the GTW or PayCenter handler, which
 * reads cmd and its own parameters and calls the matching Muse action. Both handlers end by
 * invoking the JavaScript function named in cb with no arguments, whether or not cmd was
 * recognised. A type other than these two does nothing beyond logging the URI.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class ToBankV2Command implements Command {
	private static final String TAG = "ToBankV2Command";

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {

		// ex : ?type=[GTW][PayCenter]&cmd=[Cmd]&[Param]&cb=[CallbackFunc]

		MuseInternal.getInstance().LogE(TAG, "uri:" + uri);

		// Comparing the literal against type means a missing parameter (null) matches neither
		// branch.
		String type = uri.getQueryParameter("type");

		if ("GTW".equalsIgnoreCase(type)) // GTW
		{
			funcGTW(controller, uri);
		} else if ("PayCenter".equalsIgnoreCase(type)) // PayCenter
		{
			funcPayCenter(controller, uri);
		}

	}

	void funcGTW(MuseWebViewController controller, Uri uri) {
		String cmd = uri.getQueryParameter("cmd");
		String callback = uri.getQueryParameter("cb");

		if ("openGTW".equalsIgnoreCase(cmd)) // openGTW
		{
			Log.v(TAG, "GTW::openGTW");
			Muse.GTW_openPayCenter();

		} else if ("checkHistory".equalsIgnoreCase(cmd)) // checkHistory
		{
			Log.v(TAG, "GTW::checkHistory");
			// The session key refresh is started on the UI thread, and the history check runs only
			// once onComplete delivers the refreshed key.
			MuseInternal.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
						@Override
						public void onComplete(String sessionKey) {
							MuseInternal.getInstance().checkIabHistory(sessionKey);
						}
					});
				}
			});

		} else {
			Log.e(TAG, "Unknow cmd:" + cmd);

		}

		if (!MuseInternal.isNullOrEmpty(callback)) {
			controller.executeJavascript(callback + "()");
		}

	}

	void funcPayCenter(MuseWebViewController controller, Uri uri) {
		String cmd = uri.getQueryParameter("cmd");
		String callback = uri.getQueryParameter("cb");

		if ("openPayCenter".equalsIgnoreCase(cmd)) // openPayCenter
		{
			Log.v(TAG, "PayCenter::openPayCenter");
			// Without url the default pay center opens; otherwise the value is decoded first, e.g.
			// a%2Fb becomes a/b.
			String url = uri.getQueryParameter("url");

			if (MuseInternal.isNullOrEmpty(url)) {
				Muse.openPayCenter();

			} else {
				MuseInternal.getInstance().openPayCenter(Uri.decode(url));
			}

		} else if ("openPayCenterByItemNumber".equalsIgnoreCase(cmd)) // openPayCenterByItemNumber
		{
			String gameItemNumber = uri.getQueryParameter("gameItemNumber");
			String gameItemAmount = uri.getQueryParameter("gameItemAmount");

			// Both item values must be present; for gameItemNumber=12 and gameItemAmount=3 the
			// call is openPayCenterByItemNumber(12, 3).
			if (MuseInternal.isNullOrEmpty(gameItemAmount) || MuseInternal.isNullOrEmpty(gameItemNumber)) {
				Log.e(TAG, "openPayCenterByItemNumber but gameItemNumber[" + gameItemNumber + "], gameItemAmount[" + gameItemAmount + "]");

			} else {

				int nNumber = Integer.parseInt(gameItemNumber);
				int nAmount = Integer.parseInt(gameItemAmount);

				Muse.openPayCenterByItemNumber(nNumber, nAmount);
			}

		} else if ("expressCheckout".equalsIgnoreCase(cmd)) {
			String itemId = uri.getQueryParameter("itemId");

			if (MuseInternal.isNullOrEmpty(itemId)) {
				Log.e(TAG, "expressCheckout but itemId[" + itemId + "]");

			} else {

				int iItemId = Integer.parseInt(itemId);

				Muse.expressCheckout(iItemId);
			}

		} else if ("checkHistory".equalsIgnoreCase(cmd)) // checkHistory
		{
			Log.v(TAG, "PayCenter::checkHistory");

			// History is checked with the user ID rather than a session key, and only when the IAB
			// setting equals 1.
			if (MuseInternal.getInstance().getIsUseIAB() == 1) {
				MuseInternal.getInstance().checkIabHistory(MuseInternal.getInstance().getUserID());
			} else {
				Log.w(TAG, "欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 ");
			}

		} else {
			Log.e(TAG, "Unknow cmd:" + cmd);
		}

		if (!MuseInternal.isNullOrEmpty(callback)) {
			controller.executeJavascript(callback + "()");
		}

	}

}
