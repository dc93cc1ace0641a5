/*
 * Reads a purchase verification result from the id and state query values and acts only on
 * success, firing the award callback and passing the order id to onIGSIabSuccess.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class IabVerifiedCommand implements Command {
	private static final String TAG = "IabVerifiedCommand";
	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String orderId = uri.getQueryParameter("id");
		String sState = uri.getQueryParameter("state");
		if (orderId == null || sState == null) {
			Log.e(TAG, "no id or state");
		} else {
			// A state that is not a number keeps this default of 2 and is logged as a failed
			// purchase. A missing id or state logs and stops.
			int iState = 2;
			try {
				iState = Integer.parseInt(sState);
			} catch (NumberFormatException e) {
				Log.e(TAG, "invaid state : " + sState);
				e.printStackTrace();
			}
			
			switch (iState) {
			case 0:
				Log.d(TAG, "purchase " + orderId + " is canceled");
				//Do nothing
				break;
			case 1:
				Log.d(TAG, "purchase " +  orderId + " success!");
				Muse.onGetAward();
				MuseInternal.getInstance().onIGSIabSuccess(orderId);
				break;
			case 2:
				Log.e(TAG, "purchase "  +  orderId + " falied");
				//Do nothing
				break;
			default:
				break;
			}
		}
	}
	
}
