package com.fensaria.muse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.internal.NewFacebookHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points that forward to NewFacebookHelper. Most calls need Muse to be initialized
 * and the Facebook flag to be 1. When either check fails they only log, and the callback is never
 * called.
 */
public class MuseFacebook
{
	/**************************************************************************
	 ************ Static variable ********************************************
	 **************************************************************************/
	private static final String TAG = "MUSE_FACEBOOK";
	
	/**************************************************************************
	 ************ Static method **********************************************
	 **************************************************************************/
	
	/**
	 * 初始化 Facebook 功能
	 */
	public static void initialize()
	{
		NewFacebookHelper.initialize();
	}

	/**
	 * 登入 Facebook
	 */
	public static void Login(IFacebookHelperCallback f_csCallback)
	{
		// Forwards directly, without the initialization check or the Facebook flag check.
		NewFacebookHelper.Login(f_csCallback);
	}
	
	/**
	 * 取得 Facebook 使用者資訊
	 */
	public static void getMe(Activity activity, final IGetMeCallback f_csCallback)
	{
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[getFacebookMe] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.getMe(activity, f_csCallback);
            }
			else
			{
				Log.w(TAG, "欲使用 getMe 請將 Facebook 功能開啟");
			}
		}
	}

	/**
	 * 取得 Facebook 使用者的朋友清單
	 */
	public static void getFriends(Activity activity, final IGetFriendsCallback f_csCallback)
	{
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[getFacebookFriends] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.getFriends(activity, f_csCallback);
            }
			else
			{
				Log.w(TAG, "欲使用 getFriends 請將 Facebook 功能開啟");
			}
		}
	}                   
	
	/**
	 * 取得 Application ID
	 * 
	 * @return Application ID
	 */
	public static String getApplicationId()
	{
		String strApplicationId = "";
		// Returns an empty string, not null, when the Facebook flag is off.
		if(CheckIsUseFacebook() == true)
        {
			strApplicationId = NewFacebookHelper.getApplicationId();
        }
		
		return strApplicationId;
	}
	
	/**
	 * 取得 access token
	 * 
	 * @return access token
	 */
	public static String getAccessToken()
	{
		String strAccessToken = "";
		
		// Returns an empty string, not null, when the Facebook flag is off.
		if(CheckIsUseFacebook() == true)
        {
			strAccessToken = NewFacebookHelper.getAccessToken();
        }
		
		return strAccessToken;
	}
	
	/**
	 * 使用 Facebook App request Dialog 邀請
	 * @param params : Key "message" 為遊戲邀請的內容, 不可為 null 或 empty
	 * @param f_IAppRequestCallback : Callback 回傳介面
	 */
	public static void appRequestDialog(Activity activity, Bundle params, final IAppRequestCallback f_IAppRequestCallback)
	{
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[facebookAppRequestDialog] call Muse.Initialize first");
		}
		else
		{     
			// params must not be null. The message is checked before the Facebook flag. A missing
			// or empty message stops here, and no callback is called.
			if(MuseInternal.isNullOrEmpty(params.getString("message")) == true)
        	{
        		Log.e("appRequestDialog", "Bundle 的 Key:message 裏面的 value 是 null 或是 empty");
        	}
        	else
        	{
    			if(CheckIsUseFacebook() == true)
                {
    				// The callback is registered before the dialog opens, so it is in place when
    				// the dialog's result comes back. Keep this order.
    				NewFacebookHelper.registerGameRequest(f_IAppRequestCallback);
    	            NewFacebookHelper.appRequestDialog(params.getString("message"));
                }
        	}
		}
	}
	
	/**
	 * activity is not passed on. Only the path, params, method and callback reach
	 * NewFacebookHelper.
	 */
	public static void graphApi(Activity activity, HttpMethod httpMethod, String graphPath, Bundle params, final IFacebookHelperCallback f_IFacebookHelperCallback)
	{
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[facebookGraphApi] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.graphAPI(graphPath, params, httpMethod, f_IFacebookHelperCallback);
            }
		}
	}
	
	/**
	 * The three overloads differ only in which NewFacebookHelper.fnFBAppEvents they call. Each one
	 * logs its parameter count at error level.
	 */
	public static void fnFBAppEvents(String _strLogEvents, Double _dfValueToSum, JSONObject _objParemeters)
	{
		Log.e(TAG, "MuseFacebook: 3 parameters");
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[fnFBAppEvents] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.fnFBAppEvents(_strLogEvents, _dfValueToSum, _objParemeters);
            }
		}
	}
	
	public static void fnFBAppEvents(String _strLogEvents, double _dfValueToSum)
	{
		Log.e(TAG, "MuseFacebook: 2 parameters");
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[fnFBAppEvents] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.fnFBAppEvents(_strLogEvents, _dfValueToSum);
            }
		}
	}
	
	public static void fnFBAppEvents(String _strLogEvents)
	{
		Log.e(TAG, "MuseFacebook: 1 parameters");
		if(MuseInternal.getInstance().isInitialized() == false)
		{
			Log.e(TAG, "[fnFBAppEvents] call Muse.Initialize first");
		}
		else
		{
			if(CheckIsUseFacebook() == true)
            {
				NewFacebookHelper.fnFBAppEvents(_strLogEvents);
            }
		}
	}
	
	/**
	 * There is no initialization check here. params must not be null, and it gets redirect=false
	 * even when the Facebook flag is off, so the caller's Bundle is changed.
	 */
	public static void getUserPicture(Activity activity, String strFBuserID, Bundle params, final IGetUserPictureCallback f_csCallback)
	{
		Log.i(TAG, "getUserPhoto");
		params.putBoolean("redirect", false);
		if(CheckIsUseFacebook() == true)
        {
			NewFacebookHelper.getUserPictureUrl(activity, strFBuserID, params, f_csCallback);
        }
	}
	
	public static String getProfilePictureUrl(String strFBUserID, int width, int height)
	{
		// Returns an empty string when the Facebook flag is off.
		String strProfilePictureUrl = "";
		if(CheckIsUseFacebook() == true)
        {
			strProfilePictureUrl = NewFacebookHelper.getProfilePictureUrl(strFBUserID, width, height);
        }
		else
		{
			Log.w(TAG, "欲使用 getUserPictureUrl 請將 Facebook 功能開啟");
		}
		
		return strProfilePictureUrl;
	}

	/**
	 * Only the value 1 turns Facebook on. Any other value logs a warning on every call and returns
	 * false.
	 */
	public static boolean CheckIsUseFacebook()
	{
		boolean bIsUseFacebook = true;
		if(MuseInternal.getInstance().getIsUseFacebook() != 1)
		{
			Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
			bIsUseFacebook = false;
		}
		return bIsUseFacebook;
	}	
	
	public static void onDestroy()
	{
		NewFacebookHelper.onDestroy();
	}
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// There is no flag or initialization check, so the result is forwarded even when Facebook
		// is off.
		return NewFacebookHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void logout()
	{
		NewFacebookHelper.logout();
	}
	
	///////////////////////Interface//////////////////////////////////
	public interface IFacebookHelperCallback
	{
		/**
		 * 表示成功, value 為 Facebook 回傳的內容
		 */
		public void onSuccess(String value);
		public void onCancel();
		public void onError(int value, String errorMessage);
	}
	
	public interface IGetMeCallback
	{
		/**
		 * 回傳 Facebook 取回的 me 的資料
		 * 
		 * @param cancelableResult
		 *            若為 Cancelled, 代表操作被取消
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null
		 * @param me
		 *            成功時, Facebook 使用者資料
		 */
		public void onComplete(
				CancelableResult cancelableResult,
				Error error,
				JSONObject me);
	}

	public interface IGetFriendsCallback
	{
		/**
		 * 回傳 Facebook 取回的 friends 資料
		 * 
		 * @param cancelableResult
		 *            若為 Cancelled, 代表操作被取消
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null
		 * @param friends
		 *            成功時, Facebook 使用者朋友資料
		 */
		public void onComplete(
				CancelableResult cancelableResult,
				Error error,
				JSONArray friends);
	}

	public interface IFeedCallback
	{
		/**
		 * 回傳 Facebook feed 發佈的結果
		 * 
		 * @param cancelableResult
		 *            若為 Cancelled, 代表操作被取消
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null, 若 Cancelled, 為 null
		 * @param postId
		 *            成功時, 發佈的 post Id, 若是 Cancelled, 或 error 發生, 為 null
		 */
		public void onComplete(
				CancelableResult cancelableResult,
				Error error,
				String postId);
	}
	
	/**
	 * 回傳 Facebook 得到使用者圖檔 URL 的結果
	 * @param SimpleResult ; success, error
	 * @param String userPictureUrl
	 * @param Error ; 錯誤的內容
	 */
	public interface IGetUserPictureCallback
	{
		public void onComplete(SimpleResult simpleResult, String userPictureUrl, Error error);	
	}
	
	/**
	 * 回傳 Facebook Request Dialog 得到玩家的回應結果
	 * @param CancelableResult ; 
	 * @param Error ; 若 Cancelled, 則為 error = null ,若發生錯誤, 則為非 null
	 * @param String strRequestID
	 * @param String[] strRecipient
	 */
	public interface IAppRequestCallback
	{
		public void onComplete(CancelableResult cancelableResult, Error error, String strRequestID, String[] strRecipient);	//Recipient接收者
	}
	
	public interface IUpdateScoreCallback
	{
		/**
		 * 回傳 Facebook UpdateScore 的結果
		 * 
		 * @param simpleResult
		 *            操作的結果
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null
		 */
		public void onComplete(
				SimpleResult simpleResult,
				Error error);
	}
	

	
	public interface IDeleteScoreCallback
	{
		/**
		 * 回傳 Facebook DeleteScore 的結果
		 * 
		 * @param simpleResult
		 *            若為 Cancelled 或 Error, 代表操作被取消, 或 Error 有錯誤訊息
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null, 若 Cancelled, Error 為 null
		 */
		public void onComplete(
				SimpleResult simpleResult,
				Error error);
	}
	
	public interface IDeleteAppRequestCallback
	{
		/**
		 * 回傳刪除的處理的結果
		 * @param simpleResult
		 *            若為 Cancelled 或 Error, 代表操作被取消, 或 Error 有錯誤訊息
		 * @param error
		 *            若有錯誤發生, 錯誤的內容, 沒有錯誤則為 null, 若 Cancelled, Error 為 null
		 * @param removeRequestID
		 *          若成功, 可以知道被刪除的 Request 編號
		 */
		public void onComplete(
				SimpleResult simpleResult,
				Error error, 
				String removeRequestID);
	}
}
