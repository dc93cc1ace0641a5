package com.fensaria.muse.internal;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import com.google.android.gcm.GCMRegistrar;
import com.fensaria.deviceinfo.DeviceInfo;
import com.fensaria.muse.GCMIntentService;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.PurchaseTypeEnum;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.MultiLanguageMessageManager;
import com.fensaria.muse.widget.MuseWebViewController;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;

public class MuseInternal {

	private static final String TAG = "MuseInternal";
	private static MuseInternal instance;
	public static final double lobbyMenuBarHeightMagicNumber_v = 0.14848765432098765;
	public final double lobbyMenuBarHeightMagicNumber_h = 0.0831530864197531;
	private static final String museVersion = "4.1.23";
	private static final String SMS_SENT = "SMS_SENT";
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int lobbyMenuBarHeight = 0;

	public static int menuBarBtnNum = 0;

	public static int webBarBtnNum = 0;
	public static double contentScale = 1.0f;
	private static int gameId = 0;
	public static boolean isBilling = false;
	private static String packageName = "";
	private static PurchaseTypeEnum purchaseType = PurchaseTypeEnum.unknow;
	private static String reOpenPayCenterUrl = "";
	public static String strGroupID = null;
	public static int g_nUseDeviceInfo = 0;

	private INI ini = null;
	
	private int timeZoneOffset;
	private boolean inDaylightTime;
	private boolean useDaylightTime;

	private String appName = "";
	private int appId = 0;

	private int isOpenGameCenter = 0;

	private int LoginMode = 0;
	private int BackgroundMode = 0;

	private String ResultData = "";

	private String accountName = "";
	private String accountPassword = "";
	private String accountPasswordAgain = "";
	private String userName = "";
	private String userpassword = "";
	private String AN = "";
	private String WorkItem = "";

	private String FBUserID = "";
	private String FBAccessToken = "";
	private String FBAppID = "";

	private String m_strIP = "";
	private String EM = "";
	private String EM_inside_information = "", EM_Binding = "";
	private boolean NetworkStatus = true;
	private int NeedCleanWeb = 0;

	private String Log_EventSource = "";
	private String Log_EventMessage = "";
	private String Log_Signature = "";

	@SuppressWarnings("unused")
	private String Log_Timestamp = "";

	private long lGameUserID = 0;
	@SuppressWarnings("unused")
	private int userIdentityType = 0;

	private String m_strAdvertisingId = "";

	private String FacebookVersion = "";
	private String appVersionName = "";
	private int appVersion;
	private int environment = 0;
	private String serverDomain = "";
	private String domainPrefix = "";
	private String serverNo = "";
	private String groupNo = "";
	private int screenOrientation = 0;

	private int isUseIAB = 1;
	private int isUseFacebook = 1;
	private String s_token = "";

	private long deviceID = 0;
	private String loginToken = "";
	private String userId = "";
	private String memberNo = "";
	private String loginExtraInfo = "";
	private String uniqueId = "";

	private String wifiMac = "";

	private String carrier = "";
	private String imei = "";
	private String timeZoneId = "";
	private String timeZoneName = "";
	private Context appContext;
	private IabHelper iabHelper;
	private boolean IAB_initial;
	private MuseUpgrade upgradeSystem;
	private int ErrorCode;

	private boolean agree;

	private boolean gameStarted = false;
	private boolean isReady = false;
	private boolean openingPurchaseWindow = false;
	private boolean importingFacebookFriends = false;
	private String launchAppPackageName = null;
	private String openAppWebPageUrl = null;
	private String webLanguages = "tw";
	public String PayCode = null;
	public String strArgs = null;

	private MultiLanguageMessageManager csMultiLanguageMessageManager;
	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	public MuseWebViewController museWebViewController;
	private Command_use_NewsWebView Command_use_newsWebView = null;
	private String strDeviceUniqueID;
	private String strGameUserName;
	private String m_strDeviceStorageInstallationID;
	private String m_strCountryCode;
	private String m_strAppStorageInstallationID;
	private JSONObject settings;
	OnStartGameReceiver onStartGameReceiver = null;

	private MuseInternal() {
		ini = new INI();
		
	}

	/**
	 * @return 單例 （Singleton）實例
	 */
	public static MuseInternal getInstance() {
		// The instance is created lazily on first call, with no synchronization.
		if (instance == null) {
			instance = new MuseInternal();
		}
		return instance;
	}

	/**
	 * 取得真實 Resource ID
	 * 
	 * @param context
	 * @param name
	 * @param defType
	 *            "drawable","string","layout","color"
	 * @return
	 */
	public static int getResourceId(Context context, String name, String defType) {
		// Android returns 0 when no resource with that name and type exists in the app's package.
		return context.getResources().getIdentifier(name, defType,
				context.getPackageName());
	}

	/**
	 * 將Runnable丟到主執行緒執行
	 * 
	 * @param runnable
	 */
	public static void runOnUiThread(Runnable runnable) {
		Log.e(TAG, "runOnUiThread");
		// 判斷是否有在主執行緒執行，沒有的話自動extend到主執行緒執行(runOnUiThead(runnable))
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			myLog("_new Handler_");
			new Handler(Looper.getMainLooper()).post(runnable);
		} else {
			myLog("_runnable.run()_");
			runnable.run();
		}
	}

	/**
	 * post into main thread
	 * 
	 * @param runnable
	 */
	public static void postOnUiThread(Runnable runnable) {
		// Always queued, even when called from the main thread, so the runnable runs after the
		// current main-thread work.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * 字串是否為 null 或空字串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNullOrEmpty(String str) {
		// Both null and a zero-length string count as empty. A string of spaces does not.
		boolean bRe = false;
		if (str == null) {
			bRe = true;
		} else if (str.length() == 0) {
			bRe = true;
		}
		return bRe;
	}

	/**
	 * 依環境取得伺服器網域，未知環境回傳 null
	 * 
	 * @param environment
	 * @return
	 */
	public static String getServerDomainFromEnvironment(int environment) {
		String serverDomain = null;
		// Only 0, 1 and 2 are known environments. Any other value returns null.
		switch (environment) {
		case 0:
			serverDomain = "dev.portal.example";
			break;
		case 1:
			serverDomain = "qa.portal.example";
			break;
		case 2:
			serverDomain = "live.portal.example";
			break;
		default:
			break;
		}
		return serverDomain;
	}

	/**
	 * 初始化,檢查及連結上架軟體版本
	 * 
	 * @param context
	 */
	public void initialize(final Context context) {
		
		csMultiLanguageMessageManager = new MultiLanguageMessageManager("Vigor");// 建構Message管理物件
		
		// Each failure branch reports through Muse.initializeDone and returns without touching the
		// rest of the state. The no-network branch reports through onNetworkError instead.
		if (context == null) {

			Muse.initializeDone(SimpleResult.error, new Error(
					"context can't be null"));
		} else {

			appContext = context.getApplicationContext();

			if (appContext == null) {

				Muse.initializeDone(SimpleResult.error, new Error(
						"appContext can't be null"));

			} else if (Muse.hasNetwork() == false) {
				
		        //判斷是否有網路連線
				Muse.onNetworkError();

			} else {
				
				
				settings = loadSettings(context);
				
				// A null result from loadSettings is reported as a format error in
				// MuseConfig.json.
				if (settings == null) {

					Muse.initializeDone(SimpleResult.error, new Error(
							"MuseConfig.json 格式錯誤"));
				} else {
										
					appName = context.getPackageManager().getApplicationLabel(
							context.getApplicationInfo()).toString();

					//取得AppId
					appId = settings.optInt("appId", 0);
					
					//取得環境
					environment = settings.optInt("environment", 1);
					
					// Unknown environment values leave serverDomain null.
					serverDomain = getServerDomainFromEnvironment(environment);
					
					//取得遊戲編號
					gameId = settings.optInt("gameId", 0);
					
					//取得直立或橫式
					screenOrientation = settings.optInt("screenOrientation", 0);
					
					//取得登入模式
					LoginMode = settings.optInt("LoginMode", 0);
					
					//取背景執行模式
					BackgroundMode = settings.optInt("BackgroundMode", 0);
					
					//取得是否使用GameCenter
					isOpenGameCenter = settings.optInt("GameCenter", 0);
					
					//取得GooglePlay IAB
					isUseIAB = settings.optInt("GooglePlayIAB", 1);
						
					//取得Facebook SDK
					isUseFacebook = settings.optInt("Facebook", 1);

					//取得 Android 裝置廣告識別碼
					if(CheckIsUseIAB("getAdID")){
						DeviceUniqueIDManager.getAdID(); // 取得 Android 裝置廣告識別碼
					}

					if (isOpenGameCenter != 0) {
						Muse.csGameCenterHelper = new GameCenterHelper();
					}

					if(isUseFacebook==1){
						
						FacebookVersion = getFacebookSDKVersion();
						
						// 設定 Facebook
						MuseFacebook.initialize();
						
					}else{
						
						Log.w(TAG, "FBSDK 未初始化，欲使用 Facebook 功能請將 Facebook 參數設為 1 ");					
					}
					
					LogV(TAG, "appName:" + appName);
					LogV(TAG, "appId:" + appId);
					LogV(TAG, "environment:" + environment);
					LogV(TAG, "gameId:" + gameId);
					LogV(TAG, "screenOrientation:" + screenOrientation);
					LogV(TAG, "fbVer:" + FacebookVersion);
					LogV(TAG, "LoginMode:" + LoginMode);
					LogV(TAG, "BackgroundMode:" + BackgroundMode);
					LogV(TAG, "isOpenGameCenter = " + isOpenGameCenter);
					LogV(TAG, "isUseIAB = " + isUseIAB);
					LogV(TAG, "isUseFacebook = " + isUseFacebook);
					Log.v(TAG, "MuseVersion:" + museVersion);
					Resources res;
					DisplayMetrics dm;
					res = context.getResources();
					dm = res.getDisplayMetrics();

					int realWidth = dm.widthPixels;
					int realHeight = dm.heightPixels;

					// Portrait is the default prefix. Only screenOrientation 2 switches to the
					// landscape prefix.
					domainPrefix = "v.muse2.app";// 直立
					if (screenOrientation == 2) {
						
						domainPrefix = "h.muse2.app";// 橫式

						// In landscape, screenWidth is always the larger side, whatever
						// orientation the device reports at this moment. This keeps the menu bar
						// height stable if initialize runs mid-rotation.
						if (realWidth > realHeight) {
							screenWidth = dm.widthPixels;
							screenHeight = dm.heightPixels;
						} else {
							screenWidth = dm.heightPixels;
							screenHeight = dm.widthPixels;
						}
						// The result is truncated to an int. For example, a width of 1920 gives
						// 1920 * 0.0831530864197531 = 159.65, which becomes 159.
						lobbyMenuBarHeight = (int) (screenWidth * lobbyMenuBarHeightMagicNumber_h);

					} else {

						// In portrait, screenWidth is always the smaller side. Any value other
						// than 2 counts as portrait, including 0 and unknown values.
						if (realHeight > realWidth) {
							screenWidth = dm.widthPixels;
							screenHeight = dm.heightPixels;
						} else {
							screenWidth = dm.heightPixels;
							screenHeight = dm.widthPixels;
						}

						// For example, a portrait width of 1080 gives 1080 * 0.14848765432098765 =
						// 160.37, which becomes 160.
						lobbyMenuBarHeight = (int) (screenWidth * lobbyMenuBarHeightMagicNumber_v);
					}
					receiveIPAddress();
					// This must run after screenWidth and screenHeight are normalised above,
					// because the scale depends on the oriented size.
					contentScale = getContentScaleFactorByDevice(screenWidth,
							screenHeight);
					
					g_nUseDeviceInfo = settings.optInt("IsUseDeviceInfo", 0);
					
					if (g_nUseDeviceInfo == 1) {
						
						LogW(TAG, "IsUseDeviceInfo 參數為1，進行取得裝置資訊");
						
						// DeviceInfo 程式庫存在，才呼叫
						if (IsClassExist("com.fensaria.deviceinfo.DeviceInfo")) {
							
							LogW(TAG, "DeviceInfo 的 Class 存在，進行取得");
							
							imei = DeviceInfo.getImei();// 取得IMEI
							wifiMac = DeviceInfo.getWifiMacAddress();// 取得MAC address
							
							// IMEI takes priority. The Wi-Fi MAC is used only when the IMEI is
							// null or empty, and null is finally turned into an empty string so
							// uniqueId is never null here.
							uniqueId = imei;
							if (MuseInternal.isNullOrEmpty(uniqueId))
								uniqueId = wifiMac;
							if (MuseInternal.isNullOrEmpty(uniqueId))
								uniqueId = "";
							
						} else {
							
							LogW(TAG, "DeviceInfo 的 Class 不存在，回傳為空");
							
							uniqueId = "";
							imei = "";
							wifiMac = "";
						}

					} else {
						LogW(TAG, "IsUseDeviceInfo 參數為 0 或者是無法取得，回傳為空");
						uniqueId = "";
						imei = "";
						wifiMac = "";
					}

					// get application's version
					// 得到應用程序的版本

					packageName = context.getPackageName();
					try {
						PackageInfo info = context.getPackageManager()
								.getPackageInfo(packageName,
										PackageManager.GET_META_DATA);

						appVersion = info.versionCode;
						appVersionName = info.versionName;

					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "[initialize] could not found package info");
						Muse.initializeDone(SimpleResult.error, new Error(
								"could not found package info"));
					}

					java.util.Date date = new java.util.Date();
					TimeZone timeZone = TimeZone.getDefault();
					inDaylightTime = timeZone.inDaylightTime(date);
					useDaylightTime = timeZone.useDaylightTime();
					timeZoneId = timeZone.getID();
					timeZoneName = timeZone.getDisplayName(inDaylightTime,
							TimeZone.SHORT, Locale.US);
					timeZoneOffset = timeZone.getRawOffset();
					// The daylight saving amount is added only while the current date is inside
					// daylight time, so the offset reflects the wall clock right now, not the
					// zone's standard offset.
					if (inDaylightTime)
						timeZoneOffset += timeZone.getDSTSavings();
					// Stored in seconds rather than milliseconds. For example, UTC+8 with no
					// daylight saving gives 28800000 / 1000 = 28800, and a raw offset of 3600000
					// in daylight time gives (3600000 + 3600000) / 1000 = 7200.
					timeZoneOffset /= 1000;

					if (CheckIsUseIAB("initial GCM")) {

						LogE(TAG, "SenderID = " + settings.opt("gcmSenderId"));
						
						String[] senderIds = GCMIntentService.getSenderIds(settings);
						
						// GCM setup is skipped entirely when no sender ids can be read from the
						// settings.
						if (senderIds != null) {

							GCMRegistrar.checkDevice(context);
							GCMRegistrar.checkManifest(context);
							String regId = GCMRegistrar
									.getRegistrationId(context);

							// An empty registration id means the device has no stored GCM
							// registration yet, so registration is requested only once.
							if (regId.equals("")) {
								GCMRegistrar.register(context, senderIds);
							} else {
								myLog("GCM already registered, regId = " + regId);
							}
						}
					}

					Log.i(TAG, "prepare init IAB");

					// IabHelper setup and the INI and app status steps after it are posted to the
					// main thread. The initializeDone callbacks that follow therefore arrive there
					// too.
					runOnUiThread(new Runnable() {
						public void run() {

							if (isUseIAB == 1) {

								iabHelper = new IabHelper(context,
										new IabHelper.IabSetupListener() {
											public void onComplete(
													int responseCode) {
												
												// A non-zero response code only marks IAB as
												// unavailable. Initialization still continues, and
												// the failure is reported later as IAB_Fail.
												if (responseCode != 0) {// fail

													Log.e(TAG,
															"**********************************");
													Log.e(TAG,
															"IAB service initialize failed");
													Log.e(TAG,
															"**********************************");

													IAB_initial = false;
												} else {

													IAB_initial = true;
													
													Log.v(TAG,
																"IAB service initialize success");												
												}
												
												//先取得資訊
												loadINI(false);
												
												//再檢查更新
												checkAppStatus(new CheckAppStatusCallback() {
													@Override
													public void onComplete(
															SimpleResult result,
															int status,
															String packageName,
															int downloadType) {

														myLog("checkAppStatus done result:"
																+ result
																+ ", status:"
																+ status
																+ ", packageName:"
																+ packageName+ ", downloadType:" + downloadType);

														MuseInternal.getInstance()
																.afterCheckAppStatus(
																		result,
																		status,
																		packageName,downloadType);
													}
												});
											}
										});
							} else {
								
								Log.w(TAG, "欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 (initIAB)");

								//先取得資訊
								loadINI(false);
								
								checkAppStatus(new CheckAppStatusCallback() {
									@Override
									public void onComplete(
											SimpleResult result, int status,
											String packageName, int downloadType) {
										myLog("checkAppStatus done result:"
												+ result + ", status:" + status
												+ ", packageName:"
												+ packageName+ ", downloadType:" + downloadType);

										MuseInternal
												.getInstance()
												.afterCheckAppStatus(
														result,
														status,
														packageName,downloadType);
									}
								});
								
							}
						}
					});
				}
			}
		}
	}

	/**
	 * 檢查完app status立即執行（這個函示從checkAppStatus的callback轉發過來的）
	 * 
	 * @param result
	 * @param status
	 * @param packageName
	 */
	private void afterCheckAppStatus(SimpleResult result, int status,
			String packageName, int downloadType) {
		myLog("afterCheckAppStatus:" + result + ", status:" + status
				+ ", packageName:" + packageName);

		// Status 1 suggests an update and status 2 forces one. Any other status, or a non-success
		// result, leads to the normal startup path.
		Boolean needUpdate = false;
		switch (result) {
		case success:
			switch (status) {
			case 1: // 提醒更新
			case 2:// 強制更新
				needUpdate = true;
				break;
			}
			break;
		case error:
			Log.e(TAG, "checkAppStatus Error");
			break;
		default:
			break;
		}

		// isReady is set whether the app status check succeeded or failed. An error result is
		// treated like "no update needed".
		isReady = true;

		// On the update path, initializeDone is not called here, so startup stops at the upgrade
		// message.
		if (needUpdate) {
			upgradeSystem = new MuseUpgrade();
			if (upgradeSystem != null) {				
				upgradeSystem.showUpgradeMsg(status, Uri.decode(packageName), downloadType);

				if (environment == 0) {
					Muse.alert("提示訊息：平台狀態為開發環境 (無法使用儲值功能)");
				} else if (environment == 1) {
					Muse.alert("提示訊息：平台狀態為測試環境");
				}

			}
		} else {

			// Any previously downloaded upgrade APK is removed once no update is needed.
			MuseUpgrade.deleteUpgradeAPK();

			// 只有測試與開發環境才跳出此訊息
			if (environment == 0) {
				Muse.alert("提示訊息：平台狀態為開發環境 (無法使用儲值功能)");
			} else if (environment == 1) {
				Muse.alert("提示訊息：平台狀態為測試環境");
			}
			
			// IAB_initial stays false when GooglePlayIAB is not 1, so that configuration always
			// finishes with IAB_Fail.
			if (IAB_initial) {
				Muse.initializeDone(SimpleResult.success, null);
			} else {
				Muse.initializeDone(SimpleResult.IAB_Fail, null);
			}

		}
	}

	public void sendSMS(String number, String message, SendSmsCallback callback) {
		Log.e(TAG, "sendSMS");
		long time = (new Date()).getTime();
		
		// A new receiver is registered for every SMS sent. The send time passed to it and put in
		// the intent lets each receiver match its own message.
		getContext().registerReceiver(
				new SmsResultReceiver(time, callback),
				new IntentFilter(SMS_SENT));

		Intent intent = new Intent(SMS_SENT);
		intent.putExtra("address", number);
		intent.putExtra("body", message);
		intent.putExtra("time", time);

		// Request code 0 with FLAG_ONE_SHOT means the PendingIntent can fire only once. The time
		// extra distinguishes separate sends.
		PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
				getContext(), 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		SmsManager.getDefault().sendTextMessage(number, null, message,
				sentPendingIntent, null);
	}

	/**
	 * <p>
	 * 當背景服務收到開啟遊戲的 Intent 的時候呼叫
	 * </p>
	 */
	private class OnStartGameReceiver extends BroadcastReceiver {

		/**
		 * The listener may be null, in which case received broadcasts are ignored.
		 */
		public Muse.IOnStartGameListener callback;

		OnStartGameReceiver(Muse.IOnStartGameListener callback) {
			this.callback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (callback != null)
				callback.onStartGame();
		}
	}

	/**
	 * Receives the outcome of one sendSMS call.
	 */
	public interface SendSmsCallback {
		void onComplete(SimpleResult result);
	}

	/**
	 * check app status callback
	 */
	public interface CheckAppStatusCallback {

		/**
		 * This function will be executed after check app status complated
		 * 
		 * @param result
		 * @param status
		 * @param packageName
		 * @param downloadType
		 */
		void onComplete(SimpleResult result, int status, String packageName,
				int downloadType);
	}

}
