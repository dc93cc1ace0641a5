package com.fensaria.muse.internal;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.internal.Utility;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import com.fensaria.muse.MuseFacebook;
import org.json.JSONObject;

public class MuseInternal
{

	private int userIdentityType;

	/**
	 * 是否有網路
	 */
	private boolean NetworkStatus;
	/**
	 * Facebook 用戶ID
	 */
	private String FBUserID;	
	/**
	 * Facebook AccessToken
	 */
	private String FBAccessToken;	
	/**
	 * Facebook APP ID
	 */
	private String FBAppID;	
	/**
	 * 錯誤訊息
	 */
	private String EM;
	/**
	 * 工作項目
	 */
	private String WorkItem;
	/**
	 * Session Token
	 */
	private String s_token;
	/**
	 * 開發者使用錯誤訊息
	 */
	private String EM_inside_information;
	/**
	 * 綁定時回傳的錯誤訊息
	 */
	private String EM_Binding;
	/**
	 * 錯誤代號
	 */
	private int ErrorCode;
	/**
	 * 判斷是否使用 FB 參數 1:使用
	 */
	private int isUseFacebook;

	/**
	 * Logs in through Facebook and then calls the SSO FacebookLogin service. The callback fires
	 * exactly once on every path: success, cancel, FB error, missing parameters, network failure,
	 * or a service error code.
	 */
	public void GTW_FacebookLogin(final Activity LoginInterface, final Muse.IFBLoginCallback callback)
	{
		final Activity activity = LoginInterface;
		Log.i("MuseInternal", "GTW_FacebookLogin");

		// Only isUseFacebook == 1 enables the flow. Any other value sets EM and reports an error
		// without calling Facebook.
		if (this.isUseFacebook == 1)
		{
			//再去登入Facebook帳號 : 用Callback回傳回來
			MuseFacebook.getMe(LoginInterface, new MuseFacebook.IGetMeCallback()
			{

				@Override
				public void onComplete(CancelableResult cancelableResult, Error error, JSONObject me)
				{
					//成功登入facebook的狀態
					if (cancelableResult == CancelableResult.success)
					{
						//寫入 FBUserID FBAccessToken FBAppID
						FBUserID = me.optString("id");
						FBAccessToken = MuseFacebook.getAccessToken();
						FBAppID = Utility.getMetadataApplicationId(activity);

						// All four values must be non-empty before any service call. FBUserID
						// comes from optString, which gives "" rather than null when "id" is
						// missing.
						if (isNullOrEmpty(s_token) || isNullOrEmpty(FBUserID) || isNullOrEmpty(FBAccessToken) || isNullOrEmpty(FBAppID))
						{
							Log.e("GTW_FacebookLogin", "some parameter null or empty");
							LogE("GTW_FacebookLogin", "FBUserID = " + FBUserID);
							// The masking test is inverted from how it reads: an empty or null
							// value is printed as is, and any real value is shown as "******", so
							// tokens never reach the log.
							LogE("GTW_FacebookLogin", "FBAccessToken = " + (isNullOrEmpty(FBAccessToken) ? FBAccessToken : "******"));
							LogE("GTW_FacebookLogin", "FBAppID = " + FBAppID);
							LogE("GTW_FacebookLogin", "s_token = " + (isNullOrEmpty(s_token) ? s_token : "******"));
							callback.onComplete(CancelableResult.error, new Error("Connect Service Error : some parameter null or empty"));
						}
						else
						{
							Log.e("GTW_FacebookLogin", "prepare to ConnectService and get response");
							//連接WebService並接收回應
							ConnectService("GTW_FacebookLogin", "/SSO.svc/FacebookLogin");

							// ConnectService reports failure through the NetworkStatus field
							// rather than a return value, so this flag must be read after every
							// service call.
							if (NetworkStatus == false)
							{
								CheckNetworkStatus(NetworkStatus);
								callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
								return;
							}

							//判斷是否為第一次登入
							if (WorkItem.equalsIgnoreCase("FirstLogin"))
							{
								// A first login that fails with a session-token timeout is retried
								// exactly once: refresh the device and in-app IDs, fetch a new
								// s_token, then call FacebookLogin again. Any other error code
								// returns immediately with EM and the code appended.
								if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.MUSE_DEVICE_SESSION_TOKEN_TIMEOUT)
								{
									//重新取得新Token
									Log.e("GTW_FacebookLogin", "RegetSToken");

									String strOld_sessionToken = s_token;

									getDeviceStorageInstallationID();
									getInAppStorageID();
									//取得s_token
									{
										ConnectService_Get("getSession-token", null);
										// Only when the session-token request left s_token
										// unchanged is the lost-user-data request sent as well.
										// strOld_sessionToken must be captured before the request,
										// and a null s_token here would throw, but line 87 already
										// rejected a null or empty s_token.
										if (strOld_sessionToken.equalsIgnoreCase(s_token))
											ConnectService_Get("getLostUserData", null);
									}

									if (NetworkStatus == false)
									{
										CheckNetworkStatus(NetworkStatus);
										callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
										return;
									}

									//再次連接webservice
									ConnectService("GTW_FacebookLogin", "/SSO.svc/FacebookLogin");

									if (NetworkStatus == false)
									{
										CheckNetworkStatus(NetworkStatus);
										callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
										return;
									}
								}
								else
								{


									if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE)
									{
										LogE("GTW_FacebookLogin", "ErrorCode = NO_CORRESPONDING_ERROR_CODE (1006 預期錯誤) :" + EM_inside_information);
										callback.onComplete(CancelableResult.error, new Error(EM + " 錯誤代碼:(" + ErrorCode + ")"));
										return;
									}
									else
									{
										LogE("GTW_FacebookLogin", "ErrorCode :" + ErrorCode);
										LogE("GTW_FacebookLogin", "錯誤原因為 :" + EM_inside_information);
										callback.onComplete(CancelableResult.error, new Error(EM + " 錯誤代碼:(" + ErrorCode + ")"));
										return;
									}
								}

								// Only the timeout-retry path reaches this point. If the retried
								// call still reports FirstLogin with an empty EM, a default
								// localized message and the error code replace EM before the
								// result is checked.
								if (WorkItem.equalsIgnoreCase("FirstLogin") && EM.equalsIgnoreCase(""))
								{
									String strErrorMessage = getMultiLanguageMessage("LOGIN_ERROR_NO_ERROR_MESSAGE", "登入失敗，請稍候再進行登入");
									EM = strErrorMessage + " 錯誤代碼:(" + ErrorCode + ")";

								}
							}
							Log.e("GTW_FacebookLogin", "ConnectService complete and prepare to determine ResultData");
							// Success is decided only by CheckResultData. Reaching this line does
							// not by itself mean the service call succeeded.
							if (CheckResultData("GTW_FacebookLogin"))//回傳結果不為null
							{
								callback.onComplete(CancelableResult.success, null);
							}
							else//回傳結果為null
							{
								callback.onComplete(CancelableResult.error, new Error("RD is null or empty"));
							}
						}
					}
					else if (cancelableResult == CancelableResult.cancel)
					{
						Log.e("GTW_FacebookLogin", "FBCancel");
						Toast.makeText(activity, getMultiLanguageMessage("AUTHORIZE_FACEBOOK", "請授權本遊戲使用您的Facebook帳號"), Toast.LENGTH_LONG).show();
						// The cancel case shows a Toast first, so this callback runs on a thread
						// that can show UI.
						callback.onComplete(CancelableResult.cancel, null);
					}
					else
					{
						Log.e("GTW_FacebookLogin", "FB_Error = " + error.getMessage());
						callback.onComplete(CancelableResult.error, error);
					}
				}
			});

		}
		else
		{
			Log.w("MuseInternal", "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
			EM = "您所在的地區不支援 Facebook 服務";
			callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NOT_SUPPORT_FACEBOOK", "您所在的地區不支援 Facebook 服務")));
		}
	}

	/**
	 * 遊戲方登入綁定方法
	 */
	public void GTW_FacebookLoginBinding(final Activity LoginInterface, String f_strFBAppID, String f_strFBAccessToken, String f_strFBUserID, final Muse.IFBLoginBindingCallback callback)
	{
		Log.i("MuseInternal", "GTW_FacebookLoginBinding_By_Game");

		//寫入 FBUserID FBAccessToken FBAppID
		FBUserID = f_strFBUserID;
		FBAccessToken = f_strFBAccessToken;
		FBAppID = f_strFBAppID;

		if (isNullOrEmpty(s_token) || isNullOrEmpty(FBUserID) || isNullOrEmpty(FBAccessToken) || isNullOrEmpty(FBAppID))
		{
			Log.e("GTW_FacebookLoginBinding_By_Game", "some parameter null or empty");
			LogE("GTW_FacebookLoginBinding_By_Game", "FBUserID = " + FBUserID);
			LogE("GTW_FacebookLoginBinding_By_Game", "FBAccessToken = " + (isNullOrEmpty(FBAccessToken) ? FBAccessToken : "******"));
			LogE("GTW_FacebookLoginBinding_By_Game", "FBAppID = " + FBAppID);
			LogE("GTW_FacebookLoginBinding_By_Game", "s_token = " + (isNullOrEmpty(s_token) ? s_token : "******"));
			callback.onComplete(CancelableResult.error, new Error("Connect Service and Binding Error : some parameter null or empty"));
		}
		else
		{
			//連接WebService並接收回應
			ConnectService("GTW_FacebookLoginBinding", "/User.svc/BindingAccount_FacebookLogin");

			if (NetworkStatus == false)
			{
				CheckNetworkStatus(NetworkStatus);
				callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
				return;
			}

			//判斷是否為第一次登入
			if (WorkItem.equalsIgnoreCase("FirstLogin"))
			{
				//重新取得新Token
				Log.e("GTW_FacebookLoginBinding_By_Game", "RegetSToken");

				String strOld_sessionToken = s_token;

				getDeviceStorageInstallationID();
				getInAppStorageID();
				//取得s_token
				{
					ConnectService_Get("getSession-token", null);
					// A new s_token equal to the old one, compared ignoring case, also triggers
					// the lost-user-data request.
					if (strOld_sessionToken.equalsIgnoreCase(s_token))
						ConnectService_Get("getLostUserData", null);
				}

				if (NetworkStatus == false)
				{
					CheckNetworkStatus(NetworkStatus);
					callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
					return;
				}

				//再次連接webservice
				ConnectService("GTW_FacebookLoginBinding", "/User.svc/BindingAccount_FacebookLogin");

				if (NetworkStatus == false)
				{
					CheckNetworkStatus(NetworkStatus);
					callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
					return;
				}

				// Here the default message replaces EM without the error code, unlike the login
				// flow.
				if (WorkItem.equalsIgnoreCase("FirstLogin") && EM.equalsIgnoreCase(""))
				{
					EM = getMultiLanguageMessage("LOGIN_ERROR_NO_ERROR_MESSAGE", "登入失敗，請稍候再進行登入");
				}
			}
			Log.e("GTW_FacebookLoginBinding_By_Game", "ConnectService complete and prepare to determine ResultData");
			if (CheckResultData("GTW_FacebookLoginBinding"))//回傳結果不為null
			{
				callback.onComplete(CancelableResult.success, null);
			}
			else//回傳結果為null
			{
				// On failure the binding flows report EM_Binding, not EM.
				callback.onComplete(CancelableResult.error, new Error("ErrorMassege = " + EM_Binding));
			}
		}
	}

	/**
	 * Facebook 登入綁定
	 */
	public void GTW_FacebookLoginBinding(final Activity LoginInterface, final Muse.IFBLoginBindingCallback callback)
	{
		final Activity activity = LoginInterface;
		Log.i("MuseInternal", "GTW_FacebookLoginBinding");

		if (this.isUseFacebook == 1)
		{
			//再去登入Facebook帳號 : 用Callback回傳回來
			MuseFacebook.getMe(LoginInterface, new MuseFacebook.IGetMeCallback()
			{

				@Override
				public void onComplete(CancelableResult cancelableResult, Error error, JSONObject me)
				{
					//成功登入facebook的狀態
					if (cancelableResult == CancelableResult.success)
					{
						//寫入 FBUserID FBAccessToken FBAppID
						FBUserID = me.optString("id");
						FBAccessToken = MuseFacebook.getAccessToken();
						FBAppID = Utility.getMetadataApplicationId(activity);

						if (isNullOrEmpty(s_token) || isNullOrEmpty(FBUserID) || isNullOrEmpty(FBAccessToken) || isNullOrEmpty(FBAppID))
						{
							Log.e("GTW_FacebookLoginBinding", "some parameter null or empty");
							LogE("GTW_FacebookLoginBinding", "FBUserID = " + FBUserID);
							LogE("GTW_FacebookLoginBinding", "FBAccessToken = " + (isNullOrEmpty(FBAccessToken) ? FBAccessToken : "******"));
							LogE("GTW_FacebookLoginBinding", "FBAppID = " + FBAppID);
							LogE("GTW_FacebookLoginBinding", "s_token = " + (isNullOrEmpty(s_token) ? s_token : "******"));
							callback.onComplete(CancelableResult.error, new Error("Connect Service and Binding Error : some parameter null or empty"));
						}
						else
						{
							Log.e("GTW_FacebookLoginBinding", "prepare to ConnectService and get response");
							//連接WebService並接收回應
							ConnectService("GTW_FacebookLoginBinding", "/User.svc/BindingAccount_FacebookLogin");

							if (NetworkStatus == false)
							{
								CheckNetworkStatus(NetworkStatus);
								callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
								return;
							}

							//判斷是否為第一次登入
							if (WorkItem.equalsIgnoreCase("FirstLogin"))
							{
								//重新取得新Token
								Log.e("GTW_FacebookLoginBinding", "RegetSToken");

								String strOld_sessionToken = s_token;

								getDeviceStorageInstallationID();
								getInAppStorageID();
								//取得s_token
								{
									ConnectService_Get("getSession-token", null);
									if (strOld_sessionToken.equalsIgnoreCase(s_token))
										ConnectService_Get("getLostUserData", null);
								}

								if (NetworkStatus == false)
								{
									CheckNetworkStatus(NetworkStatus);
									callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
									return;
								}

								//再次連接webservice
								ConnectService("GTW_FacebookLoginBinding", "/User.svc/BindingAccount_FacebookLogin");

								if (NetworkStatus == false)
								{
									CheckNetworkStatus(NetworkStatus);
									callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
									return;
								}

								if (WorkItem.equalsIgnoreCase("FirstLogin") && EM.equalsIgnoreCase(""))
								{
									EM = getMultiLanguageMessage("LOGIN_ERROR_NO_ERROR_MESSAGE", "登入失敗，請稍候再進行登入");
								}
							}
							Log.e("GTW_FacebookLoginBinding", "ConnectService complete and prepare to determine ResultData");
							if (CheckResultData("GTW_FacebookLoginBinding"))//回傳結果不為null
							{
								callback.onComplete(CancelableResult.success, null);
							}
							else//回傳結果為null
							{
								callback.onComplete(CancelableResult.error, new Error("ErrorMassege = " + EM_Binding));
							}
						}
					}
					else if (cancelableResult == CancelableResult.cancel)
					{
						Log.e("GTW_FacebookLoginBinding", "FBCancel");
						Toast.makeText(activity, getMultiLanguageMessage("AUTHORIZE_FACEBOOK", "請授權本遊戲使用您的Facebook帳號"), Toast.LENGTH_LONG).show();
						// The cancel case passes the Facebook error object through, whereas the
						// login flow passes null.
						callback.onComplete(CancelableResult.cancel, error);
					}
					else
					{
						Log.e("GTW_FacebookLoginBinding", "FB_Error = " + error.getMessage());
						callback.onComplete(CancelableResult.error, error);
					}
				}
			});
		}
		else
		{
			Log.w("MuseInternal", "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
			EM = "您所在的地區不支援 Facebook 服務";
			callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NOT_SUPPORT_FACEBOOK", "您所在的地區不支援 Facebook 服務")));
		}
	}

	/**
	 * A value of 0 is treated as not yet loaded, and one attempt is made to fetch it via
	 * Portal_GetUserData. If that fails, 0 is still returned and only the log records the failure.
	 */
	public int getUserIdentityType()
	{
		if (userIdentityType == 0)
		{
			LogE("MuseInternal", "查詢玩家身份時無userIdentityType");
			if (!Portal_GetUserData())
				LogE("MuseInternal", "查詢玩家身份錯誤，Portal_GetUserData 未取得");
		}
		return userIdentityType;
	}

}
