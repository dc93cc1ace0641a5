/*
 * Starts a Facebook login from a web page and reports the result back into it. The handler refuses
 * when the Facebook setting is not 1, records memberNO if given, and keeps cb, SuccessWork and the
 * controller in fields for the asynchronous login callback. On success it builds JSON with the
 * user ID, app ID, a fixed gtw_Extend value and the access token, passes it to cb as a quoted
 * string, then loads SuccessWork; errors and cancellation show a toast.
 */
package com.fensaria.muse.command;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.facebook.internal.Utility;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class ToFbLoginCommand implements Command{
	private static final String TAG = "ToFbLoginCommand";
	/**
	 * These are fields so the anonymous callback can read them; a later execute on the same
	 * instance replaces them, and a pending callback then reads the new values.
	 */
	String callback = null;
	String successWork = null;
	MuseWebViewController museController = null;

	@Override
	public void execute(final MuseWebViewController controller, Uri uri) {
		
		if( MuseInternal.getInstance().getIsUseFacebook() != 1 ){
			
			Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
			
			Muse.alert( Muse.getMultiLanguageMessage("NOT_SUPPORT_FACEBOOK", "您所在的地區不支援 Facebook 服務"));
			
			return;
		}
		
		String memberNo = uri.getQueryParameter("memberNO");
		callback = uri.getQueryParameter("cb");
		successWork   = uri.getQueryParameter("SuccessWork");
		museController = controller;
		
		if( memberNo != null ){
			MuseInternal.getInstance().setMemberNo( memberNo );
		}
		
		// With neither cb nor SuccessWork there is nowhere to report to, so no login starts,
		// though memberNO is still recorded.
		if( MuseInternal.isNullOrEmpty(callback) && MuseInternal.isNullOrEmpty(successWork) )
		{
			return;
		}
		
		final Activity activity = controller.getActivity();
		MuseFacebook.Login(new MuseFacebook.IFacebookHelperCallback() {
			@Override
			public void onSuccess(String strResultData) {

				
				try {
					JSONObject costrReslutData = new JSONObject(strResultData);
					JSONObject json = new JSONObject();
					
					json.put("userID", costrReslutData.optString("id"));
					json.put("appID", Utility.getMetadataApplicationId(activity));
					json.put("gtw_Extend", "AskGTW");
					json.put("accessToken", MuseFacebook.getAccessToken());
					Log.e(TAG, "userID = " + json.optString("userID"));
					
					if( !MuseInternal.isNullOrEmpty(callback) )
						museController.executeJavascript(callback + "('" + json.toString() + "')" );
					
					if( !MuseInternal.isNullOrEmpty(successWork) )
						museController.loadUrl(successWork);
					
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
			}

			@Override
			public void onError(int nErrorCode, String strError) {
				Toast.makeText(activity, strError, Toast.LENGTH_LONG).show();
				
			}

			@Override
			public void onCancel() {
				Toast.makeText(activity, "請授權本遊戲使用Facebook帳號" , Toast.LENGTH_LONG).show();
				
			}
		});
	}
}
