package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.HttpURLConnect;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal  {

	private static int gameId = 0;
	private String serverNo;
	private String groupNo;
	private long lGameUserID;
	private String strGameUserName;

	private long deviceID;
	private String memberNo;
	private String userId;

	private String serverDomain;
	private String domainPrefix;
	// For muse
	private int isUseIAB;
	private int appId;
	private String s_token;
	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	// For Error Handler
	private boolean NetworkStatus;
	private String WorkItem;
	private String AN;

	/**
	 * 執行 GameTower 帳號綁定功能
	 */
	public void BindingGametower(String strAccount, String strPassword, final Muse.IBindingCallback callback){
		final HttpURLConnect csHttpConnect = new HttpURLConnect(5 * 1000, 5 * 1000);
		JSONObject objData = new JSONObject();

		if (callback == null) {
			LogE("MuseInternal", "綁定GameTower帳號時，callback為空");
			return;
		}

		if ( ( isNullOrEmpty(strAccount) == true ) || ( isNullOrEmpty(strPassword) == true ) ) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，帳號或密碼不可為空"));
			return;
		}

		String strUrl = "https://account.app." + getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment()) + "/api/user/binding-gametower-member";
		try {
			objData.put("deviceID", this.deviceID);

			objData.put("gameID", this.gameId);
			objData.put("appID", this.appId);

			objData.put("gtwID", strAccount);
			objData.put("gtwPassword", strPassword);
		} catch (JSONException e1) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，錯誤訊息："+e1));
			e1.printStackTrace();
		}

		csHttpConnect.PostJSON(strUrl,
				null,
				objData,
				new HttpURLConnect.IHttpUrlRequestCallback() {
					@Override
					public void onComplete(CancelableResult cancelableResult, int StatusCode, String strResultData, Error error) {
						switch(cancelableResult) {
							case success:
								if (StatusCode < 300) {
									callback.onComplete(MuseEnum.LOGINRESULT.SUCCESS, null);
								} else {
									String strData = null;
									try {
										strData = new JSONObject(strResultData).getString("message");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error(strData));
								}
								break;
							case error:
								if (error.toString().contains("SocketTimeoutException")) {
									MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時逾時");
									callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時逾時"));
								} else {
									MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時發生錯誤："+error.toString());
									callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時發生錯誤："+error.toString()));
								}
							default:
								break;
						}
					}

				});

	}

	/**
	 * 執行 帳號轉串為 GameTower 內建註冊功能
	 */
	public void BindingGametower(final String strAccount,
								 final String strPassword,
								 String strConfirmPassword,
								 final String strEmail,
								 final boolean bUserAgreement,
								 final Muse.IBindingCallback callback) {

		if (callback == null) {
			LogE("MuseInternal", "綁定GameTower帳號時，callback為空");
			return;
		}

		if ( ( isNullOrEmpty(strAccount) == true ) || ( isNullOrEmpty(strPassword) == true ) ) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，帳號或密碼不可為空"));
			return;
		}

		if ( isNullOrEmpty(strConfirmPassword) ) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，驗證密碼不可為空"));
			return;
		}

		if ( strPassword.equals(strConfirmPassword) == false ) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，密碼與驗證密碼不相同"));
			return;
		}

		if ( bUserAgreement == false ) {
			callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GameTower失敗，請同意使用條款"));
			return;
		}

		if (csDeviceUniqueCodeMapping != null) {
			csDeviceUniqueCodeMapping.getSessionTokenAndDeviceID(new Muse.IGetSessionTokenCallback() {
				@Override
				public void onSuccess() {
					final JSONObject objData = new JSONObject();
					HttpURLConnect csHttpConnect = new HttpURLConnect(5 * 1000, 5 * 1000);

					String strUrl = "https://account.app."+ getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment())
							+ "/api/user/upgrade-to-gametower-co-branded-member";



					 try {
						objData.put("sessionToken", MuseInternal.getInstance().getS_TOKEN());

						objData.put("gtwID", strAccount);
						objData.put("gtwPassword", strPassword);
						objData.put("email", strEmail);
						objData.put("userAgreement",bUserAgreement);

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					csHttpConnect.PostJSON(strUrl, null, objData,
							new HttpURLConnect.IHttpUrlRequestCallback(){
								@Override
								public void onComplete(CancelableResult cancelableResult, int StatusCode, String strResultData, Error error) {
									switch(cancelableResult) {
										case success:
											if (StatusCode < 300) {
												callback.onComplete(MuseEnum.LOGINRESULT.SUCCESS, null);
											} else {
												String strData = null;
												try {
													strData = new JSONObject(strResultData).getString("message");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error(strData));
											}
											break;
										case error:
											if (error.toString().contains("SocketTimeoutException")) {
												MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時逾時");
												callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時逾時"));
											} else {
												MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時發生錯誤："+error.toString());
												callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時發生錯誤："+error.toString()));
											}
										default:
											break;
									}
								}
							}
					);

				}

				@Override
				public void onError(String errorMessage) {

					if (errorMessage.toString().contains("SocketTimeoutException")) {
						MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號 - 取得 SToken 時逾時");
						callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號 - 取得 SToken 時逾時"));
					} else {
						MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號 - 取得 SToken 時發生錯誤："+errorMessage);
						callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號 - 取得 SToken 時發生錯誤："+errorMessage));
					}

				}

			});
		}
		else {
			final JSONObject objData = new JSONObject();
			HttpURLConnect csHttpConnect = new HttpURLConnect(5 * 1000, 5 * 1000);

			String strUrl = "https://account.app."+ getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment())
					+ "/api/user/upgrade-to-gametower-co-branded-member";

			try {
				objData.put("sessionToken", MuseInternal.getInstance().getS_TOKEN());

				objData.put("gtwID", strAccount);
				objData.put("gtwPassword", strPassword);
				objData.put("email", strEmail);
				objData.put("userAgreement",bUserAgreement);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			csHttpConnect.PostJSON(strUrl, null, objData,
					new HttpURLConnect.IHttpUrlRequestCallback(){
						@Override
						public void onComplete(CancelableResult cancelableResult, int StatusCode, String strResultData, Error error) {
							switch(cancelableResult) {
								case success:
									if (StatusCode < 300) {
										callback.onComplete(MuseEnum.LOGINRESULT.SUCCESS, null);
									} else {
										String strData = null;
										try {
											strData = new JSONObject(strResultData).getString("message");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error(strData));
									}
									break;
								case error:
									if (error.toString().contains("SocketTimeoutException")) {
										MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時逾時");
										callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時逾時"));
									} else {
										MuseInternal.getInstance().LogE("MuseInternal", "綁定GT帳號時發生錯誤："+error.toString());
										callback.onComplete(MuseEnum.LOGINRESULT.FAIL, new Error("綁定GT帳號時發生錯誤："+error.toString()));
									}
								default:
									break;
							}
						}
					}
			);

		}

	}

	public void TocheckIabHistory(){
		Log.i("MuseInternal","TocheckIabHistory");
		if (this.isUseIAB != 1) {
			LogW("MuseInternal", "欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 (TocheckIabHistory)");
			return;
		}
		
		if(!isNullOrEmpty(memberNo)){
			Portal_GetUserData();
		}

		checkIabHistory(
				getMemberNo()
				);
	}

	
	
	public void TocheckIabHistory_GTW(){
		Log.i("MuseInternal","TocheckIabHistory_GTW");
		if (this.isUseIAB != 1) {
			Log.w("MuseInternal", "欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 (TocheckIabHistory_GTW)");
			return;
		}

		if(!isNullOrEmpty(memberNo)){
			Portal_GetUserData();
		}

	    Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
			@Override
			public void onComplete(String key) {
				checkIabHistory(key);
			}
		});
	}


	/**
	 * @return true: 登出成功/false: 登出失敗
	 */
	public boolean ServerLogout () {
		Log.i("MuseInternal","ServerLogout");
		boolean ReturnStatus = false;
		final String FUNCTION_NAME = "ServerLogout";


		// 驗證使用者是否登入，沒有登入時返回 false
		if( isNullOrEmpty(s_token) == true )
		{
			Log.e(FUNCTION_NAME,"some parameter null or empty");
			LogE("ServerLogout","s_token = " + s_token);
			ReturnStatus = false;
		} else {
			Log.e(FUNCTION_NAME,"prepare to ConnectService and get response");
			ConnectService (FUNCTION_NAME, "/SSO.svc/Logout");
			// 取得 WebService 回應結構
			Log.e(FUNCTION_NAME,"ConnectService complete and prepare to determine ResultData");
			if( NetworkStatus == true ) {
				// 網路正常，進行錯誤驗證
				if( WorkItem.toLowerCase().equalsIgnoreCase("logout") == true ){
					// 登出成功
					logout();
					ReturnStatus = true;
				} else {
					if( checkErrorCode(FUNCTION_NAME, "/SSO.svc/Logout") == true ) {
						logout();
						ReturnStatus = true;
					} else {
						ReturnStatus = false;
					}
				}
			} else {
				// 網路異常
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			}
		}
		return ReturnStatus;
	}
	
	public boolean Portal_GetUserData(){
		Log.i("MuseInternal","Portal_GetUserData");
		boolean ReturnStatus = false;
		final String FUNCTION_NAME = "Portal_GetUserData";
		
		if( isNullOrEmpty(AN) == true ) {
			Log.e(FUNCTION_NAME,"some parameter null or empty");
			LogE("Portal_GetUserData","AN = "+AN);
			ReturnStatus = false;
		} else {
			Log.e(FUNCTION_NAME,"prepare to ConnectService and get response");
			ConnectService(FUNCTION_NAME, "/User.svc/Portal_GetUserData");
			// 取得 WebService 回應結構
			if( NetworkStatus == true ) {
				// 網路正常，進行錯誤驗證
				Log.e(FUNCTION_NAME,"ConnectService complete and prepare to get UserID");
				if( isNullOrEmpty(userId) ==  true ){
					ReturnStatus = false;
				} else {
					ReturnStatus = true;
				}
			} else {
				// 網路異常
				ReturnStatus = CheckNetworkStatus(NetworkStatus);
			}
		}
		
		
		return ReturnStatus;
	}

	public void openUserData() {
		Log.i("MuseInternal","openUserData");
		String url = ("http://" + domainPrefix + "." + serverDomain) + "/Setting/Personal";
		LogE("MuseInternal.getInstance().getContext()", "MuseInternal.getInstance().getContext() = " + MuseInternal.getInstance().getContext());
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}
	
	public void openBinding() {
		Log.i("MuseInternal","openBinding");
		String url = ("http://" + domainPrefix + "." + serverDomain) + "/Setting/Binding";
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}

	public void openNoLoginPaycenter(long userid) {
		String url = (("http://paycenter.app." + serverDomain) + "/Website/Logon/") + gameId
				+ "/" + userid + "/"
				+ groupNo + "/"
				+ serverNo;
		Log.e("openNoLoginPaycenter", "openNoLoginPaycenter" + url);
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}
	
	public void openMoreGameWeb() {
		Log.i("MuseInternal","openQAService");
		String url = ("http://" + domainPrefix + "." + serverDomain) + "/Games/Index";
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}
	
	public void openIGSLogo(final Activity activity) {
		Log.i("MuseInternal","openIGSLogo");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoginActivity.showLogo(activity);
				}
			});
	}
	
	public void closeIGSLogo(){
		Log.i("MuseInternal","closeIGSLogo");
		LoginActivity.closeLogo();
	}

	public void PlayerEnteredInfo(String GroupNo, String ServerNo, long GameUserID, String GameUserName){
		Log.i("MuseInternal","PlayerEnteredInfo");

		// 標記遊戲已開始
		setGameStarted(true);

		this.groupNo = GroupNo;
		this.serverNo = ServerNo;
		this.lGameUserID = GameUserID;
		this.strGameUserName = GameUserName;

		// LOG
		LogE("MuseInternal", "Get_GroupNo = " + GroupNo);
		LogE("MuseInternal", "Get_ServerNo = " + ServerNo);
		LogE("MuseInternal", "Get_GameUserID = " + GameUserID);
		LogE("MuseInternal", "Get_GameUserName = " + GameUserName);
		
		// 儲存 GameUserInfo 資訊
		SharedPreferences objSharedGameUserInfo = Muse.getCurrentActivity().getSharedPreferences("GameUserInfo", 0);
		SharedPreferences.Editor objEditorGameUserInfo = objSharedGameUserInfo.edit();
		objEditorGameUserInfo.putLong("GameUserID", this.lGameUserID);
		objEditorGameUserInfo.putString("GameUserName", this.strGameUserName);
		objEditorGameUserInfo.commit();
		
		registerPushNotificationId();

		// 取得SToken
		if (csDeviceUniqueCodeMapping != null) {
			csDeviceUniqueCodeMapping.getSessionTokenAndDeviceID(new Muse.IGetSessionTokenCallback() {
				@Override
				public void onSuccess() {
					CallServiceStartGame();
				}

				@Override
				public void onError(String errorMessage) {
					LogE("MuseInternal", "PlayerEnteredInfo 使用 getSessionTokenAndDeviceID 發生錯誤");
					LogE("MuseInternal", "錯誤為 = "+errorMessage);
				}
			});
		} else {
			CallServiceStartGame();
		}
	}

}
