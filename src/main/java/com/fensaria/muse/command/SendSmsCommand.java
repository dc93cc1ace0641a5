/*
 * Sends an SMS for the web page and then loads a result page. n and c give the number and text,
 * and s and f give the pages to load on success or error. Without SEND_SMS permission it requests
 * the permission and stores the controller with MuseInternal instead of sending.
 */
package com.fensaria.muse.command;

import android.Manifest;
import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class SendSmsCommand implements Command {
	/**
	 * These statics are set before the null check, so they hold the latest request's values, nulls
	 * included, even when the request is rejected.
	 */
	public static String SMS_Number;
	public static String SMS_Content;
	public static String SMS_successPath;
	public static String SMS_failPath;
	private static final String TAG = "SendSmsCommand";
	@Override
	public void execute(final MuseWebViewController controller, Uri uri) {
		final String number = uri.getQueryParameter("n");
		final String content = uri.getQueryParameter("c");
		final String successPath = uri.getQueryParameter("s");
		final String failPath = uri.getQueryParameter("f");
		SMS_Number = number;
		SMS_Content = content;
		SMS_successPath = successPath;
		SMS_failPath = failPath;
		if (number == null || content == null || successPath == null || failPath == null) {
			Log.e(TAG, "invalid parameter");
		} else {
			// The progress display is hidden only in the send callback; on the permission path it
			// stays on.
			controller.showProgress(true);
			if (!MuseInternal.getInstance().checkPermissionAuthorize(Manifest.permission.SEND_SMS)) {
				MuseInternal.getInstance().requestPermission(Manifest.permission.SEND_SMS, Muse.getCurrentActivity(), Muse.PERMISSION_SEND_SMS);
				MuseInternal.getInstance().setMuseWebViewController(controller);
			} else {
				MuseInternal.getInstance().sendSMS(number, content, new MuseInternal.SendSmsCallback() {
					
					@Override
					public void onComplete(SimpleResult result) {
						controller.showProgress(false);
						switch (result) {
						case success:
							controller.loadUrl(successPath);
							break;
						case error:
							controller.loadUrl(failPath);
							break;

						default:
							break;
						}
						
					}
				});
			}	
		}
	}
}
