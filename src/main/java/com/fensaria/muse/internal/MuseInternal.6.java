package com.fensaria.muse.internal;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import java.io.IOException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal {

	private static int gameId = 0;

	private int ErrorCode;
	private boolean agree;

	private String m_strAppStorageInstallationID;
	private String m_strDeviceStorageInstallationID;

	private int appId;

	private String ResultData;
	private String EM;
	private String EM_inside_information;

	private String userId;

	private boolean gameStarted;

	private int LoginMode;
	private int BackgroundMode;
	private int NeedCleanWeb;
	private boolean NetworkStatus;

	private String accountName;
	private String accountPassword;
	private String accountPasswordAgain;
	private String userName;
	private String userpassword;
	private String WorkItem;

	private String FBUserID;
	private String FBAccessToken;
	private String FBAppID;

	private String s_token;
	private long deviceID;

	private String m_strAdvertisingId;
	private String appVersionName;

	private String serverDomain;

	private String strDeviceUniqueID;
	
	public interface RequestSTokenCallback {
		void onComplete(String error);
	}

	/**
	 * Sends a GET to a service on serverDomain chosen by ServiceName and waits until it finishes.
	 * An unknown name is logged and nothing is sent.
	 */
	public void ConnectService_Get(final String ServiceName, final String ServiceAddress) {

		Thread GetSSOthread = new Thread() {
			@Override
			public void run() {

				String url;
				// ServiceAddress is used only for ErrorLog. The other two services build their
				// full path from the installation IDs and gameId, which is why callers pass null
				// for it.
				if (ServiceName.equalsIgnoreCase("ErrorLog")) {
					url = "https://log.app." + serverDomain + ServiceAddress;
				} else if (ServiceName.equalsIgnoreCase("getSession-token")) {
					url = "https://account.app." + serverDomain + "/api/devices/identifiers/device-storage-installation/" + m_strDeviceStorageInstallationID + "/" + gameId + "/session-token";
				} else if (ServiceName.equalsIgnoreCase("getLostUserData")) {
					url = "https://account.app." + serverDomain + "/api/devices/identifier?device=" + strDeviceUniqueID + "&app-storage-installation=" + m_strAppStorageInstallationID + "&device-storage-installation=" + m_strDeviceStorageInstallationID + "&advertising-identification=" + m_strAdvertisingId + "&game=" + gameId;
				} else {
					Log.e("MuseInternal", "ConnectService_GET - Not match ServiceName : " + ServiceName);
					return;
				}

				LogI(ServiceName + "_url", "" + url);
				HttpGet request2 = new HttpGet(url);

				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					// Both the connect timeout and the socket read timeout are 10000 ms, so one
					// request can block its thread for about 10 s per phase.
					httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

					// When there is no network, no request is sent. NetworkStatus is cleared and
					// Muse.onNetworkError is raised. Callers check that flag after ConnectService
					// calls.
					if (!hasNetwork()) {
						//網路未連接
						NetworkStatus = false;
						LogE(ServiceName, "Internet connection exception");
						Muse.onNetworkError();
						return;
					} else {
						HttpResponse res2 = httpclient.execute(request2);

						// Any status other than 200 is only logged. The stored token values stay
						// unchanged and the caller cannot tell this case from success.
						if (res2.getStatusLine().getStatusCode() == 200) {
							Log.v("HttpResponse_res", "200");

							String JsonReturn = EntityUtils.toString(res2.getEntity());
							LogE(ServiceName, "JsonReturn = " + JsonReturn);

							try {
								// Only these two services carry a data object. If "data" is
								// missing, s_token and deviceID keep their earlier values.
								// optString and optLong return "" and 0 for absent keys rather
								// than throwing.
								if (ServiceName.equalsIgnoreCase("getSession-token") || ServiceName.equalsIgnoreCase("getLostUserData")) {
									JSONObject csData = new JSONObject(JsonReturn).optJSONObject("data");

									if (csData != null) {
										s_token = csData.optString("sessionToken");
										deviceID = csData.optLong("oldDeviceID");
									}
								}
							} catch (JSONException e) {
								Log.e(ServiceName, "JSONException error3");
								e.printStackTrace();
							}
						} else {
							Log.e("HttpResponse_res_get  is not OK", "HttpResponse_res=" + res2.getStatusLine().getStatusCode());
						}
					}
				} catch (IOException e) {
					Log.e(ServiceName, "IOException error");
					e.printStackTrace();
				}

				Log.v(ServiceName, "run end");
			}
		};

		GetSSOthread.start();
		try {
			// Joining makes this call synchronous, so callers read s_token and deviceID only after
			// the request has finished. If the wait is interrupted, the method returns anyway and
			// the caller may see the values from before the request.
			GetSSOthread.join();// 立即執行完才往下執行
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when the last response left a non-empty ResultData. Login methods use this as their
	 * success test.
	 */
	public boolean CheckResultData(String ServiceName) {
		boolean ReturnStatus = false;

		if (isNullOrEmpty(ResultData)) {
			Log.e(ServiceName, "ResultData is null or empty");
		} else {
			ReturnStatus = true;
		}
		return ReturnStatus;
	}

	public String getS_TOKEN() {
		return s_token;
	}

	public int getLoginMode() {
		return LoginMode;
	}

	public int getBackgroundMode() {
		return BackgroundMode;
	}

	public String getResultData() {
		return ResultData;
	}

	/**
	 * EM is stored URI-encoded and decoded only when read here.
	 */
	public String getErrorMessage() {
		return Uri.decode(EM);
	}

	/**
	 * When no userId is cached, this fetches it through Portal_GetUserData. On failure the empty
	 * or null value is still returned.
	 */
	public String getUserID() {
		LogV("MuseInternal", "取得UserID : " + this.userId);

		if (isNullOrEmpty(userId)) {
			if (!Portal_GetUserData()) {
				LogE("MuseInternal", "取得UserID失敗");
				return this.userId;
			}
		}

		return this.userId;
	}

	public void setGameStarted(boolean status) {
		this.gameStarted = status;
	}

	public void setNeedCleanWeb(int setNumber) {
		NeedCleanWeb = setNumber;

	}

	public int getNeedCleanWeb() {
		return NeedCleanWeb;
	}

	/**
	 * This resets NetworkStatus to true so the next request starts without the offline flag. It
	 * loads the default network error text into EM and always returns false, whatever status is
	 * passed in.
	 */
	public boolean CheckNetworkStatus(boolean status) {

		NetworkStatus = true;

		EM = Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次");

		return false;
	}

	/**
	 * Returns true as soon as the token request is started. The login outcome arrives later
	 * through Muse.doLoginDone, not through this return value.
	 */
	public boolean DeviceUniqueCodeMapping() {

		Log.i("MuseInternal", "DeviceUniqueCodeMapping");

		// 確認是否連上網路
		if (ConnectInternet()) {
			LogE("DeviceUniqueCodeMapping", "ConnectInternet is true");

			requestSToken(new RequestSTokenCallback() {
				@Override
				public void onComplete(String error) {
					if (error != null)
						Muse.doLoginDone(error == null ? CancelableResult.success : CancelableResult.error, new Error(error));
					else
						Muse.doLoginDone(CancelableResult.success, null);
				}
			});

			LogE("DeviceUniqueCodeMapping", "ConnectInternet is true1");
			return true;
		} else {
			LogE("DeviceUniqueCodeMapping", "ConnectInternet is false");
			return false;
		}
	}

	/**
	 * Requires s_token, appId and appVersionName. If any is missing, it returns false without
	 * sending a request.
	 */
	public boolean IsLastLoginData() {

		String checkappid;
		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "IsLastLoginData");

		// appId is an int, so this string is never empty. That part of the check below can only
		// pass.
		checkappid = Integer.toString(appId);

		if (isNullOrEmpty(s_token) || isNullOrEmpty(checkappid) || isNullOrEmpty(appVersionName)) {// 如果都有值才執行下面條件式
			Log.e("IsLastLoginData", "some parameter null or empty");
			LogE("IsLastLoginData", "s_token = " + s_token);
			LogE("IsLastLoginData", "appid = " + checkappid);
			LogE("IsLastLoginData", "appVersionName = " + appVersionName);
			return ReturnStatus;
		} else {
			Log.e("IsLastLoginData", "prepare to ConnectService and get response");
			ConnectService("IsLastLoginData", "/SSO.svc/IsLastLoginData"); // 送出http請求後等待回應

			if (NetworkStatus == false) {
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			} else {
				// In the FirstLogin work item, the error code is checked before ResultData. Any
				// other work item goes straight to the ResultData check.
				if (WorkItem.toLowerCase().equalsIgnoreCase("firstlogin")) {
					FirstConnectStatus = checkErrorCode("IsLastLoginData", "/SSO.svc/IsLastLoginData");

					if (FirstConnectStatus) {
						Log.e("IsLastLoginData", "ConnectService complete and prepare to determine ResultData");
						ReturnStatus = CheckResultData("IsLastLoginData");
					}
				} else {
					Log.e("IsLastLoginData", "ConnectService complete and prepare to determine ResultData");
					ReturnStatus = CheckResultData("IsLastLoginData");
				}
			}
		}

		return ReturnStatus;
	}

	/**
	 * Needs only a session token. Returns false on a missing token, a network failure or an empty
	 * ResultData.
	 */
	public boolean GuestLogin() {

		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "GuestLogin");

		if (isNullOrEmpty(s_token)) {
			Log.e("GuestLogin", "some parameter null or empty");
			LogE("GuestLogin", "s_token = " + s_token);
			return ReturnStatus;
		} else {
			Log.e("GuestLogin", "prepare to ConnectService and get response");

			ConnectService("GuestLogin", "/SSO.svc/GuestLogin");

			if (NetworkStatus == false) {
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			} else {
				if (WorkItem.toLowerCase().equalsIgnoreCase("firstlogin")) {
					FirstConnectStatus = checkErrorCode("GuestLogin", "/SSO.svc/GuestLogin");

					if (FirstConnectStatus) {
						Log.e("GuestLogin", "ConnectService complete and prepare to determine ResultData");
						ReturnStatus = CheckResultData("GuestLogin");
					}
				} else {
					Log.e("GuestLogin", "ConnectService complete and prepare to determine ResultData");
					ReturnStatus = CheckResultData("GuestLogin");
				}
			}
		}

		return ReturnStatus;
	}

	/**
	 * The arguments are stored in fields before validation so ConnectService can read them. The
	 * terms flag must be true, or no request is sent.
	 */
	public boolean GTW_LoginRegister(String AccountName, final String AccountPassword, String AccountPasswordAgain, boolean Agree) {

		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "GTW_LoginRegister");

		accountName = AccountName;
		accountPassword = AccountPassword;
		accountPasswordAgain = AccountPasswordAgain;
		agree = Agree;

		// Only the presence of each password is logged. An empty or null value is printed as is,
		// and any real value is masked.
		if (isNullOrEmpty(accountName) || isNullOrEmpty(accountPassword) || isNullOrEmpty(accountPasswordAgain) || !agree || isNullOrEmpty(s_token)) {
			Log.e("GTW_LoginRegister", "some parameter null or empty");
			LogE("LoginRegister", "AccountName = " + AccountName);
			// Passwords are masked; only their presence is logged
			LogE("LoginRegister", "AccountPassword = " + (isNullOrEmpty(AccountPassword) ? AccountPassword : "******"));
			LogE("LoginRegister", "AccountPasswordAgain = " + (isNullOrEmpty(AccountPasswordAgain) ? AccountPasswordAgain : "******"));
			LogE("LoginRegister", "Agree = " + Agree);
			LogE("LoginRegister", "s_token = " + s_token);
			return ReturnStatus;
		} else {
			Log.e("GTW_LoginRegister_Test", "prepare to ConnectService and get response");

			ConnectService("GTW_LoginRegister", "/SSO.svc/LoginRegister");

			if (NetworkStatus == false) {
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			} else {
				if (WorkItem.toLowerCase().equalsIgnoreCase("firstlogin")) {
					FirstConnectStatus = checkErrorCode("GTW_LoginRegister", "/SSO.svc/LoginRegister");

					if (FirstConnectStatus) {
						Log.e("GTW_LoginRegister", "ConnectService complete and prepare to determine ResultData");
						ReturnStatus = CheckResultData("GTW_LoginRegister");
					}
				} else {
					Log.e("GTW_LoginRegister", "ConnectService complete and prepare to determine ResultData");
					ReturnStatus = CheckResultData("GTW_LoginRegister");
				}
			}
		}

		return ReturnStatus;
	}

	/**
	 * Credentials are stored in fields because ConnectService reads them from there rather than
	 * from parameters.
	 */
	public boolean GTW_Login(String UserName, String Password) {

		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "GTW_Login");

		// 變數全域化
		userName = UserName;
		userpassword = Password;

		if (isNullOrEmpty(userName) || isNullOrEmpty(userpassword) || isNullOrEmpty(s_token)) {
			Log.e("GTW_Login", "some parameter null or empty");
			LogE("GTW_Login", "AccountName = " + UserName);
			LogE("GTW_Login", "AccountPassword = " + (isNullOrEmpty(Password) ? Password : "******"));
			LogE("GTW_Login", "s_token = " + s_token);
			return ReturnStatus;
		} else {
			Log.e("GTW_Login", "prepare to ConnectService and get response");

			ConnectService("GTW_Login", "/SSO.svc/GTWLogin");

			if (NetworkStatus == false) {
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			} else {
				if (WorkItem.toLowerCase().equalsIgnoreCase("firstlogin")) {
					FirstConnectStatus = checkErrorCode("GTW_Login", "/SSO.svc/GTWLogin");

					if (FirstConnectStatus) {
						Log.e("GTW_Login", "ConnectService complete and prepare to determine ResultData");
						ReturnStatus = CheckResultData("GTW_Login");
					}
				} else {
					Log.e("GTW_Login", "ConnectService complete and prepare to determine ResultData");
					ReturnStatus = CheckResultData("GTW_Login");
				}
			}
		}

		return ReturnStatus;
	}

	/**
	 * Every path ends in exactly one callback.onComplete call. Success means ResultData is
	 * non-empty after the last request.
	 */
	public void GTW_FacebookLogin(final Activity LoginInterface, String f_strFBAppID, String f_strFBAccessToken, String f_strFBUserID, final Muse.IFBLoginCallback callback) {

		// 變數全域化
		FBUserID = f_strFBUserID;
		FBAccessToken = f_strFBAccessToken;
		FBAppID = f_strFBAppID;

		if (isNullOrEmpty(s_token) || isNullOrEmpty(FBUserID) || isNullOrEmpty(FBAccessToken) || isNullOrEmpty(FBAppID)) {
			Log.e("GTW_FacebookLogin_By_Game", "some parameter null or empty");
			LogE("GTW_FacebookLogin_By_Game", "FBUserID = " + FBUserID);
			LogE("GTW_FacebookLogin_By_Game", "FBAccessToken = " + (isNullOrEmpty(FBAccessToken) ? FBAccessToken : "******"));
			LogE("GTW_FacebookLogin_By_Game", "FBAppID = " + FBAppID);
			LogE("GTW_FacebookLogin_By_Game", "s_token = " + s_token);
			callback.onComplete(CancelableResult.error, new Error("Connect Service Error : some parameter null or empty"));
			return;
		}

		Log.e("GTW_FacebookLogin_By_Game", "prepare to ConnectService and get response");
		ConnectService("GTW_FacebookLogin", "/SSO.svc/FacebookLogin");

		if (NetworkStatus == false) {
			CheckNetworkStatus(NetworkStatus);

			Error e = new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次"));
			callback.onComplete(CancelableResult.error, e);
			return;
		} else {

			if (WorkItem.equalsIgnoreCase("FirstLogin")) {
				// Only a session-token timeout is retried. The token is fetched again, then the
				// same FacebookLogin request is sent once more. Every other error code ends the
				// login through the callback.
				if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.MUSE_DEVICE_SESSION_TOKEN_TIMEOUT) {
					Log.e("GTW_FacebookLogin_By_Game", "RegetSToken");

					String strOld_sessionToken = this.s_token;

					// The two installation IDs are refreshed before the GET because both
					// session-token URLs embed them.
					getDeviceStorageInstallationID();
					getInAppStorageID();

					ConnectService_Get("getSession-token", null);

					// No new session token was issued: look up the lost device data instead
					if (strOld_sessionToken.equalsIgnoreCase(this.s_token)) {
						ConnectService_Get("getLostUserData", null);
					}

					if (NetworkStatus == false) {
						CheckNetworkStatus(NetworkStatus);

						Error e = new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次"));
						callback.onComplete(CancelableResult.error, e);
						return;
					}

					ConnectService("GTW_FacebookLogin", "/SSO.svc/FacebookLogin");

					if (NetworkStatus == false) {
						CheckNetworkStatus(NetworkStatus);

						Error e = new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次"));
						callback.onComplete(CancelableResult.error, e);
						return;
					}
				} else if ((ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE)) {
					// This error code is logged as expected, but it is still reported to the
					// caller as an error.
					LogE("GTW_FacebookLogin_By_Game", "ErrorCode = NO_CORRESPONDING_ERROR_CODE (1006 預期錯誤) :" + EM_inside_information);
					Error e = new Error(EM + " 錯誤代碼:(" + ErrorCode + ")");
					callback.onComplete(CancelableResult.error, e);
					return;
				} else {
					LogE("GTW_FacebookLogin_By_Game", "ErrorCode :" + ErrorCode);
					LogE("GTW_FacebookLogin_By_Game", "錯誤原因為 :" + EM_inside_information);
					Error e = new Error(EM + " 錯誤代碼:(" + ErrorCode + ")");
					callback.onComplete(CancelableResult.error, e);
					return;
				}

				// If the server gave no message, a default login-failure text with the error code
				// is stored in EM.
				if (WorkItem.equalsIgnoreCase("FirstLogin")) {
					if (EM.equalsIgnoreCase("")) {
						String strErrorMessage = getMultiLanguageMessage("LOGIN_ERROR_NO_ERROR_MESSAGE", "登入失敗，請稍候再進行登入");
						EM = strErrorMessage + " 錯誤代碼:(" + ErrorCode + ")";
					}
				}

				Log.e("GTW_FacebookLogin_By_Game", "ConnectService complete and prepare to determine ResultData");
				boolean isLoginSuccess = CheckResultData("GTW_FacebookLogin");

				if(isLoginSuccess)
					callback.onComplete(CancelableResult.success, null);
				else
				{
					Error e = new Error("RD is null or empty");
					callback.onComplete(CancelableResult.error, e);
				}

				return;
			} else {
				Log.e("GTW_FacebookLogin_By_Game", "ConnectService complete and prepare to determine ResultData");
				boolean isLoginSuccess = CheckResultData("GTW_FacebookLogin");

				if(isLoginSuccess)
					callback.onComplete(CancelableResult.success, null);
				else
				{
					Error e = new Error("RD is null or empty");
					callback.onComplete(CancelableResult.error, e);
				}

				return;
			}
		}
	}
	
}
