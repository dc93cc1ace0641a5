package com.fensaria.muse.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.HttpURLConnect;
import com.fensaria.muse.widget.MultiLanguageMessageManager;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal {

	public static boolean isBilling = false;
	private int ErrorCode;
	private int appVersion;
	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	private MultiLanguageMessageManager csMultiLanguageMessageManager;
	private IabHelper iabHelper;
	private boolean inDaylightTime;
	private String m_strAppStorageInstallationID;
	private String m_strDeviceStorageInstallationID;
	private String strDeviceUniqueID;
	private int appId;
	private int isOpenGameCenter;
	private int LoginMode;
	private String FBUserID;
	private String m_strIP;
	private String EM_inside_information;

	// network
	private boolean NetworkStatus;

	private String Log_EventSource;
	private String Log_EventMessage;
	private String Log_Signature;
	private String Log_Timestamp;

	private long lGameUserID;
	private String serverNo;
	private String groupNo;
	private int isUseIAB;
	private String s_token;

	public void CallServiceStartGame() {
		String timeZone = getTimeZoneId() + " (" + getTimeZoneName()
				+ ") offset " + getTimeZoneOffset()
				+ (inDaylightTime() ? " (Daylight)" : "");

		HttpURLConnect csHttpConnect = new HttpURLConnect(5000, 5000);
		JSONObject objData = new JSONObject();

		try {
			objData.put("S_TOKEN", s_token);
			objData.put("ad", appId);
			objData.put("av", appVersion);
			objData.put("gn", groupNo);
			objData.put("sn", serverNo);
			objData.put("dtz", timeZone);
			objData.put("dost", "Android");
			objData.put("dosv", getOsVersion());
			objData.put("dip", m_strIP);
			objData.put("dl", getLocale());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String strUrl = "http://account.app."
				+ getServerDomainFromEnvironment(getInstance().getEnvironment())
				+ "/SSO.svc/StartGame";

		csHttpConnect.PostJSON(strUrl, null, objData,
				new HttpURLConnect.IHttpUrlRequestCallback() {

					@Override
					public void onComplete(CancelableResult nActionResult,
							int nStatusCode, String strResultData,
							Error csException) {
						// 不處理回傳結果
					}
				});
	}

	// 正式環境(2)不輸出 log
	public void LogE(String TAG, String Message) {
		if (getEnvironment() != 2) {
			Log.e(TAG, Message);
		}
	}

	public void LogW(String TAG, String Message) {
		if (getEnvironment() != 2) {
			Log.w(TAG, Message);
		}
	}

	public void LogV(String TAG, String Message) {
		if (getEnvironment() != 2) {
			Log.v(TAG, Message);
		}
	}

	public void LogI(String TAG, String Message) {
		if (getEnvironment() != 2) {
			Log.i(TAG, Message);
		}
	}

	public void LogD(String TAG, String Message) {
		if (getEnvironment() != 2) {
			Log.d(TAG, Message);
		}
	}

	public void ToSDKLogService(String EventSource, String EventMessage) {
		Log.v("MuseInternal", "ToSDKLogService");
		Log_EventSource = EventSource;
		Log_EventMessage = EventMessage;

		String ToSign = "POST\n" + Log_Timestamp + "\n/SDKClient/AddLog\ndevice="
				+ Uri.encode(getDeviceModel()) + "&clientip="
				+ Uri.encode(getIPAddress()) + "&bundleid="
				+ Uri.encode(getAppName())
				+ "&ostype=Android&sdkversion=4.1.23&eventsource="
				+ Uri.encode(Log_EventSource) + "&eventmessage="
				+ Uri.encode(Log_EventMessage);
		Log.e("MuseInternal", "ToSign = " + ToSign);

		// 以 HmacSHA256 簽章
		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(
					"SDK_LOG_HMAC_KEY".getBytes(), "HmacSHA256");
			try {
				sha256_HMAC.init(secret_key);
				Log_Signature = new String(Base64.encodeBase64(sha256_HMAC
						.doFinal(ToSign.getBytes())));
				Log.e("TEST", "Signature = " + Log_Signature);
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		Log.e("Signature", "Signature = " + Log_Signature);
		ConnectService("ErrorLog", "/SDKClient/AddLog");
	}

	public boolean getIsBilling() {
		return isBilling;
	}

	public void setIsBilling(boolean status) {
		isBilling = status;
	}

	public long getGameUserID(){
		if (lGameUserID == 0)
		{
			SharedPreferences objSharedGameUserInfo = Muse.getCurrentActivity()
					.getSharedPreferences("GameUserInfo", 0);
			Map<String, Object> coSharedGameUserInfo = (Map<String, Object>) objSharedGameUserInfo
					.getAll();
			Log.d("MuseInternal","coSharedGameUserInfo:" + coSharedGameUserInfo.toString());
			lGameUserID = objSharedGameUserInfo.getLong("GameUserID", 0);
		}
		
		return lGameUserID;
	}
	
	public void getFBUserInfo(Activity LoginInterface )
	{
		MuseFacebook.getMe(LoginInterface, new MuseFacebook.IGetMeCallback() {
			@Override
			public void onComplete(CancelableResult nActionResult, Error csError, JSONObject user) {
				Muse.onCallback(FBUserID,user.optString("id"));
			}
		});
	}

	public String getIabProductPrice(String _strProductId) {
		String price = null;
		Log.i("MuseInternal", "getIabProductPrice");

		if (isUseIAB != 1) {
			LogW("MuseInternal",
					"欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 (getIabProductPrice)");
			price = "";
		} else {
			try {
				price = iabHelper.GetIabProductPrice(_strProductId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return price;
	}

	@TargetApi(23)
	public void requestPermission(String[] rgstrCheckPermission,
			Activity mainActivity, int[] rgnPermissionCode) {
		Log.e("MuseInternal", "checkSDKPermission");
		if (judgeSDKVersion(3, 23, 0)) {
			for (int i = 0; i < rgstrCheckPermission.length; i++) {
				mainActivity.requestPermissions(
						new String[] { rgstrCheckPermission[i] },
						rgnPermissionCode[i]);
			}
		}
		return ;
	}
	
	@TargetApi(23)
	public void requestPermission(String strCheckPermission,
			Activity mainActivity, int nPermissionCode) {
		Log.e("MuseInternal", "requestPermission");
		if (judgeSDKVersion(3, 23, 0)) {
			mainActivity.requestPermissions(
					new String[] { strCheckPermission },
					nPermissionCode);
		}
		return ;
	}

	@TargetApi(23)
	public boolean checkPermissionAuthorize(String permission) {
		if (judgeSDKVersion(3, 23, 0)) {
			Activity mainActivity = Muse.getCurrentActivity();
			Context context = mainActivity.getApplicationContext();
			return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		} else {
			return true;
		}
	}

	@TargetApi(23)
	public String[] checkPermissionAuthorize(String[] permissionArray) {
		Activity mainActivity = Muse.getCurrentActivity();
		Context context = mainActivity.getApplicationContext();
		String[] rPermissionResult = new String[permissionArray.length];
		if (judgeSDKVersion(3, 23, 0)) {
			for (int i = 0; i < permissionArray.length; i++) {
				if (context.checkSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_GRANTED) {
					rPermissionResult[i] = "true";
				} else {
					rPermissionResult[i] = "false";
				}
			}
			return rPermissionResult;
		} else {
			for (int i = 0; i < permissionArray.length; i++) {
				rPermissionResult[i] = "true";
			}
			return rPermissionResult;
		}
	}

	// type: 0 大於, 1 小於, 2 等於, 3 大於等於, 4 小於等於, 5 介於 number 與 number1 之間
	public boolean judgeSDKVersion(int type, int number, int number1) {
		boolean bRe = false;
		int nSDK_Version = getAndroid_SDK_Version();
		switch (type) {
		case 0:
			bRe = nSDK_Version > number;
			break;
		case 1:
			bRe = nSDK_Version < number;
			break;
		case 2:
			bRe = nSDK_Version == number;
			break;
		case 3:
			bRe = nSDK_Version >= number;
			break;
		case 4:
			bRe = nSDK_Version <= number;
			break;
		case 5:
			bRe = ((nSDK_Version > number) && (nSDK_Version < number1));
			break;
		default:
			Log.e("MuseInternal", "Not match for judgeSDKVersion !");
			break;
		}
		return bRe;
	}

	public String getMultiLanguageMessage(String _strKey,
			String _strDefaultMessage) {
		return csMultiLanguageMessageManager.getMessage(_strKey,
				_strDefaultMessage);
	}

	public void receiveIPAddress() {
		// 向後端取得IP
		HttpURLConnect csHttpURLConnect = new HttpURLConnect(5000, 5000);

		String strUrl = "http://account.app."
				+ getServerDomainFromEnvironment(getInstance().getEnvironment())
				+ "/api/myip";

		csHttpURLConnect.Get(strUrl, null,
				new HttpURLConnect.IHttpUrlRequestCallback() {

					@Override
					public void onComplete(CancelableResult nActionResult,
							int nStatusCode, String strResultData,
							Error csException) {
						switch (nActionResult) {
						case success:
							if (nStatusCode == 200) {
								try {
									JSONObject csResultData = new JSONObject(
											strResultData);
									m_strIP = csResultData.optString("ipv4");
									Log.e("IPAddress", "ipv4 = " + m_strIP);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							}
							getInstance().LogE("MuseInternal",
									"receiveIPAddress nStatusCode = "
											+ nStatusCode);
							getInstance().LogE("MuseInternal",
									"receiveIPAddress error = " + csException);
							break;
						default:
							m_strIP = "";
							break;
						}
					}
				});
	}

	public String getIP() {
		return m_strIP;
	}

	public String getDeviceUniqueID() {
		return strDeviceUniqueID;
	}

	public void setDeviceUniqueID(String _strDeviceUniqueID) {
		strDeviceUniqueID = _strDeviceUniqueID;
	}

	public static JSONObject StringToJSON(String _strJsonString) {
		JSONObject csJson = null;

		try {
			csJson = new JSONObject(_strJsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return csJson;
	}

	public void doLoginComplete(String _strStatus) {
		try {
			// 如果狀態為2004，則去Request DeviceID

			JSONObject costrData;

			if (isNullOrEmpty(_strStatus)) {
				costrData = new JSONObject();
			} else {
				costrData = new JSONObject(_strStatus);
			}

			if (_strStatus.equalsIgnoreCase("SocketTimeoutException")) {
				Muse.doLoginDone(CancelableResult.error,
						new Error("登入失敗(連線遇時)"));
			} else if (costrData.optInt("code") == 2004) {
				getDeviceStorageInstallationID();
				getInAppStorageID();

				if (isNullOrEmpty(m_strDeviceStorageInstallationID)) {
					m_strDeviceStorageInstallationID = UUID.randomUUID()
							.toString();
				}

				if (isNullOrEmpty(m_strAppStorageInstallationID)) {
					m_strAppStorageInstallationID = UUID.randomUUID()
							.toString();
				}

				csDeviceUniqueCodeMapping.RequestDeviceID(
						m_strDeviceStorageInstallationID,
						m_strAppStorageInstallationID);
			} else if (!_strStatus.equalsIgnoreCase("")) {
				Muse.doLoginDone(CancelableResult.error, new Error("登入失敗("
						+ _strStatus + ")"));
			} else {

				if (LoginMode == 0) {

					if (isNullOrEmpty(s_token)) {
						Muse.doLoginDone(CancelableResult.error, new Error(
								"登入失敗"));
					} else {
						Muse.doLoginDone(CancelableResult.success, null);
						String s = "http://" + getDomainPrefix() + "."
								+ getServerDomain();
						String newUrl = "" + s;
						LoginActivity.doLogin(getContext(), newUrl);
					}
				} else {
					if (isNullOrEmpty(s_token)) {
						Muse.doLoginDone(CancelableResult.error, new Error(
								"登入失敗"));
					} else {
						Muse.doLoginDone(CancelableResult.success, null);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Muse.doLoginDone(CancelableResult.error, new Error("登入失敗("
					+ e.toString() + ")"));
			return;
		}
	}

	// 將json 轉換為Bundle
	public Bundle jsonToBundle(String jsonString) {
		Bundle bundle = null;
		if (jsonString == null)
			return bundle;
		try {
			JSONObject json = new JSONObject(jsonString);
			Iterator<String> keys = json.keys();
			bundle = new Bundle();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = json.getString(key);
				bundle.putString(key, value);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			bundle = null;
		}
		return bundle;
	}

	public int getOpenGameCenter(){
		return isOpenGameCenter;
	}
	
	public boolean checkErrorCode(String ServiceName, String ServiceAddress) {
		boolean isSucessProcess;
		isSucessProcess = false;
		Log.i("checkErrorCode", "checkErrorCode - " + ServiceName);
		String strOld_sessionToken = s_token;

		if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.MUSE_DEVICE_SESSION_TOKEN_TIMEOUT) {
			// remove error code
			ErrorCode = 0;
			LogV("checkErrorCode",
					"ErrorCode = MUSE_DEVICE_SESSION_TOKEN_TIMEOUT (代碼:2012) 重新取得 SToken");

			getDeviceStorageInstallationID();
			getInAppStorageID();

			// 重新取得SessionToken
			ConnectService_Get("getSession-token", null);

			// 比對Token
			if (strOld_sessionToken.equalsIgnoreCase(s_token)) {
				LogE("MuseInternal", "取到新的 SessionToken 跟舊的 SessionToken 一樣");

			} else {

				if (!NetworkStatus) {
					isSucessProcess = CheckNetworkStatus(NetworkStatus);
				} else {
					// 再次呼叫
					ConnectService(ServiceName, ServiceAddress);

					if (!NetworkStatus) {
						isSucessProcess = CheckNetworkStatus(NetworkStatus);
					} else if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE) {
						LogE("checkErrorCode",
								"ErrorCode = NO_CORRESPONDING_ERROR_CODE (1006 預期錯誤) :"
										+ EM_inside_information + "");
					} else if (ErrorCode != MuseEnum.SERVICE_ERRORCODE.OK) {
						LogE("checkErrorCode",
								"ErrorCode = "
										+ ErrorCode
										+ ""
										+ getMultiLanguageMessage(
												Integer.toString(ErrorCode),
												"checkErrorCode 連線 " + ServiceName
														+ "發生錯誤,ErrorCode = "
														+ ErrorCode + ",發生原因:"
														+ EM_inside_information));

					} else {
						isSucessProcess = true;
					}
				}
			}
		} else if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE) {
			LogE("checkErrorCode", "ErrorCode = NO_CORRESPONDING_ERROR_CODE (1006 預期錯誤) :"
					+ EM_inside_information + "");
		} else {
			LogE("checkErrorCode", "ErrorCode = " + ErrorCode + " 錯誤原因:"
					+ EM_inside_information);
		}

		return isSucessProcess;
	}

	private void getDeviceStorageInstallationID() {
		String strDeviceUniqueID;
		String strFilename;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			getInstance().LogW(
					"MuseInternal",
					"無法取得DeviceStroage 於[MuseInternal - DeviceUniqueIDManager]-"
							+ new Exception().getStackTrace()[0].getLineNumber());
		} else {
			strFilename = getFileName();

			// 讀取裡面的資料
			strDeviceUniqueID = readFromDeviceStorage(strFilename);
			if (!isNullOrEmpty(strDeviceUniqueID)) {
				getInstance().LogV(
						"MuseInternal",
						"[getDeviceStorageInstallationID] 取得phone內資訊 Json : "
								+ strDeviceUniqueID);

				try {
					m_strDeviceStorageInstallationID = new JSONObject(
							strDeviceUniqueID)
							.optString("deviceStorageInstallationID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				m_strDeviceStorageInstallationID = "";
			}

			getInstance()
					.LogI("MuseInternal",
							"[getDeviceStorageInstallationID] 取得DeviceStorageInstallationID : "
									+ m_strDeviceStorageInstallationID);
		}
	}

	private void getInAppStorageID() {
		String strFilename;
		strFilename = getFileName();

		String strDeviceUniqueID = readFile(strFilename);
		getInstance().LogV("MuseInternal",
				"[getInAppStorageID] 取得app內資訊 Json : " + strDeviceUniqueID);

		if (!isNullOrEmpty(strDeviceUniqueID)) {
			try {
				JSONObject objInAppStorageID = new JSONObject(strDeviceUniqueID);
				strDeviceUniqueID = objInAppStorageID.optString("deviceID");
				getInstance().setDeviceUniqueID(strDeviceUniqueID);
				m_strAppStorageInstallationID = objInAppStorageID
						.optString("appStorageInstallationID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			strDeviceUniqueID = "";
			m_strAppStorageInstallationID = "";
		}

		getInstance().LogV(
				"MuseInternal",
				"[getInAppStorageID] 取得DeviceID : " + strDeviceUniqueID
						+ "  AppStorageInstallationID : "
						+ m_strAppStorageInstallationID);
	}
}
