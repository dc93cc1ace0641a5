package com.fensaria.muse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import com.fensaria.muse.internal.GameCenterHelper;
import com.fensaria.muse.internal.LoginManager;
import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseIABRecord;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Muse SDK 主要程式進入點
 * <p>
 * [java]<br>
 * 
 * //onInitialize 回呼: <br>
 * public class OnInitializeCallback implements Muse.IInitializeCallback { <br>
 * &nbsp;&nbsp;@Override<br>
 * &nbsp;&nbsp;public void onComplete(SimpleResult result, Error error){<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Log.v("TAG", "onInitialize result:" + result.toString() + ", error:" + error); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Muse.doLogin(new DoLoginCallback()); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return; <br>
 * &nbsp;&nbsp;} <br>
 * } <br>
 * 
 * 
 * //登入時的回呼 <br>
 * public class DoLoginCallback implements Muse.IDoLoginCallback{ <br>
 * &nbsp;&nbsp;@Override <br>
 * &nbsp;&nbsp;public void onComplete(CancelableResult result, Error error){ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Log.v("TAG", "onLogin result:" + result.toString() + ", error:" + error); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return; <br>
 * &nbsp;&nbsp;} <br>
 * } <br>
 * 
 * //initialize MUSE <br>
 * Muse.initialize(this, new OnInitializeCallback()); <br>
 * </p>
 * 
 */
public class Muse {

	private static final String TAG = "MUSE";
	
	/** 記錄現在的Activity*/
	private static Activity currentActivity = null;
	private static Activity gameActivity = null;
	private static Menubar menubar = null;
	private static Context appContext = null;
	public static JSONObject CArgs = null ;
	/**
	 * 管理使用者登入方式
	 */
	private static LoginManager csLoginManager = null;
	
	/**
	 * 回呼 - 當 SDK 初始化結束後會回呼此方法。
	 */
	public interface IInitializeCallback {
		void onComplete(SimpleResult result, Error error);
	}
	/**
	 * 回呼 - 發生「成功核發遊戲寶物」事件時呼叫
	 */
	public static interface IOnGetAwardListener {
		void onGetAward();
	}
	/**
	 * 回呼 - 游戲底层取得 session key 後呼叫 callback 餵给 SDK
	 */
	public static interface IUpdateSessionKeyCallback {
		void onComplete(String sessionKey);
	}
	/**
	 * 回呼 - SDK会呼叫此回呼向游戏底层要求最新的 session key
	 */
	public static interface ISessionKeyUpdator {
		void update(IUpdateSessionKeyCallback callback);
	}
	/**
	 * 回呼 - 遊戲底層將實作本方法，以接受 SDK 所發出的訊息
	 */
	public static interface IOnCallbackListener {
		void onCallback(String msg, String data);
	}	
	/**
	 * 回呼 - 遊戲底層需實作本方法，以進行網路錯誤的訊息顯示
	 */
	public static interface IOnNetworkErrorListener {
		void onError();
	}
	/**
	 * 回呼 - SDK call 此參數通知遊戲底層要先把遊戲登出
	 */
	public static interface IOnRequestGameLogoutListener {
		void gameLogout( IRequestGameLogoutCallback callback);
	}
	/**
	 * 回呼 - 遊戲底層當完成登出動作後，要call IRequestGameLogoutCallback.onComplete()來結束整個登出流程
	 */
	public static interface IRequestGameLogoutCallback {
		void onComplete();
	}
	/**
	 * 回呼-當 Muse SDK 登入視窗結束所呼叫的回呼
	 */
	public static interface IDoLoginCallback {
		void onComplete(CancelableResult result, Error error);
	}
	/**
	 * 回呼-當 Facebook 登入視窗結束所呼叫的回呼
	 */
	public static interface IFBLoginCallback{
		void onComplete(CancelableResult result, Error error);
	}
	/**
    回呼-當 FB 登入拉出綁定視窗所呼叫的回呼
	 */
	public static interface IFBLoginBindingCallback{
		void onComplete(CancelableResult result, Error error);
	}	
	/**
	 * 回呼-當主畫面中開始遊戲所呼叫的回呼
	 */
	public static interface IOnStartGameListener {
		void onStartGame();
	}
	
	private static IInitializeCallback initializeCallback = null;
	private static IDoLoginCallback doLoginCallback = null;
	private static IFBLoginCallback FBLoginCallback = null;
	private static IFBLoginBindingCallback FBLoginBindingCallback = null;
	/**
	 * 回呼-當遊戲底層取得 session key 後就call IGetSessionTokenCallback
	 */
	public static interface IGetSessionTokenCallback {
		void onSuccess();
		void onError(String errMsg);
	}
	/**
	 * 回呼-getCurrentUser 所使用的回呼
	 */
	public static interface IGetCurrentUserCallback {
		void onComplete();
	}	
	/**權限-讀取SIM卡的MEI號 READ_PHONE_STATE*/
	public final static int PERMISSION_READ_PHONE_STATE = 0;
	/**權限-寄送簡訊 SEND_SMS*/
	public final static int PERMISSION_SEND_SMS = 1;
	/**權限-讀取簡訊 READ_SMS*/
	public final static int PERMISSION_READ_SMS = 2;
	/**權限-讀取/寫入內儲存裝置 WRITE_EXTERNAL_STORAGE = READ_EXTERNAL_STORAGE*/
	public final static int PERMISSION_WRITE_EXTERNAL_STORAGE = 3;

	/**
	 * 回呼-呼叫 requestPermission 後，需利用此回呼來通知遊戲底層所要求權限是通過還是未通過
	 * [onComplete][Permission][PermissionCode][true=通過, false=未通過]
	 */
	public static interface IPermissionAuthorizeCallback {
		void onComplete(String Permission, int PermissionCode, boolean GrantResults);
	}
	/**
	 * 回呼-當遊戲底層呼叫 updateGameCenterAchievement / incrementGameCenterAchievement 後，用此回呼來通知 achievement 的更新結果。
	 */
	public interface IUpdateAchievementCallback {
		void onComplete(CancelableResult result, String achievementID);
	}
	/**
	 * 回呼-當遊戲底層呼叫 updateGameCenterLeaderboard 後，用此回呼來通知 leaderboard 的更新結果。
	 */
	public interface IUpdateLeaderboardCallback {
		void onComplete(CancelableResult result, String leaderboardID);
	}
	/**
	 * 回呼-當遊戲底層呼叫 connectGameCenter 後，用此回呼來通知連線結果。
	 */
	public interface IConnectGameCenterCallback {
		void onComplete(CancelableResult result, String playerID);
	}
	public static GameCenterHelper csGameCenterHelper = null;
	public static IConnectGameCenterCallback csConnectGameCenterCallback = null;
	public static IUpdateAchievementCallback csAchievementCallback = null;
	public static IUpdateLeaderboardCallback csLeaderboardCallback = null;
	private static IOnGetAwardListener onGetAwardListener = null;
	private static IOnNetworkErrorListener onNetworkErrorListener = null;
	private static IOnCallbackListener onCallbackListener = null;
	private static ISessionKeyUpdator sessionKeyUpdator = null;
	private static IOnRequestGameLogoutListener onRequestGameLogoutListener = null;

	/**
	 * 初始化 MUSE SDK。<br>
	 * 在主要 activity 中以將 Muse.onXXXX() 對應到 activity 的生命週期。
	 * 
	 * @param mainActivity
	 *            主要 Activity
	 * @param initializeCallback
	 *            Muse 初始化完成後呼叫此回呼
	 */
	public static void initialize(Activity mainActivity, IInitializeCallback initializeCallback) {
		// The callback is stored before any check, so both the error paths below and a repeat call
		// on an initialized SDK report to this newest callback.
		Muse.initializeCallback = initializeCallback;

		Bundle bundle = null;
		if (mainActivity != null) {
			Intent intent = mainActivity.getIntent();
			bundle = intent.getExtras();
		}
	    // CArgs is replaced only when the launching intent carries extras; with no extras the
	    // value from an earlier call is kept, and getArgs then returns null only if no call ever
	    // had extras.
	    if (bundle != null) {
	    	// 收到跳轉資訊(若有), 將其解析並存儲下來
	    	CArgs = new JSONObject();
		    if (!bundle.isEmpty()) {
		    	for (String key : bundle.keySet()) {
		    		try {
						// Values go in as the raw Bundle objects; a put that throws is logged and
						// skipped, so one bad entry does not drop the other keys.
						CArgs.put(key, bundle.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    	MuseInternal.getInstance().LogI(TAG, "收到跳轉資訊 CArgs.toString = " + CArgs.toString());
		    } else {
    			MuseInternal.getInstance().LogI(TAG, "收到跳轉資訊為空字串");
		    }
	    }
		// A second initialize does not rebind the activity or context; it only reports success
		// again, which also re-runs the menubar creation check in initializeDone.
		if (isInitialized()) {
			initializeDone(SimpleResult.success, null);

		} else {
			// The null check comes after the extras parsing, so a null activity still reports an
			// error without touching CArgs.
			if (mainActivity == null) {
				initializeDone(SimpleResult.error, new Error(
						"mainActivity can't be null"));
				return;
			}
			// Both the current and game activity start as the main activity; onResume later moves
			// only the current one.
			setCurrentActivity(mainActivity);	
			setGameActivity(mainActivity);	
			appContext = mainActivity.getApplicationContext();
			if (appContext == null) {
				initializeDone(SimpleResult.error, new Error(
						"appContext can't be null"));
				return;
			}
			// The cookie sync manager is created before MuseInternal initializes so any web view
			// it opens finds one in place.
			CookieSyncManager.createInstance(appContext);
			// judgeSDKVersion 是否為Android 6.0 含 Android 6.0 以上的請求特殊權限
			if (MuseInternal.getInstance().judgeSDKVersion(3, 23, 0)) {
				// Android 6.0	
				// checkPermissionAuthorize 是否已通過該特殊權限
				if (checkPermissionAuthorize(Manifest.permission.READ_PHONE_STATE)) {
					MuseInternal.getInstance().initialize(appContext);
				} else {
					// 尚未通過本機電話狀態權限，請求授權
					requestPermission(Manifest.permission.READ_PHONE_STATE, mainActivity, PERMISSION_READ_PHONE_STATE );
				}
			} else {
				// Android 6.0 之前
				MuseInternal.getInstance().initialize(appContext);
			}		
		}
	}

	/**
	 * 回呼當 SDK 初始化完成後。
	 * <p>
	 * 遊戲不需要呼叫，<strong>遊戲底層不需要及不該呼叫此方法。</strong><br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用
	 */
	public static void initializeDone(SimpleResult result, Error error) {
		Log.v(TAG, "initializeDone result:" + result + ", error:" + error);

		final SimpleResult innResult = result;
		final Error innError = error;
		// Everything runs on the UI thread because the callback and the menubar touch views; the
		// caller's thread is not blocked.
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The game callback fires before the menubar is built, so code in the callback
				// sees getMenubar() still null on first success.
				if (initializeCallback != null) {
					initializeCallback.onComplete(innResult, innError);
				}

				if (innResult == SimpleResult.success) {
					{
						// A menubar is made automatically only in login mode 0 and only once; it
						// is created but not attached, so attachMenubar is still needed to show
						// it.
						if (MuseInternal.getInstance().getLoginMode() == 0 && menubar == null) {
							menubar = newMenubar(getCurrentActivity());
						}
					}
				}		
			}

		});

		
	}

	/**
	 * 取得 Muse 版本
	 * 
	 * @return Muse 版本標號
	 */
	public static String getMuseVersion() {
		return MuseInternal.getMuseVersion();
	}

	// ---------------------- 選單 ---------------------------

	/**
	 * 自動將 Muse 選單附加到 Activity 上。
	 * 
	 * @param activity
	 *            用來附加選單的 Activity
	 */
	public static void attachMenubar( final Activity activity) {
		if (isInitialized_msg("attachMenubar")) {
			MuseInternal.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The menubar is a single shared instance; a later attach moves the same
					// object instead of making a second one.
					if (menubar == null) {
						menubar = newMenubar(activity);
					}

					if (menubar != null) {
						menubar.addToContentView(activity);						
					}					
				}

			});

			
		}
	}

	/**
	 * 將 Muse 選單附加到指定的 ViewGroup 上。
	 * 
	 * @param layout
	 *            用來附加選單的 ViewGroup
	 */
	public static void attachMenubar( final ViewGroup layout) {
		// This overload skips the initialization check, so it can build a menubar from layout's
		// context before the SDK is ready.
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar == null) {
					menubar = newMenubar(layout.getContext());
				}

				if (menubar != null) {
					menubar.attachToLayout(layout);
				}	
			}

		});
	}
	
	/**
	 * 建立一個選單
	 * 
	 * @param context
	 *            建立選單用的 Context
	 */
	private static Menubar newMenubar(Context context) {
		return new Menubar(context, MuseInternal.getInstance().getMenuBarUrl());
	}
		
	/**
	 * 取得 Muse 選單的 Menubar 物件。
	 * <p>
	 * 如果現在還沒有建立選單時，將會傳回 null。
	 * 
	 * @return Muse 選單
	 */
	public static Menubar getMenubar() {
		return menubar;
	}

	/**
	 * 顯示選單
	 */
	public static void showMenubar() {
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.show();
				}
			}

		});
	}

	/**
	 * 隱藏選單
	 */
	public static void hideMenubar() {
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.hide();
				}
			}

		});
	}

	/**
	 * 開啟選單
	 */
	public static void openMenubar() {
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.open();
				}
			}

		});
	}

	/**
	 * 關閉選單
	 */
	public static void closeMenubar() {
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.close();
				}
			}

		});
		
	}

	/**
	 * 設定 menubar 是否可拖動 (可、不可)
	 * 
	 * @param canDrag
	 *            是否可拖動
	 */
	public static void setMenubarDraggable(final boolean canDrag) {
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.setDraggable(canDrag);
				}		
			}

		});
	}

	// ---------------------- 屬性 ---------------------------

	/**
	 * 取得遊戲所處的環境
	 * 
	 * @return 環境代碼，尚未初始化時傳回 1
	 */
	public static int getEnvironment() {
		// Each getter below returns a fixed fallback before initialization: 1 here, an empty
		// string or 0 for the others.
		if (!isInitialized_msg("getEnvironment"))
			return 1;

		return MuseInternal.getInstance().getEnvironment();
	}

	/**
	 * 遊戲螢幕的橫向設定或是直向設定
	 * 
	 * @return 螢幕方向設定
	 */
	public static int getScreenOrientation() {
		return MuseInternal.getInstance().getScreenOrientation();
	}

	/**
	 * 取得 App id
	 * 
	 * @return App id
	 */
	public static int getAppId() {
		return MuseInternal.getInstance().getAppId();
	}

	/**
	 * 取得遊戲的 id
	 * 
	 * @return 遊戲 id
	 */
	public static int getGameID() {
		return MuseInternal.getInstance().getGameID();
	}

	/**
	 * 取得遊戲設定檔 JSON
	 * 
	 * @return 遊戲設定檔 JSON，尚未初始化時傳回空字串
	 */
	public static String getSettings() {
		if (!isInitialized_msg("getSettings"))
			return "";

		return MuseInternal.getInstance().getSettings().toString();
	}

	/**
	 * 取得遊戲版本
	 * 
	 * @return 遊戲版本，尚未初始化時傳回空字串
	 */
	public static String getAppVersion() {
		if (!isInitialized_msg("getAppVersion"))
			return "";

		return MuseInternal.getInstance().getAppVersionName();
	}

	/**
	 * 取得裝置 ID
	 * 
	 * @return 裝置代碼，尚未初始化時傳回 0
	 */
	public static long getDeviceID() {
		if (!isInitialized_msg("getDeviceID"))
			return 0;

		return MuseInternal.getInstance().getDeviceId();
	}

	/**
	 * 取得 WIFI MAC 位址
	 * 
	 * @return WIFI MAC 位址
	 */
	public static String getWifiMac() {
		if (!isInitialized_msg("getWifiMac"))
			return "";

		return MuseInternal.getInstance().getWifiMac();
	}

	/**
	 * 取得登入憑證代碼 (Token)
	 * 
	 * @return 登入憑證代碼 (Token)
	 */
	public static String getLoginToken() {
		if (!isInitialized_msg("getLoginToken"))
			return "";

		return MuseInternal.getInstance().getLoginToken();
	}

	/**
	 * 取得伺服器國家群組代碼
	 * 
	 * @return 伺服器國家群組代碼
	 */
	public static String getServerGroupNo() {
		if (!isInitialized_msg("getServerGroupNo"))
			return "";

		return MuseInternal.getInstance().getGroupNo();
	}

	/**
	 * 取得伺服器代碼
	 * 
	 * @return 伺服器代碼
	 */
	public static String getServerNo() {
		if (!isInitialized_msg("getServerNo"))
			return "";

		return MuseInternal.getInstance().getServerNo();
	}

	/**
	 * 取得 session key
	 * 
	 * @return 登入憑證代碼 (已由 getLoginToken 取代)
	 */
	@Deprecated
	public static String getSessionKey() {
		return getLoginToken();
	}

	/**
	 * 取得使用者目前所選擇的伺服器資訊，JSON 格式的字串
	 * 
	 * @return 目前所選擇的伺服器資訊
	 */
	public static String getLoginExtraInfo() {
		if (!isInitialized_msg("getLoginExtraInfo"))
			return "";

		return MuseInternal.getInstance().getLoginExtraInfo();
	}

	/**
	 * 目前沒有任何動作
	 */
	public static void getCurrentUser(IGetCurrentUserCallback getCurrentUserCallback) {		

	}

	// --------------------- 行為 ---------------------------

	/**
	 * 設定當前的 Activity。
	 */
	public static void setCurrentActivity(final Activity activity) {
		myLog("setCurrentActivity activity:" + activity);
		currentActivity = activity;
	}

	/**
	 * 取得當前的 Activity
	 * 
	 * @return 當前的 Activity
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	public static void setGameActivity(final Activity activity) {
		myLog("setGameActivity activity:" + activity);
		gameActivity = activity;
	}

	/**
	 * 取得遊戲的 Activity
	 * 
	 * @return 遊戲的 Activity
	 */
	public static Activity getGameActivity() {
		return gameActivity;
	}
	/**
	 * 開啟 Muse 登入視窗，等待使用者輸入帳號/密碼
	 */
	public static void doLogin(IDoLoginCallback doLoginCallback) {
		// The callback is stored only when initialized, so an early call leaves any earlier
		// doLogin callback in place.
		if (isInitialized_msg("doLogin")) {
			Muse.doLoginCallback = doLoginCallback;
			MuseInternal.getInstance().doLogin();
		} 
	}
	/**
	 * 回呼當 SDK 登入視窗完成時。<br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用
	 */
	public static void doLoginDone(CancelableResult result, Error error) {
		Log.v(TAG, "doLoginDone result:" + result + ", error:" + error);
		final CancelableResult innResult = result;
		final Error innError = error;
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// doLoginDone reports to whichever of doLogin or V4_DeviceUniqueCodeMapping set
				// the callback last.
				if (doLoginCallback != null) {
					doLoginCallback.onComplete(innResult, innError);
				}	
			}

		});
	}
	/**
	 * 開啟 Muse 登入視窗，等待使用者輸入帳號/密碼
	 */
	public static void doLoginWithoutCallback() {
		if (isInitialized_msg("doLoginWithoutCallback")) {
			MuseInternal.getInstance().doLogin();
		} 
	}

	/**
	 * 取得手機的通訊錄
	 * @param getContactsCallback 取得通訊錄後的回呼
	 */
	public static void getContacts( IGetContactsCallback getContactsCallback) {
		if (isInitialized_msg("getContacts")) {
			MuseInternal.getInstance().getContacts(getContactsCallback);
		} 
	}

	/**
	 * 取得手機推播 ID
	 * @param getPushNotificationIdCallback 取得推播ID後的回呼
	 */
	public static void getPushNotificationId(IGetPushNotificationIdCallback getPushNotificationIdCallback) {
		if (isInitialized_msg("getPushNotificationId")) {
			MuseInternal.getInstance().getPushNotificationId(getPushNotificationIdCallback);
		} 
	}

	/**
	 * 取得 Game SDK 內部的 Context 物件
	 * @return Context 原生 Android 環境的物件
	 */
	public static Context getContext() {
		return MuseInternal.getInstance().getContext();
	}

	/**
	 * 偵測手機上是否有安裝某個 App
	 * 
	 * @param packageName Android PackageName
	 * @return boolean 是否有安裝 App
	 */
	public static boolean hasAppInstalled(String packageName) {
		return MuseInternal.getInstance().hasAppInstalled(packageName);
	}
	
	/**
	 * 根據 packageName 啟動相對應 App
	 * 
	 * @param packageName Android PackageName
	 * @throws PackageManager.NameNotFoundException 
	 */
	public static void launchApp(String packageName) throws PackageManager.NameNotFoundException {
		MuseInternal.getInstance().launchApp(packageName);
	}
	
	/**
	 * 開啟 PlayStore 頁面
	 * 
	 * @param packageName Android PackageName
	 */
	public static void openAppWebPage(String packageName) {
		MuseInternal.getInstance().openAppWebPage(packageName);
	}
	/**
	 * 若此 App 已安裝則 launch 此 app，反之則開啟 PlayStore 頁面
	 * 
	 * @param packageName Android PackageName
	 */
	public static void launchAppOrOpenStore(String packageName, String _strArgs) {
		if (isInitialized_msg("launchAppOrOpenStore")) {
			MuseInternal.getInstance().launchAppOrOpenAppWebPage(packageName, _strArgs);
		} 
	}
	public static void GTW_openPayCenter() {
	    if (isInitialized_msg("GTW_openPayCenter")) {
			MuseInternal.getInstance().GTW_openPayCenter();
		} 
	}

	/**
	 * 儲值前，修改等級上限
	 */
	public static void setLevelLimit(String paycode) {
	    MuseInternal muse = MuseInternal.getInstance();
	    muse.PayCode = paycode;
	}
	
	/**
	 * 開啟儲值中心網頁，使用預設的儲值規劃
	 * 
	 */
	public static void openPayCenter() {
	    if (isInitialized_msg("openPayCenter")) {
			MuseInternal.getInstance().openPayCenter();
		} 
	}
	/**
	 * 開啟儲值中心網頁，使用遊戲自定的商品規畫
	 * 
	 * @param gameItemNumber 遊戲底層自訂商品編號
	 * @param gameItemAmount 商品數量
	 */
	public static void openPayCenterByItemNumber(int gameItemNumber, int gameItemAmount) {
	    if (isInitialized_msg("openPayCenterByItemNumber")) {
			MuseInternal.getInstance().openPayCenterByItemNumber(gameItemNumber, gameItemAmount);
		} 
	}

	/**
	 * 快速結帳<br>
	 * @param productId
	 */
	public static void expressCheckout(int productId) {
	    if (isInitialized_msg("expressCheckout")) {
			MuseInternal.getInstance().expressCheckout(productId);
		} 
	}
	/**
	 * 快速結帳<br>
	 * @param productId
	 */
	public static void expressCheckoutProductId(String productId) {
	    if (isInitialized_msg("expressCheckoutProductId")) {
			MuseInternal.getInstance().expressCheckoutProductId(productId);
		} 
	}
	
	/**
	 * 發送簡訊
	 * 
	 * @param number
	 *            簡訊號碼
	 * @param content
	 *            簡訊內容
	 * @param successPath
	 *            發送成功時的路徑
	 * @param failPath
	 *            發送失敗時的路徑
	 */
	public static void sendSMS(final String number, final String content,
			final String successPath, final String failPath) {
		if (isInitialized_msg("sendSMS")) {
			// 檢查參數
			if(number == null || content == null || successPath == null || failPath == null ){
				Log.e(TAG, "sendSMS invalid parameter");			
				return;
			}

			MuseInternal.getInstance().sendSMS(number, content,
					new MuseInternal.SendSmsCallback() {

						@Override
						public void onComplete(SimpleResult result) {
							// Success and error map to distinct messages carrying the caller's own
							// path; any other result sends nothing.
							switch (result) {
								case success:
									onCallback("SendSmsSuccess", successPath);
									break;
								case error:
									onCallback("SendSmsFailed", failPath);
									break;
								default:
									break;
							}
						}
					});
		} 
	}

	/**
	 * 取得網路連線狀態。<br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用。
	 */
	public static boolean hasNetwork() {
		return MuseInternal.getInstance().hasNetwork();
	}
	
	/**
	 * 取得網路類型。
	 */
	public static int getNetworkType() {
		return MuseInternal.getInstance().getNetworkType();
	}

	/**
	 * 是否初始化完成
	 * 
	 * @return boolean 是否已經初始化完成
	 */
	public static boolean isInitialized() {
		return MuseInternal.getInstance().isInitialized();
	}

	/**
	 * call isInitialized() 
	 * @return 是否已初始化完成，未完成時吐出错误讯息
	 */
	private static boolean isInitialized_msg(String func_name) {
		boolean ans = isInitialized();
		// Only logs; the caller decides what to return or skip.
		if (ans == false) Log.e(TAG, String.format(MuseConst.MUSE_INIT_UNFINISHED, func_name));
		
		return ans;
	}
	
	
	// --------------------------------------------------------------------------------------------------------
	
	/**
	 * 設定網頁語言。<br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用。
	 */
	public static void setWebLanguages( String languages) {
		MuseInternal.getInstance().setWebLanguages(languages);
	}

	/**
	 * 設定觸發「成功核發遊戲寶物」回呼。
	 * @param getAwardListener
	 */
	public static void setOnGetAwardListener(IOnGetAwardListener getAwardListener) {
		onGetAwardListener = getAwardListener;
	}

	/**
	 * 發生「成功核發遊戲寶物」日誌事件時，由 SDK 回呼。
	 * <p>
	 * 遊戲不需要呼叫，<strong>遊戲底層不需要及不該呼叫此方法。</strong><br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用
	 */
	public static void onGetAward() {
		if (onGetAwardListener != null) {
			onGetAwardListener.onGetAward();
		}		
	}
	
	/**
	 * 設定觸發「網路連線錯誤」回呼。
	 * @param callback
	 */
	public static void setOnNetworkErrorListener(IOnNetworkErrorListener callback) {
		onNetworkErrorListener = callback;
	}
	
	/**
	 * 發生「網路連線錯誤」事件時，由 SDK 回呼。未設定回呼時顯示預設訊息。
	 * <p>
	 * 遊戲不需要呼叫，<strong>遊戲底層不需要及不該呼叫此方法。</strong><br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用
	 */
	public static void onNetworkError() {
		if (onNetworkErrorListener != null) {
			onNetworkErrorListener.onError();
		} else {
			// With no listener set, a default dialog is shown whose OK button does nothing beyond
			// closing it.
			alert(getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
		}		
	}
	
	/**
	 * 遊戲底層需實作本方法，此方法的內容效果差異在於不同的 SDK 種類。
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用。 
	 * @param onCallbackListener
	 */
	public static void setOnCallbackListener(IOnCallbackListener onCallbackListener) {
		Muse.onCallbackListener = onCallbackListener;
	}
	/**
	 * 遊戲底層不需要實作本方法。SDK 將會透過此方法與不同的 SDK 種類做溝通。
	 * <p>
	 * 遊戲不需要呼叫，<strong>遊戲底層不需要及不該呼叫此方法。</strong><br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用
	 */
	public static void onCallback(String msg, String data) {
		if (onCallbackListener != null) {
			onCallbackListener.onCallback(msg, data);
		}	
	}
	
	/**
	 * 設定 session key 更新器
	 * 
	 * @param strGroupID
	 * @param sessionKeyUpdator
	 */
	public static void setSessionKeyUpdator( String strGroupID, ISessionKeyUpdator sessionKeyUpdator) {
		Log.e("Msue.setsessuonkeyupdator.strGroupID", strGroupID + "");
		Muse.sessionKeyUpdator = sessionKeyUpdator;
		MuseInternal.strGroupID = strGroupID;
	}
	/**
	 * 向遊戲底層要求 Session Key，並透過 callback 傳至 SDK。<br>
	 * 僅作為 SDK (Android Native 、Unity 、 Corona )溝通使用。
	 * @param callback
	 */
	public static void updateSessionKey( IUpdateSessionKeyCallback callback) {
		// These log calls use error level with fixed tags and are emitted on every update.
		if (sessionKeyUpdator != null) {
			Log.e("GTW_openPayCenter10", "callback=" + callback);
			sessionKeyUpdator.update(callback);
			Log.e("GTW_openPayCenter11", "GTW_openPayCenter11");
		} else {
			Log.e(TAG, "doesn't set sessionKeyUpdator!!");
			if (callback != null) {
				// With no updater set, the callback still completes, with an empty key, so the
				// waiting flow is not left hanging.
				callback.onComplete("");
			}
		}
	}

	
	/**
	 * 設定當「開始遊戲」按鈕被按下時的回呼。
	 * @param listener 當「開始遊戲」按鈕被按下時，底層得到此回呼。
	 */
	public static void setOnStartGameListener(IOnStartGameListener listener) {
		MuseInternal.getInstance().setOnStartGameListener(listener);
	}

	/**
	 *  遊戲底層將實作本方法，以進行遊戲登出
	 */
	public static void setOnRequestGameLogoutListener(IOnRequestGameLogoutListener callback) {
		onRequestGameLogoutListener = callback;
	}
	
	/**
	 * 發起 Game SDK 要求遊戲底層進行登出的動作<br>
	 * @param callback 登出完成後的回呼
	 */
	public static void requestGameLogout(IRequestGameLogoutCallback callback) {
		myLog("requestGameLogout");
		if (onRequestGameLogoutListener != null) {
			onRequestGameLogoutListener.gameLogout(callback);
		} else {
			Log.e(TAG, "doesn't set onRequestGameLogoutListener!!");
			// With no listener set, logout completes at once so the SDK flow continues.
			if (callback != null) {
				callback.onComplete();
			}
		}
	}	
	/**
	 * 當已完成遊戲登出流程後 call 此方法來通知 SDK
	 */
	public static void gameLogoutDone() {
		myLog("gameLogoutDone");
		MuseInternal.getInstance().gameLogoutDone();
		// The menubar is refreshed after MuseInternal records the change so it shows the new login
		// state.
		if (menubar != null) {
			menubar.refresh();
		}	
	}	
	/**
	 * 當已完成遊戲登入流程後 call 此方法來通知 SDK
	 */
	public static void gameLoginDone() {
		myLog("gameLoginDone");
		MuseInternal.getInstance().gameLoginDone();
		if (menubar != null) {
			menubar.refresh();
		}
	}	

	/**
	 * Muse.onActivityResult是用來傳遞onActivityResult
	 * @param context
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return True, SDK 會攔截並己消耗此事件。False, 遊戲需要處理此事件。
	 */
	public static boolean onActivityResult(final Activity context, int requestCode, int resultCode, final Intent data) {
		myLog("onActivityResult");
		if (isInitialized()) {
			return MuseInternal.getInstance().onActivityResult(context, requestCode, resultCode, data);
		}
		// Before initialization every result is left for the game to handle.
		return false;
	}
	
	/**
	 * Muse.onDestroy 請與 activity 的 onDestroy 一起用，釋放資源
	 */
	public static void onDestroy() {
		myLog("onDestroy");
		if (isInitialized()) {
			MuseInternal.getInstance().onDestroy();
		}
	}

	/**
	 * Muse.onPause 請與 activity 的 onPause 一起用，通知選單現在應要如何對應
	 */
	public static void onPause() {
		myLog("onPause");
		if (isInitialized()) {
			MuseInternal.getInstance().onPause();
			if (menubar != null) {
				// An opened menubar is collapsed before pausing so it is not left expanded.
				if (menubar.isOpened()) {
					menubar.collapse();
				}
				menubar.onPause();
			}	
		}
	}

	/**
	 * Muse.onResume 請與 activity 的 onResume 一起用，通知選單現在應要如何對應
	 * 
	 * @param activity
	 */
	public static void onResume( Activity activity) {
		myLog("onResume");
		// The current activity is updated even when not initialized, so alerts and the menubar
		// target the resumed activity.
		setCurrentActivity(activity);
		if (isInitialized()) {
			MuseInternal.getInstance().onResume(activity);
			if (menubar != null) {
				menubar.onResume();
			}		
		}
	}

	/**
	 * Muse.onSaveInstanceState 請與 activity 的 onSaveInstanceState 一起用，通知選單現在應要如何對應
	 * 
	 * @param outState
	 */
	public static void onSaveInstanceState(Bundle outState) {
		myLog("onSaveInstanceState");
		if (isInitialized()) {
			MuseInternal.getInstance().onSaveInstanceState(outState);			
		}
	}

	/**
	 * Muse.onConfigurationChanged 請與 activity 的 onConfigurationChanged 一起用，通知選單現在應要如何對應
	 * 
	 * @param newConfig
	 */
	public static void onConfigurationChanged(Configuration newConfig) {
		myLog("onConfigurationChanged");
		if (isInitialized()) {
			MuseInternal.getInstance().onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Android 接收到 intent 的 onNewIntent 時通知 SDK
	 * 
	 * @param intent
	 */
	public static void onNewIntent(Intent intent) {
		myLog("onNewIntent");
		if (isInitialized()) {
			// Only reads the current activity's intent; the new intent is not stored, and a null
			// current activity would throw here.
			Activity at = getCurrentActivity();
			at.getIntent();
		}
	}
	

	/**
	 * 收到 requestPermissions 需回傳
	 * 
	 * @param requestCode
	 *            Permission Request Code
	 * @param permissions
	 *            收取的 Permission
	 * @param grantResults
	 *            PackageManager.PERMISSION_GRANTED = 0 代表有拿到這個權限以及
	 *            PackageManager.PERMISSION_DENIED = -1 代表沒有拿到這個權限
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Forwarded without an initialization check because initialize itself may be waiting
			// on this result.
			MuseInternal.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * 在目前的 activity 上呈現一個 Alert
	 * 
	 * @param message
	 *            Alert 訊息內容
	 */
	public static void alert( final String message) {
		alert(message, null);
	}

	/**
	 * 在目前的 activity 上呈現一個 Alert
	 * 
	 * @param message
	 *            Alert 訊息內容
	 * @param okHandler
	 *            使用者按下 ok 後觸發的事件處理函式
	 */
	public static void alert( final String message, final DialogInterface.OnClickListener okHandler) {
		MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getCurrentActivity();
				// Without an activity the alert is dropped with a log and okHandler is never
				// called.
				if (activity == null) {
					Log.e(TAG, "[alert] current activity is null");
				} else {
					new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton(MuseInternal.getInstance().getMultiLanguageMessage("OK","確定"), okHandler)
					.setCancelable(false).create().show();
				}
			}

		});
	}

	/**
	 * 匯入 Facebook 朋友列表。
	 * @param callback 匯入完成後的回呼
	 */
	public static void importFacebookFriends( final Activity activity, IImportFacebookFriendsCallback callback) {
		if (isInitialized_msg("importFacebookFriends")) {
		    if (MuseInternal.getInstance().getIsUseFacebook() == 1)
		    {
		    	MuseInternal.getInstance().importFacebookFriends(activity, callback);
		    }
		    else
		    {
		    	Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
		    }		    
		} 
	}

	public static interface IImportFacebookFriendsCallback {
		void onComplete(SimpleResult result, Error error);
	}
	
	public static interface IGetContactsCallback {
		void onComplete(SimpleResult result, Error error, ArrayList<Pair<String, String> > contacts);
	}
	
	public static interface IGetPushNotificationIdCallback {
		void onComplete(SimpleResult result, Error error, String pushNotificationId);
	}

	public static interface IBindingCallback {
		void onComplete(MuseEnum.LOGINRESULT result, Error error);
	}
	public static interface IPurchaseIabItemCallback {
		void onComplete(CancelableResult result, Error error, MuseIABRecord record);		
	}

	public static boolean V4_DeviceUniqueCodeMapping(IDoLoginCallback DoLoginCallback) {

		// Replaces the doLogin callback, so doLoginDone reports here after this call.
		Muse.doLoginCallback = DoLoginCallback;
				
		if (MuseInternal.getInstance().DeviceUniqueCodeMapping()) {
			Log.e("Muse_V4_DeviceUniqueCodeMapping", "return true");
			return true;
		} else {
			Log.e("Muse_V4_DeviceUniqueCodeMapping", "return false");
		}		
		return false;
	}

	public static boolean V4_IsLastLoginData() {
		// An empty stored token means no earlier login, so the check is skipped and false
		// returned.
		if (MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getS_TOKEN())) {
			Log.e("V4_IsLastLoginData", "S_TOKEN is null or empty");
		} else {
			if (MuseInternal.getInstance().IsLastLoginData()) {
				Log.e("Muse_V4_IsLastLoginData", "return true");
				return true;
			}
		}
		
		Log.e("Muse_V4_IsLastLoginData", "return false");
		return false;
	}
	
	public static boolean GTW_LoginRegister(String AccountName, String AccountPassword, String AccountPasswordAgain, boolean Agree) {	
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("GTW_LoginRegister" , "NO set LoginMode in MuseConfig.json" );				
		} else {
			if (MuseInternal.getInstance().GTW_LoginRegister(AccountName, AccountPassword, AccountPasswordAgain, Agree)) {
				Log.e("Muse_GTW_LoginRegister", "return true");
				return true;
			}
		}
		
	Log.e("Muse_GTW_LoginRegister", "return false");
	return false;
	}
	
	public static void GTW_FacebookLogin(Activity LoginInterface, String f_strFBAppID, String f_strFBAccessToken, String f_strFBUserID, IFBLoginCallback FBLoginCallback) {	
		MuseInternal.getInstance().GTW_FacebookLogin(LoginInterface, f_strFBAppID, f_strFBAccessToken, f_strFBUserID, FBLoginCallback);
	}
	public static void GTW_FacebookLogin(Activity LoginInterface , IFBLoginCallback FBLoginCallback) {
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("GTW_LoginRegister" , "NO set LoginMode in MuseConfig.json" );				
		} 		
		// Login mode 0 is only logged here; the Facebook login still runs.
		MuseInternal.getInstance().GTW_FacebookLogin(LoginInterface, FBLoginCallback);
	}

	/**
	 * 讓使用者登入 FB 拉出綁定視窗用
	 * @param LoginInterface Activity
	 * @param f_strFBAppID String 
	 * @param f_strFBAccessToken String 
	 * @param f_strFBUserID String 
	 * @param FBLoginBindingCallback 回傳的結果
	 */
	public static void GTW_FacebookLoginBinding(Activity LoginInterface, String f_strFBAppID, String f_strFBAccessToken, String f_strFBUserID, IFBLoginBindingCallback FBLoginBindingCallback) {	
		MuseInternal.getInstance().GTW_FacebookLoginBinding(LoginInterface, f_strFBAppID, f_strFBAccessToken, f_strFBUserID, FBLoginBindingCallback);
	}
	/**
	 * 讓使用者登入 FB 拉出綁定視窗用
	 * @param LoginInterface
	 * @param FBLoginBindingCallback
	 */
	public static void GTW_FacebookLoginBinding(Activity LoginInterface, IFBLoginBindingCallback FBLoginBindingCallback) {
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("GTW_LoginRegister" , "NO set LoginMode in MuseConfig.json" );				
		} 		
		MuseInternal.getInstance().GTW_FacebookLoginBinding(LoginInterface, FBLoginBindingCallback);
	}

	/**
	 * 取得使用者的身分驗證類型
	 * @return 身分驗證類型
	 */
	public static int getUserIdentityType() {
		return MuseInternal.getInstance().getUserIdentityType();
	}
	
	public static void BindingGametower( String account, String password, IBindingCallback BindingCallback) {
		MuseInternal.getInstance().BindingGametower(account,password,BindingCallback);
	}
	
	public static void BindingGametower( String account, String password , String ConfirmPassword, String Email ,boolean UserAgreement, IBindingCallback BindingCallback) {
		MuseInternal.getInstance().BindingGametower(account,password,ConfirmPassword,Email ,UserAgreement, BindingCallback);
	}
	
	public static boolean GTW_Login(String UserName , String Password) {
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("GTW_LoginRegister" , "NO set LoginMode in MuseConfig.json" );				
		} else {
			if (MuseInternal.getInstance().GTW_Login(UserName, Password)) {
				Log.e("Muse_GTW_Login", "return true");
				return true;
			}					
		}
		
		Log.e("Muse_GTW_Login", "return false");	
	   return false;
	}

	public static boolean GuestLogin() {
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("GuestLogin" , "NO set LoginMode in MuseConfig.json" );				
		} else {
			if (MuseInternal.getInstance().GuestLogin()) {
				Log.e("Muse_GuestLogin", "return true");
				return true;
			}					
		}
		
		Log.e("Muse_GuestLogin", "return false");	
	   return false;
	}
	
	public static boolean ServerLogout() {
		if (MuseInternal.getInstance().getLoginMode() == 0) {
			Log.e("ServerLogout" , "NO set LoginMode in MuseConfig.json" );				
		} else {
			if (MuseInternal.getInstance().ServerLogout()) {
				Log.e("Muse_ServerLogout", "return true");
				return true;
			}					
		}
		
		Log.e("Muse_ServerLogout", "return false");	
	   return false;
	}
	
	public static boolean Portal_GetUserData() {
		if (MuseInternal.getInstance().Portal_GetUserData()) {
			Log.e("Muse_Portal_GetUserData", "return true");
			return true;
		} else {
			Log.e("Muse_Portal_GetUserData", "return false");
		}
		
		return false;
	}
	
	public static String getResultData() {	
		// An empty result is turned into null so callers test only one case.
		return (MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getResultData()) ? null : MuseInternal.getInstance().getResultData());
	}
	public static String getErrorMessage() {
		return MuseInternal.getInstance().getErrorMessage();
	}
	public static String getUserID() {
		return MuseInternal.getInstance().getUserID();
	}
	public static void openUserData() {
		 MuseInternal.getInstance().openUserData();
	}
	public static void openBindingWeb() {
		 MuseInternal.getInstance().openBinding();
	}

	public static void openNoLoginPaycenter(long userid) {
		 MuseInternal.getInstance().openNoLoginPaycenter(userid);
	}

	
	public static void openMoreGameWeb() {
		 MuseInternal.getInstance().openMoreGameWeb();
	}

    public static void openIGSLogo(Activity activity) {
        MuseInternal.getInstance().openIGSLogo(activity);
    }
    public static void closeIGSLogo() {
        MuseInternal.getInstance().closeIGSLogo();
    }
    public static void PlayerEntered(String GroupNo,String ServerNo,long GameUserID,String GameUserName) {
        MuseInternal.getInstance().PlayerEnteredInfo(GroupNo,ServerNo,GameUserID,GameUserName);
    }
	
	public static void checkIABHistory() {
		if (MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getUserID())) {
			Log.e("checkIABHistory ", "userid = null or empty");
			// If no user ID is known, user data is fetched first, then the history check runs
			// regardless of whether that fetch succeeded.
			Portal_GetUserData();
		}
		
		MuseInternal.getInstance().TocheckIabHistory();
	}
	
	public static void checkIABHistory_GTW() {
		if (MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getUserID())) {
			Log.e("checkIABHistory_GTW ", "userid = null or empty");
			Portal_GetUserData();
		}
		
		MuseInternal.getInstance().TocheckIabHistory_GTW();
	}
	
    public static void FBAppEvents(String _strLogEvents, double _dfValueToSum, String _objParameters) {
        if (MuseInternal.getInstance().getIsUseFacebook() != 1) {
            Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
        } else {
        	Log.i(TAG, "FBAppEvents: 3 parameters");
        	// Parameters are logged except in environment 2.
        	if (MuseInternal.getInstance().getEnvironment() != 2) {
				Log.i(TAG, "strLogEvents = " + _strLogEvents);
				Log.i(TAG, "_dfValue = " + _dfValueToSum);
				Log.i(TAG, "_objParemeters = " + _objParameters);
        	}
			try {
				// A parameter string that is not valid JSON is logged and no event is sent.
				JSONObject objJson = new JSONObject(_objParameters);
				MuseFacebook.fnFBAppEvents(_strLogEvents, Double.valueOf(_dfValueToSum), objJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }    
    }
    public static void FBAppEvents(String _strLogEvents, double _dfValueToSum) {
        if (MuseInternal.getInstance().getIsUseFacebook() != 1) {
            Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
        } else {
        	Log.i(TAG, "FBAppEvents: 2 parameters");
        	if (MuseInternal.getInstance().getEnvironment() != 2) {
				Log.i(TAG, "strLogEvents = " + _strLogEvents);
				Log.i(TAG, "_dfValue = " + _dfValueToSum);
			}
            MuseFacebook.fnFBAppEvents(_strLogEvents,_dfValueToSum);

        }    
    }
    public static void FBAppEvents(String _strLogEvents) {
        if (MuseInternal.getInstance().getIsUseFacebook() != 1) {
            Log.w(TAG, "欲使用 Facebook 功能請將 Facebook 參數設為 1 ");
        } else {
        	Log.i(TAG, "FBAppEvents: 1 parameters");
        	if (MuseInternal.getInstance().getEnvironment() != 2) {
				Log.i(TAG, "strLogEvents = " + _strLogEvents);
			}            
            MuseFacebook.fnFBAppEvents(_strLogEvents);
        }    
    }
    
    /*
     * 開啟指定網址的儲值中心網頁
     */
	public static void GTW_openPayCenterByItemNumber(String url) {
	    if (isInitialized_msg("GTW_openPayCenterByItemNumber")) {
			MuseInternal.getInstance().GTW_openPayCenterByItemNumber(url);
		} 
	}

    private static void myLog(String s) {
        Log.d(TAG, s);
    }

	public static String getIabProductPrice( String ProductId) {
		return MuseInternal.getInstance().getIabProductPrice(ProductId);
	}

	/**
	 * 確認多個權限是否已授權
	 * 
	 * @param rgstrCheckPermission 要確認的權限
	 */
	public static String[] checkPermissionAuthorize( String[] rgstrCheckPermission) {
		Log.v(TAG, "checkSDKPermission");
		String[] rgstrRe = MuseInternal.getInstance().checkPermissionAuthorize( rgstrCheckPermission);
		return rgstrRe;
	}
	
	/**
	 * 確認權限是否已授權
	 * 
	 * @param strCheckPermission 要確認的權限
	 */
	public static boolean checkPermissionAuthorize( String strCheckPermission) {
		Log.v(TAG, "checkSDKPermission - String");
		boolean bRe = MuseInternal.getInstance().checkPermissionAuthorize( strCheckPermission);
		return bRe;
	}	
	/**
	 * 要求權限
	 * 
	 * @param strCheckPermission 要求的權限
	 * @param activity 要求權限的 Activity
	 * @param requestCode
	 */
	public static void requestPermission(String strCheckPermission, Activity activity, int requestCode) {
		Log.v(TAG, "requestPermission - String");
		MuseInternal.getInstance().requestPermission(strCheckPermission, activity, requestCode);
	}
	
	/**
	 * 要求多個權限
	 * 
	 * @param strCheckPermissions 要求的權限
	 * @param activity 要求權限的 Activity
	 * @param requestCodes
	 */
	public static void requestPermission(final String[] strCheckPermissions, Activity activity, int[] requestCodes) {
		Log.v(TAG, "requestPermission - String[]");
		MuseInternal.getInstance().requestPermission(strCheckPermissions, activity, requestCodes);
	}
	
	/**
	 * 設定回呼-當遊戲底層呼叫 requestPermission 後，需利用此回呼來通知遊戲底層所要求權限是通過還是未通過
	 * 
	 * @param PermissionAuthorizeCallback
	 */
	public static void setPermissionAuthorizeListener(IPermissionAuthorizeCallback PermissionAuthorizeCallback) {
		Muse.PermissionAuthorizeCallback = PermissionAuthorizeCallback;
	}
	

	private static IPermissionAuthorizeCallback PermissionAuthorizeCallback = null;
	
	/**	 
	 * 呼叫設定的回呼來通知被要求權限是通過還是未通過
	 * 
	 * @param Permission
	 * @param PermissionCode
	 * @param GrantResults
	 */
	public static void PermissionAuthorizeDone( String Permission, int PermissionCode, boolean GrantResults) {
		if (PermissionAuthorizeCallback != null) {
			PermissionAuthorizeCallback.onComplete(Permission, PermissionCode, GrantResults);
		} else {
			Log.e(TAG, "沒有 PermissionAuthorizeCallback (Unity 需要)");
			// Without a callback the result goes out through onCallback as
			// "permission,code,granted", for example "android.permission.READ_PHONE_STATE,0,true".
			onCallback("PermissionAuthorize", Permission + "," + PermissionCode + "," + GrantResults);
		}
	}

	/**
	 * 從SDK拿多國語系訊息
	 */
	public static String getMultiLanguageMessage(String Key, String DefaultMessage) {
		String strRe = MuseInternal.getInstance().getMultiLanguageMessage(Key, DefaultMessage);
		
		if (MuseInternal.isNullOrEmpty(strRe)) {
			// Logs the line number of this method from a fresh stack trace so the empty message
			// can be located.
			Log.e(TAG, "取得多國語系訊息時發生錯誤，訊息為空，錯誤於[" + TAG + " - getMultiLanguageMessage]-" + new Exception().getStackTrace()[0].getLineNumber());
		}
		
		return strRe;
	}
	
	/**
	 * 取得裝置唯一ID
	 */
	public static String getDeviceUniqueID() {
		return MuseInternal.getInstance().getDeviceUniqueID();
	}
	
	/**
	 * 拿到 CArgs 字串<br>
     * CArgs : 經跳轉進入遊戲時, 應用程式所獲得的參數資訊.
     */
	public static String getArgs() {
		String strRe = null;
		if (CArgs == null) {
			strRe = null;
		} else {
			// An empty object gives an empty string, keeping it apart from null, which means no
			// extras were ever received.
			if (CArgs.toString().equalsIgnoreCase("{}")) {
				strRe = "";
			} else {				
				strRe = CArgs.toString();
			}				
		} 
		return strRe;
	}
	
	/**
	 * 回傳目前與 GoolgePlaySerivces (GameCenter) 的連線狀態。<br>
	 * 遊戲底層在使用 Leaderboard / Achievement 相關 API 之前，須先使用此 API 來確認 GameCenter 的連線狀態
	 */
	public static boolean isConnectGameCenter() {
		boolean bRe = false;
		// csGameCenterHelper is used only when GameCenter is enabled in config; it must already be
		// set by then or these calls throw.
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			bRe = csGameCenterHelper.isConnected();
		}
		return bRe;
	}
	
	/**
	 * 觸發連線 GameCenter, 遊戲底層需先對此 API 連線後，才能使用 Leaderboard / Achievement 相關 API
	 * @param connectGameCenterCallback
	 */
	public static void connectGameCenter(final IConnectGameCenterCallback connectGameCenterCallback) {
		Log.v(TAG, "connectGameCenter");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.connect(connectGameCenterCallback);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 取消連線 GameCenter
	 */
	public static void disconnectGameCenter() {
		Log.v(TAG, "disconnectGameCenter");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.disconnect();
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 顯示所有成就
	 * @param RequestCode 客制化 Request Code
	 */
	public static void showGameCenterAchievement(final int RequestCode) {
		Log.v(TAG, "showGameCenterAchievement");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.showAchievement(RequestCode);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 顯示 Leaderboard
	 * @param LeaderboardID Leaderboard ID
	 * @param RequestCode 客制化 Request Code
	 */
	public static void showGameCenterLeaderboard(String LeaderboardID, final int RequestCode) {
		Log.v(TAG, "showGameCenterLeaderboard");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.showLeaderboard(LeaderboardID, RequestCode);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 更新 Achievement 進度
	 * @param AchievementID Achievement 識別代碼
	 * @param updateAchievementCallback 更新結果回呼
	 */
	public static void updateGameCenterAchievement(String AchievementID, IUpdateAchievementCallback updateAchievementCallback) {
		Log.v(TAG, "updateGameCenterAchievement");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.updateAchievement(AchievementID, updateAchievementCallback);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 將 Achievements 進度作成長。
	 * @param IncrementalAchievementID Achievement 識別代碼
	 * @param AchievementScore 增加的進度
	 * @param updateAchievementCallback 更新結果回呼
	 */
	public static void incrementGameCenterAchievement(String IncrementalAchievementID, int AchievementScore, final IUpdateAchievementCallback updateAchievementCallback) {
		Log.v(TAG, "incrementGameCenterAchievement");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.incrementAchievement(IncrementalAchievementID, AchievementScore, updateAchievementCallback);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
	}
	
	/**
	 * 傳送 Leaderboard 數值
	 * @param LeaderboardID Leaderboard ID
	 * @param Score
	 * @param leaderboardCallback 更新結果回呼
	 */
	public static void updateGameCenterLeaderboard(String LeaderboardID, int Score, final IUpdateLeaderboardCallback leaderboardCallback) {
		Log.v(TAG, "updateGameCenterLeaderboard");
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			csGameCenterHelper.updateLeaderboard(LeaderboardID, Score, leaderboardCallback);
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1" );
		}
	}

	
	/**
	 * 取得目前 GoolgePlaySerivces (GameCenter) 玩家代碼。<br>
	 * 若沒有連線 GoolgePlaySerivces (GameCenter) 則回傳空字串
	 */
	public static String getGameCenterPlayerID() {
		Log.v(TAG, "getGameCenterPlayerID");
		String playerID = "";
		if (MuseInternal.getInstance().getOpenGameCenter() != 0) {
			if (isConnectGameCenter()) {
				playerID = csGameCenterHelper.getPlayerID();
			} else {
				Log.w(TAG, "若要使用 getGameCenterPlayerID 功能請先進行 GameCenter 連線");
			}
		} else {
			Log.w(TAG, "若要使用 GameCenter 功能請將 MuseCongig 裡 GameCenter 參數設為1");
		}
		return playerID;
	}

	/***** 會員 *****/
	/**
	 * 發送登入訊息並接收回覆資料<br>
	 * @param type 登入類型 {@link MuseEnum.LOGIN_TYPE}
	 * @param account 帳號
	 * @param password 密碼
	 * @param callback 結果回呼 {@link LoginManager.ILoginManagerCallback}
	 */
	public static void Login(MuseEnum.LOGIN_TYPE type, String account, String password, LoginManager.ILoginManagerCallback callback){
		// The login manager is made on first use and shared by Login and Register.
		if (csLoginManager == null)
		{
			csLoginManager = new LoginManager();
		}
		csLoginManager.Login(type, account, password, callback);
	}
	
	/**
	 * 發送註冊訊息並接收回覆資料<br>
	 * @param Type 註冊類型 {@link MuseEnum.REGISTER_TYPE}
	 * @param account 帳號
	 * @param password 密碼
	 * @param confirmPassword 確認密碼
	 * @param agree 使用者同意
	 * @param continueLogin 註冊後是否要自動登入
	 * @param callback 結果回呼 {@link LoginManager.ILoginManagerCallback}
	 */
	public static void Register(MuseEnum.REGISTER_TYPE Type, String account, String password, String confirmPassword, boolean agree, boolean continueLogin, LoginManager.ILoginManagerCallback callback){
		if (csLoginManager == null)
		{
			csLoginManager = new LoginManager();
		}
		csLoginManager.Register(Type, account, password, confirmPassword, agree, continueLogin, callback);
	}

	/**
	 * 發送推播 Token (目前僅記錄 log)
	 * @param f_strDeviceToken 推播 Token
	 */
	public static void SendPushNotificationToken(String f_strDeviceToken) {
		Log.v(TAG, "SendPushNotificationToken");

	}

	public static void setCountryCode(String f_strCountryCode) {
		MuseInternal.getInstance().setCountryCode(f_strCountryCode);
	}
	
}
