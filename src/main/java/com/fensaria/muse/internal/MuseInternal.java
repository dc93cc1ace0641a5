/*
 * Keeps the SDK's process-wide state in one lazily created object and carries it through start-up,
 * login, payment, push registration and shutdown. initialize reads muse/MuseConfig.json from
 * assets, measures the screen and sets up billing on the main thread. It then checks the app
 * status with the server, and afterCheckAppStatus is what finally reports Muse.initializeDone. The
 * login helpers block their caller: ConnectService and ConnectService_Get run a request on a
 * worker thread and join it, leaving results in shared fields such as s_token, ResultData,
 * WorkItem, ErrorCode and EM, which the caller reads straight after. Payment, Facebook import, SMS
 * and push registration are asynchronous and report through callbacks or Muse.onCallback, and the
 * host must forward onActivityResult, onRequestPermissionsResult, onPause and onDestroy here for
 * billing, permissions and the saved menu-button position to work.
 */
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
import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.widget.Menubar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.fensaria.muse.Muse.IRequestGameLogoutCallback;
import com.fensaria.muse.command.SendSmsCommand;
import java.util.Iterator;
import com.fensaria.muse.widget.LoadingDialog;
import com.fensaria.muse.widget.WebUI;
import com.fensaria.muse.MuseEnum;
import com.loopj.android.http.RequestParams;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import android.widget.Toast;
import com.facebook.internal.Utility;
import android.content.SharedPreferences;
import com.fensaria.muse.widget.HttpURLConnect;
import android.annotation.TargetApi;
import android.os.Environment;
import android.os.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.codec.binary.Base64;
import android.content.ContentValues;
import java.io.BufferedInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class MuseInternal {

	private static final String TAG = "MuseInternal";
	/**
	 * Shared instance handed out by getInstance. onDestroy sets it back to null, so the next
	 * getInstance call starts from a fresh object without the earlier login or settings state,
	 * while the static fields below keep their values.
	 */
	private static MuseInternal instance;
	/**
	 * Fraction of screenWidth used as the lobby menu bar height in portrait mode; for a
	 * 1080-pixel-wide screen, (int)(1080 * 0.14848765432098765) gives 160.
	 */
	public static final double lobbyMenuBarHeightMagicNumber_v = 0.14848765432098765;
	/**
	 * Landscape counterpart, applied to screenWidth, which is the longer side in that mode; for
	 * 1920 pixels, (int)(1920 * 0.0831530864197531) gives 159.
	 */
	public final double lobbyMenuBarHeightMagicNumber_h = 0.0831530864197531;
	private static final String museVersion = "4.1.23";
	private static final String SMS_SENT = "SMS_SENT";
	/**
	 * Screen size in pixels, set once in initialize. screenWidth is the shorter side in portrait
	 * mode and the longer side when screenOrientation is 2, whatever the rotation at start-up.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Set in initialize from screenWidth and one of the two fractions above.
	 */
	public static int lobbyMenuBarHeight = 0;

	/**
	 * Last count given to setMenuBarBtnNum.
	 */
	public static int menuBarBtnNum = 0;

	/**
	 * Last count given to setWebBarBtnNum.
	 */
	public static int webBarBtnNum = 0;
	/**
	 * Scale factor used by getScaledSize. initialize computes it as a side length divided by the
	 * 640-pixel design width; until then it is 1.0.
	 */
	public static double contentScale = 1.0f;
	private static int gameId = 0;
	/**
	 * Cleared by purchaseIabItem whenever a purchase finishes, whatever the outcome; otherwise
	 * only changed through setIsBilling.
	 */
	public static boolean isBilling = false;
	private static String packageName = "";
	/**
	 * Records which payment entry point started the current purchase. onBackToGame resets it to
	 * unknow, and so does onIGSIabSuccess once a record has been consumed.
	 */
	private static PurchaseTypeEnum purchaseType = PurchaseTypeEnum.unknow;
	/**
	 * URL last opened by openPayCenter(String); reOpenPayCenter shows it again.
	 */
	private static String reOpenPayCenterUrl = "";
	/**
	 * Appended, URI-encoded, as q_strGroupID inside the return address built by GTW_openPayCenter.
	 */
	public static String strGroupID = null;
	/**
	 * Copy of the IsUseDeviceInfo setting; only the value 1 makes initialize read IMEI and MAC.
	 */
	public static int g_nUseDeviceInfo = 0;

	/**
	 * Holds the last menu-button position. loadINI fills it from ini.muse and writeINI writes it
	 * back.
	 */
	private INI ini = null;
	
	/**
	 * Offset from UTC in seconds, including the daylight saving shift when that is in effect at
	 * start-up.
	 */
	private int timeZoneOffset;
	private boolean inDaylightTime;
	private boolean useDaylightTime;

	private String appName = "";
	private int appId = 0;

	private int isOpenGameCenter = 0;

	private int LoginMode = 0;
	private int BackgroundMode = 0;

	/**
	 * RD field of the last generic ConnectService response; CheckResultData treats any non-empty
	 * value as a successful login.
	 */
	private String ResultData = "";

	private String accountName = "";
	private String accountPassword = "";
	private String accountPasswordAgain = "";
	private String userName = "";
	private String userpassword = "";
	/**
	 * Member number from the AN field of the last login response; Portal_GetUserData refuses to
	 * run while it is empty.
	 */
	private String AN = "";
	/**
	 * WI field of the last login response. The value FirstLogin sends the login helpers through
	 * the error-code and token-refresh checks, and the value logout marks a successful
	 * ServerLogout.
	 */
	private String WorkItem = "";

	private String FBUserID = "";
	private String FBAccessToken = "";
	private String FBAppID = "";

	/**
	 * Public IPv4 reported by the myip endpoint. receiveIPAddress fills it asynchronously, and
	 * CallServiceStartGame sends it as dip.
	 */
	private String m_strIP = "";
	/**
	 * User-facing error text from the last response, chosen by ErrorCode in ConnectService;
	 * getErrorMessage returns it URI-decoded.
	 */
	private String EM = "";
	/**
	 * EM_inside_information keeps the raw em query parameter for logs; EM_Binding keeps the EM
	 * field, which the binding methods report on failure.
	 */
	private String EM_inside_information = "", EM_Binding = "";
	/**
	 * Cleared by ConnectService and ConnectService_Get when no network is found just before a
	 * request, and set again only by CheckNetworkStatus, so callers test it right after each
	 * request.
	 */
	private boolean NetworkStatus = true;
	/**
	 * Set to 1 by GTW_openPayCenter and read through getNeedCleanWeb.
	 */
	private int NeedCleanWeb = 0;

	/**
	 * Inputs to the signed ErrorLog request: ToSDKLogService fills the source, message and
	 * signature.
	 */
	private String Log_EventSource = "";
	private String Log_EventMessage = "";
	private String Log_Signature = "";

	/**
	 * Stamped by ConnectService at the start of every request and sent as the X-Timestamp header.
	 */
	private String Log_Timestamp = "";

	/**
	 * Game-side user id from PlayerEnteredInfo. It is mirrored in the GameUserInfo shared
	 * preferences so that getGameUserID can restore it after a restart.
	 */
	private long lGameUserID = 0;
	/**
	 * IdentityType from Portal_GetUserData. The value 0 means it has not been fetched yet, which
	 * makes getUserIdentityType ask the server.
	 */
	private int userIdentityType = 0;

	private String m_strAdvertisingId = "";

	private String FacebookVersion = "";
	private String appVersionName = "";
	private int appVersion;
	/**
	 * Read from the environment setting as 0, 1 or 2, with 1 as the default. It picks the server
	 * domain, the alert shown after start-up, the storage file names and the staging pay domain,
	 * and in environment 2 LogE and its siblings write nothing.
	 */
	private int environment = 0;
	private String serverDomain = "";
	/**
	 * v.muse2.app for portrait and h.muse2.app when screenOrientation is 2; lobby and pay-center
	 * pages put it in front of serverDomain.
	 */
	private String domainPrefix = "";
	/**
	 * Game server and group numbers, set by PlayerEnteredInfo or the setters and used in the
	 * start-game request and the pay-center URLs.
	 */
	private String serverNo = "";
	private String groupNo = "";
	private int screenOrientation = 0;

	/**
	 * GooglePlayIAB setting, default 1. Besides billing, CheckIsUseIAB uses it to gate GCM push
	 * and the advertising id.
	 */
	private int isUseIAB = 1;
	private int isUseFacebook = 1;
	/**
	 * Session token. requestSToken, the DeviceUniqueCodeMapping reply and the session-token
	 * lookups set it, logout clears it, and most login helpers require it to be non-empty.
	 */
	private String s_token = "";

	/**
	 * DD or oldDeviceID sent by the server together with the session token.
	 */
	private long deviceID = 0;
	/**
	 * Returned by both getLoginToken and getSKey.
	 */
	private String loginToken = "";
	private String userId = "";
	/**
	 * Set by setMemberNo, which also retries push registration, because the upload needs a member
	 * number.
	 */
	private String memberNo = "";
	private String loginExtraInfo = "";
	/**
	 * Holds the IMEI when there is one, otherwise the Wi-Fi MAC, otherwise an empty string; it
	 * stays empty unless IsUseDeviceInfo is 1.
	 */
	private String uniqueId = "";

	private String wifiMac = "";

	private String carrier = "";
	private String imei = "";
	private String timeZoneId = "";
	private String timeZoneName = "";
	private Context appContext;
	/**
	 * Created on the main thread in initialize only when isUseIAB is 1, so billing calls need that
	 * setting.
	 */
	private IabHelper iabHelper;
	/**
	 * True only when billing setup reported response 0; afterCheckAppStatus uses it to choose
	 * between success and IAB_Fail.
	 */
	private boolean IAB_initial;
	private MuseUpgrade upgradeSystem;
	/**
	 * ErrorCode field of the last generic ConnectService response; checkErrorCode resets it to 0
	 * before retrying after a session-token timeout.
	 */
	private int ErrorCode;

	/**
	 * Terms-accepted flag sent as ag in LoginRegister; GTW_LoginRegister sends nothing while it is
	 * false.
	 */
	private boolean agree;

	/**
	 * True from gameLoginDone or PlayerEnteredInfo until logout or gameLogoutDone.
	 */
	private boolean gameStarted = false;
	/**
	 * Set by afterCheckAppStatus whatever the app-status result, and read by isInitialized.
	 */
	private boolean isReady = false;
	/**
	 * Makes GTW_openPayCenter return early while a first call is still fetching its session key;
	 * it is cleared once the pay page has been opened.
	 */
	private boolean openingPurchaseWindow = false;
	/**
	 * Lock flag for importFacebookFriends, only touched through the synchronized acquire and
	 * finish methods.
	 */
	private boolean importingFacebookFriends = false;
	/**
	 * Targets saved by prepareLaunchApp and prepareOpenAppWebPage. gameLogoutDone acts on them
	 * after the game has logged out, and the package takes precedence when both are set.
	 */
	private String launchAppPackageName = null;
	private String openAppWebPageUrl = null;
	/**
	 * Short language code last given to setWebLanguages; tw until then.
	 */
	private String webLanguages = "tw";
	public String PayCode = null;
	public String strArgs = null;

	private MultiLanguageMessageManager csMultiLanguageMessageManager;
	/**
	 * Created once the session token arrives or once the storage permission is answered. When it
	 * exists, PlayerEnteredInfo and the six-argument binding method refresh the session token
	 * through it first.
	 */
	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	public MuseWebViewController museWebViewController;
	/**
	 * Hidden web view created by expressCheckout and exposed by getExpressCheckoutWebView.
	 */
	private Command_use_NewsWebView Command_use_newsWebView = null;
	/**
	 * deviceID read from the app-storage JSON file by getInAppStorageID; sent in the
	 * getLostUserData query.
	 */
	private String strDeviceUniqueID;
	private String strGameUserName;
	/**
	 * Installation ids read from the external-storage and app-storage JSON files; doLoginComplete
	 * replaces empty ones with random UUIDs before it requests a device id.
	 */
	private String m_strDeviceStorageInstallationID;
	/**
	 * checkNeedAddCountryCode adds it as CountryCode to login bodies when it is non-empty.
	 */
	private String m_strCountryCode;
	private String m_strAppStorageInstallationID;
	/**
	 * Parsed MuseConfig.json; null until initialize has loaded it.
	 */
	private JSONObject settings;
	/**
	 * A single receiver kept across setOnStartGameListener calls.
	 */
	OnStartGameReceiver onStartGameReceiver = null;

	/**
	 * Private, so getInstance is the only way to obtain the object. The INI holder exists from the
	 * start, so getLastMenuBtnPos works before the file has been read.
	 */
	private MuseInternal() {
		ini = new INI();
		
	}

	/**
	 * @return 單例 （Singleton）實例
	 */
	public static MuseInternal getInstance() {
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
		// Looks the name up in the calling app's own package, so the host app's resources are
		// found; getIdentifier returns 0 when nothing matches.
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
		// Always queues, even from the main thread, so the runnable runs only after the current
		// message has been handled.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * 字串是否為 null 或空字串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNullOrEmpty(String str) {
		// Only null and a zero length count as empty; a string of spaces returns false.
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
		// Any environment other than 0, 1 or 2 gives null, and URLs built from it by string
		// concatenation then contain the text null.
		String serverDomain = null;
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
		
		// Created before any check, so getMultiLanguageMessage works even when start-up fails
		// early.
		csMultiLanguageMessageManager = new MultiLanguageMessageManager("Vigor");// 建構Message管理物件
		
		if (context == null) {

			// Failure paths report through Muse.initializeDone straight away; the success report
			// comes later, from afterCheckAppStatus.
			Muse.initializeDone(SimpleResult.error, new Error(
					"context can't be null"));
		} else {

			// Only the application context is kept, so no activity is held by this long-lived
			// object.
			appContext = context.getApplicationContext();

			if (appContext == null) {

				Muse.initializeDone(SimpleResult.error, new Error(
						"appContext can't be null"));

			} else if (Muse.hasNetwork() == false) {
				
		        //判斷是否有網路連線
				Muse.onNetworkError();

			} else {
				
				
				// A missing or malformed MuseConfig.json leaves settings null and ends start-up
				// with an error.
				settings = loadSettings(context);
				
				if (settings == null) {

					Muse.initializeDone(SimpleResult.error, new Error(
							"MuseConfig.json 格式錯誤"));
				} else {
										
					// Each optInt below falls back to its default when the key is missing or not a
					// number, so a partial config still starts.
					appName = context.getPackageManager().getApplicationLabel(
							context.getApplicationInfo()).toString();

					//取得AppId
					appId = settings.optInt("appId", 0);
					
					//取得環境
					environment = settings.optInt("environment", 1);
					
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

					// GameCenterHelper is created only when GameCenter is non-zero;
					// onActivityResult forwards to it when it exists.
					if (isOpenGameCenter != 0) {
						Muse.csGameCenterHelper = new GameCenterHelper();
					}

					if(isUseFacebook==1){
						
						// Read by reflection, so it is null when the Facebook SDK version class is
						// not packaged.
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

					// The metrics follow the current rotation, so the two sides are swapped below
					// to match the configured orientation.
					int realWidth = dm.widthPixels;
					int realHeight = dm.heightPixels;

					domainPrefix = "v.muse2.app";// 直立
					// Worked case with screenOrientation 2: a phone held upright reports 1080 x
					// 1920, which becomes screenWidth 1920 and screenHeight 1080, with a bar
					// height of (int)(1920 * 0.0831530864197531) = 159.
					if (screenOrientation == 2) {
						
						domainPrefix = "h.muse2.app";// 橫式

						if (realWidth > realHeight) {
							screenWidth = dm.widthPixels;
							screenHeight = dm.heightPixels;
						} else {
							screenWidth = dm.heightPixels;
							screenHeight = dm.widthPixels;
						}
						lobbyMenuBarHeight = (int) (screenWidth * lobbyMenuBarHeightMagicNumber_h);

					} else {

						// Portrait mode keeps the shorter side as screenWidth: 1920 x 1080
						// reported while rotated becomes 1080 x 1920, and the bar height is
						// (int)(1080 * 0.14848765432098765) = 160.
						if (realHeight > realWidth) {
							screenWidth = dm.widthPixels;
							screenHeight = dm.heightPixels;
						} else {
							screenWidth = dm.heightPixels;
							screenHeight = dm.widthPixels;
						}

						lobbyMenuBarHeight = (int) (screenWidth * lobbyMenuBarHeightMagicNumber_v);
					}
					// Starts the IP lookup without waiting for it; m_strIP stays empty until the
					// reply arrives.
					receiveIPAddress();
					// Must follow the assignments above, because the scale is read from the static
					// screenWidth and screenHeight rather than from these arguments.
					contentScale = getContentScaleFactorByDevice(screenWidth,
							screenHeight);
					
					g_nUseDeviceInfo = settings.optInt("IsUseDeviceInfo", 0);
					
					if (g_nUseDeviceInfo == 1) {
						
						LogW(TAG, "IsUseDeviceInfo 參數為1，進行取得裝置資訊");
						
						// DeviceInfo 程式庫存在，才呼叫
						if (IsClassExist("com.fensaria.deviceinfo.DeviceInfo")) {
							
							LogW(TAG, "DeviceInfo 的 Class 存在，進行取得");
							
							// Reached only after Class.forName has found the DeviceInfo class, so
							// a build without that library skips these calls instead of failing.
							imei = DeviceInfo.getImei();// 取得IMEI
							wifiMac = DeviceInfo.getWifiMacAddress();// 取得MAC address
							
							// IMEI first, then MAC, and an empty result stays an empty string
							// rather than null.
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
					// versionName feeds av in checkAppStatus, while versionCode is the av sent by
					// the login bodies and the start-game request.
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

					// Worked example: in a zone one hour ahead of UTC during summer time, a raw
					// offset of 3,600,000 ms plus 3,600,000 ms of DST gives 7,200,000, stored as
					// 7200 seconds.
					java.util.Date date = new java.util.Date();
					TimeZone timeZone = TimeZone.getDefault();
					inDaylightTime = timeZone.inDaylightTime(date);
					useDaylightTime = timeZone.useDaylightTime();
					timeZoneId = timeZone.getID();
					timeZoneName = timeZone.getDisplayName(inDaylightTime,
							TimeZone.SHORT, Locale.US);
					timeZoneOffset = timeZone.getRawOffset();
					if (inDaylightTime)
						timeZoneOffset += timeZone.getDSTSavings();
					timeZoneOffset /= 1000;

					// GCM registration is skipped completely when GooglePlayIAB is not 1 or when
					// no sender ids are configured.
					if (CheckIsUseIAB("initial GCM")) {

						LogE(TAG, "SenderID = " + settings.opt("gcmSenderId"));
						
						String[] senderIds = GCMIntentService.getSenderIds(settings);
						
						if (senderIds != null) {

							GCMRegistrar.checkDevice(context);
							GCMRegistrar.checkManifest(context);
							String regId = GCMRegistrar
									.getRegistrationId(context);

							// An empty id means this device has never registered; register
							// delivers the new id later through GCMIntentService.
							if (regId.equals("")) {
								GCMRegistrar.register(context, senderIds);
							} else {
								myLog("GCM already registered, regId = " + regId);
							}
						}
					}

					Log.i(TAG, "prepare init IAB");

					// Billing setup and the status check run on the main thread. The check starts
					// only from the setup listener, so IAB_initial is known before
					// afterCheckAppStatus reads it.
					runOnUiThread(new Runnable() {
						public void run() {

							if (isUseIAB == 1) {

								iabHelper = new IabHelper(context,
										new IabHelper.IabSetupListener() {
											public void onComplete(
													int responseCode) {
												
												// A non-zero response leaves billing marked as
												// failed, but start-up still goes on to the status
												// check.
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
								
								// Without billing IAB_initial keeps its default of false, so
								// afterCheckAppStatus reports IAB_Fail.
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
		// Status 1 (remind) and 2 (force) mean an update is needed; any other status, and a failed
		// check, let start-up finish.
		myLog("afterCheckAppStatus:" + result + ", status:" + status
				+ ", packageName:" + packageName);

		boolean needUpdate = false;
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

		// Set even when the check failed, so isInitialized turns true whatever the status result.
		isReady = true;

		if (needUpdate) {
			// On the update path initializeDone is not called here, and the upgrade prompt takes
			// over. The download address arrives URL-encoded and is decoded before use.
			upgradeSystem = new MuseUpgrade();
			upgradeSystem.showUpgradeMsg(status, Uri.decode(packageName), downloadType);

			if (environment == 0) {
				Muse.alert("提示訊息：平台狀態為開發環境 (無法使用儲值功能)");
			} else if (environment == 1) {
				Muse.alert("提示訊息：平台狀態為測試環境");
			}
		} else {

			// No update is needed, so a leftover upgrade package from an earlier run is removed
			// before start-up is reported.
			MuseUpgrade.deleteUpgradeAPK();

			// 只有測試與開發環境才跳出此訊息
			if (environment == 0) {
				Muse.alert("提示訊息：平台狀態為開發環境 (無法使用儲值功能)");
			} else if (environment == 1) {
				Muse.alert("提示訊息：平台狀態為測試環境");
			}
			
			// A billing failure does not stop start-up; it is reported as IAB_Fail instead of
			// success.
			if (IAB_initial) {
				Muse.initializeDone(SimpleResult.success, null);
			} else {
				Muse.initializeDone(SimpleResult.IAB_Fail, null);
			}

		}
	}

	/**
	 * Needs the SEND_SMS permission; once it is granted, onRequestPermissionsResult calls this
	 * again with the number and text held by SendSmsCommand.
	 */
	public void sendSMS(String number, String message, SendSmsCallback callback) {
		Log.e(TAG, "sendSMS");
		long time = (new Date()).getTime();
		
		// A new receiver is registered for every SMS sent. The send time passed to it and put in
		// the intent, and used as the request code, lets each receiver match its own message.
		getContext().registerReceiver(
				new SmsResultReceiver(time, callback),
				new IntentFilter(SMS_SENT));

		Intent intent = new Intent(SMS_SENT);
		intent.putExtra("address", number);
		intent.putExtra("body", message);
		intent.putExtra("time", time);

		// FLAG_ONE_SHOT means the PendingIntent can fire only once. The time as request code keeps
		// a pending send's intent, and its time extra, from being reused for the next one.
		PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
				getContext(), (int) time, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		// Only a sent-status intent is supplied and no delivery intent, so the result says the
		// message left the device, not that it arrived.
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
		 * Kept mutable so that setOnStartGameListener can swap listeners without creating a new
		 * receiver.
		 */
		public Muse.IOnStartGameListener callback;

		OnStartGameReceiver(Muse.IOnStartGameListener callback) {
			this.callback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs for LoginActivity.ACTION_RESULT broadcasts sent through LocalBroadcastManager;
			// with no listener the broadcast is ignored.
			if (callback != null)
				callback.onStartGame();
		}
	}

	/**
	 * Gets success only when the radio reported RESULT_OK.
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
	
	// desgin 的螢幕解析度 Width x Height
	private static final int SCREEN_RESOULTION_WIDTH = 640;

	/**
	 * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and parses
	 * it. Any read or parse error returns null, which initialize treats as a broken config.
	 */
	public static JSONObject loadSettings(Context context) {
		InputStream istr = null;
		AssetManager assetManger = context.getAssets();
		JSONObject jsonSettings = null;
		try {
			istr = assetManger.open("muse/MuseConfig.json", AssetManager.ACCESS_BUFFER);
			int size = istr.available();
			byte[] data = new byte[size];
			istr.read(data);
			try {
				jsonSettings = new JSONObject(new String(data, "UTF8"));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "[loadSettings] could not parse settings - MuseConfig.json 格式錯誤");
				jsonSettings = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "[loadSettings] load settings failed");
			jsonSettings = null;
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonSettings;
	}

	/**
	 * Returns the parsed ini.muse, or null when the file is missing, empty or not JSON. With
	 * onlyRead false it also copies lastMenuBtnX and lastMenuBtnY into ini, each defaulting to 0.
	 */
	private JSONObject loadINI(boolean onlyRead) {
		JSONObject j = null;
		// readFile resolves the name against the current activity's files directory, so
		// Muse.getCurrentActivity() must be set.
		String jsonStr = readFile("ini.muse");
		if (!isNullOrEmpty(jsonStr)) {
			try {
				j = new JSONObject(jsonStr);
				if (!onlyRead && ini != null) {
					ini.lastMenuBtnX = j.optInt("lastMenuBtnX", 0);
					ini.lastMenuBtnY = j.optInt("lastMenuBtnY", 0);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "[loadINI] could not parse ini.muse");
			}
		}
		return j;
	}

	/**
	 * Reads the existing file first so that keys other than the two positions survive the rewrite;
	 * a missing or broken file starts from an empty object.
	 */
	private void writeINI() {
		if (ini == null) {
			Log.e(TAG, "[writeINI] ini == null, can't write to file.");
			return;
		}
		try {
			JSONObject j = loadINI(true);
			if (j == null) {
				j = new JSONObject();
			}
			j.put("lastMenuBtnX", ini.lastMenuBtnX);
			j.put("lastMenuBtnY", ini.lastMenuBtnY);
			writeFile("ini.muse", j.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.e(TAG, "[loadINI] could not parse ini.muse");
		}
	}
		
	/**
	 * Replaces the context that every request, file lookup and receiver registration here uses.
	 */
	public void setContext(Context context)
	{
		this.appContext = context;
	}
	
	public Context getContext()
	{
		return this.appContext;
	}
	
	public static String getMuseVersion()
	{
		return museVersion;
	}
	
	public String getAppName()
	{
		return this.appName;
	}
	
	public int getAppId()
	{
		return this.appId;
	}
	
	public int getAppVersion()
	{
		return this.appVersion;
	}
		
	public String getAppVersionName()
	{
		return this.appVersionName;
	}
	
	public int getEnvironment()
	{
		return this.environment;
	}
	
	public int getScreenOrientation()
	{
		return screenOrientation;
	}
	
	public static int getScreenWidth()
	{
		return screenWidth;
	}
	
	public static int getScreenHeight()
	{
		return screenHeight;
	}
	
	public static int getLobbyMenuBarHeight()
	{
		return lobbyMenuBarHeight;
	}
	
	/**
	 * Stores the count and, if a menu bar already exists, resizes it at once.
	 */
	public void setMenuBarBtnNum(int nNum)
	{
		menuBarBtnNum = nNum;
		Menubar menubar = Muse.getMenubar();
		if (menubar != null) {
			menubar.resetMenubarWidth(nNum);
		}
		
	}
	
	public void setWebBarBtnNum(int nNum)
	{
		webBarBtnNum = nNum;
		LoginActivity.setWebBarBtnNum(nNum);
	}
	
	/**
	 * Returns (0, 0) until loadINI has read a saved position.
	 */
	public Point getLastMenuBtnPos()
	{
	    Point pos = new Point();
	    if (ini != null) {
	    	pos.x = ini.lastMenuBtnX;
	    	pos.y = ini.lastMenuBtnY;
	    }
	    
	    return pos;
	}
	
	/**
	 * Changes memory only; onPause, onDestroy and logout persist the position through writeINI.
	 */
	public void recordMenuBtnPos(int x, int y)
	{
		if (ini != null) {
			ini.lastMenuBtnX = x;
			ini.lastMenuBtnY = y;
		}
	}
	
	//Device Size Scale
	public static int dip2px(Context context, float dipValue) { 
        // Rounds half up: at density 1.5, 15 dp gives (int)(22.5 + 0.5) = 23 pixels.
        final float scale = context.getResources().getDisplayMetrics().density; 
        int ans = (int) (dipValue * scale + 0.5f); 
        return ans; 
	} 

	public static int px2dip(Context context, float pxValue) { 
        // The inverse conversion: at density 2.0, 25 pixels gives (int)(12.5 + 0.5) = 13 dp.
        final float scale = context.getResources().getDisplayMetrics().density; 
        int ans = (int) (pxValue / scale + 0.5f); 
        return ans; 
	}
	
	
	public static double getContentScale()
	{
		return contentScale;
	}
	
	public static Point getScaledSize(Point p)
	{
		return getScaledSize(p.x, p.y);
	}
	
	/**
	 * Truncates toward zero: with contentScale 1.6875, a 100 x 50 design size becomes 168 x 84.
	 */
	public static Point getScaledSize(int width, int height)
	{
		Point ans = new Point();
		ans.x = (int) (width * contentScale);
		ans.y = (int) (height * contentScale);
		
		return ans;
	}
	
	// 以裝置寬度為主縮放內容
	private static double getContentScaleFactorByDevice(double ScreenW, double ScreenH)
	{
		// Both parameters are ignored. For a portrait screen 1080 pixels wide the result is 1080 /
		// 640 = 1.6875; when Muse reports a landscape orientation, screenHeight is divided
		// instead.
		double scaleFactor = 0.0f;
		int screenOrientation = Muse.getScreenOrientation();
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			scaleFactor = getScreenHeight() / (float) SCREEN_RESOULTION_WIDTH;
		}
		else
		{
			scaleFactor = getScreenWidth() / (float) SCREEN_RESOULTION_WIDTH;
		}

		return scaleFactor;
	}

	public String getServerDomain()
	{
		return this.serverDomain;
	}
	
	public String getDomainPrefix()
	{
		return this.domainPrefix;
	}

	/**
	 * The host is the orientation prefix, a dot, then the environment domain, so both must be set
	 * by initialize first.
	 */
	public String getMenuBarUrl()
	{
		return "http://"+ getDomainPrefix() + "." + getServerDomain() + "/lobby/Topnavbar4Game";
	}
	
	public String getWebBarUrl()
	{
		return "http://"+ getDomainPrefix() + "." + getServerDomain() + "/lobby/Topnavbar";
	}
	
	
	public void setServerNo(String sn)
	{
		this.serverNo = sn;
	}

	public String getServerNo()
	{
		return this.serverNo;
	}
	
	public void setGroupNo(String gn)
	{
		this.groupNo = gn;
	}
	
	public String getGroupNo()
	{
		return this.groupNo;
	}

	public int getGameID()
	{
		return gameId;
	}
	
	/**
	 * Never returns null, unlike getS_TOKEN, which returns the field as it is.
	 */
	public String getSToken()
	{
		return s_token != null ? s_token : "";
	}

	public void setSToken(String strSessionToken)
	{
		this.s_token = strSessionToken;
	}

	public String getLoginToken()
	{
		return this.loginToken;
	}

	public void setLoginToken(String token)
	{
		this.loginToken = token;
	}
	
	/**
	 * Returns the same value as getLoginToken.
	 */
	public String getSKey()
	{
		return getLoginToken();
	}
	
	public void setUserId(String id)
	{
		myLog("setUserId :"+id);
		this.userId = id;
	}
	
	public String getMemberNo()
	{
		return this.memberNo;
	}
	
	/**
	 * Push registration needs both a GCM id and a member number, so setting the number retries the
	 * upload.
	 */
	public void setMemberNo(String no)
	{
		myLog("setMemberNo ");
		this.memberNo = no;
		registerPushNotificationId();
	}
	
	public String getLoginExtraInfo()
	{
		return this.loginExtraInfo;
	}
	
	public void setLoginExtraInfo(String info)
	{
		myLog("[setLoginExtraInfo] info = " + info);
		// Null is stored as an empty string, so callers never get null back.
		this.loginExtraInfo = (info != null) ? info : "";
	}
	
	public long getDeviceId()
	{
		return this.deviceID;		
	}
	
	public void setDeviceId(long lDeviceID)
	{
		deviceID = lDeviceID;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getIMEI() {
		return imei;
	}

	public String getWifiMac() {
		return wifiMac;
	}

	public String getCarrier() {
		return carrier;
	}

	// The first address that is not a loopback one, or an empty string
	public String getIPAddress()
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Interfaces are visited in the order the platform lists them, so an IPv6
					// address may be returned, and upper-casing only changes its hex digits. A
					// SocketException falls through to the empty result.
					if (!inetAddress.isLoopbackAddress())
						return inetAddress.getHostAddress().toUpperCase(Locale.US);
				}
			}
		}
		catch (SocketException ex) {
		}
		
		return "";
	}

	public boolean inDaylightTime() {
		return inDaylightTime;
	}

	public boolean useDaylightTime() {
		return useDaylightTime;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getDeviceName() {
		return android.os.Build.DEVICE;
	}

	public static String getDeviceBrand() {
		return android.os.Build.BRAND;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static String getCpu() {
		return android.os.Build.CPU_ABI;
	}

	public static String getOs() {
		return "Android";
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static int getAndroid_SDK_Version() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public JSONObject getSettings() {
		return settings;
	}

	public INI getINI() {
		return ini;
	}

	/**
	 * Runs two content queries on an AsyncTask worker: first the contacts flagged as having a
	 * phone number, then each contact's numbers. The list reaches the callback on the main thread,
	 * always with success. Reading contacts needs the READ_CONTACTS permission.
	 */
	public void getContacts(final Muse.IGetContactsCallback callback) {
		AsyncTask<Void, Integer, ArrayList<Pair<String, String>>> getContactsThread = new AsyncTask<Void, Integer, ArrayList<Pair<String, String>>>() {
			@Override
			protected ArrayList<Pair<String, String>> doInBackground(Void... params) {
				ContentResolver cr = getContext().getContentResolver();
				ArrayList<Pair<String, String>> contacts = new ArrayList<Pair<String, String>>();
				// The HAS_PHONE_NUMBER filter skips contacts with no number before the per-contact
				// phone query runs.
				Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, 
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "==1", null, null);
				int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String cid = cursor.getString(idColumn);
					String name = cursor.getString(nameColumn);

					Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + cid, null, null);
					while (phones.moveToNext()) {
						String number = phones.getString(0);
						// Normalises each number: spaces are removed, then one leading plus, then
						// one leading zero becomes 886. "0912 345 678" and "+886 912 345 678" both
						// end as 886912345678.
						number = number.replaceAll("\\s", "").replaceAll("^\\+", "").replaceAll("^0", "886");
						// A contact with several numbers yields one pair per number, all sharing
						// the same name.
						Pair<String, String> currentContact = new Pair<String, String>(name, number);
						contacts.add(currentContact);
					}

					phones.close();
				}
				cursor.close();
				return contacts;
			}

			@Override
			protected void onPostExecute(ArrayList<Pair<String, String>> result) {
				if (callback != null) {
					callback.onComplete(SimpleResult.success, null, result);
				}
			}
		};
		getContactsThread.execute();
	}

	public synchronized boolean isImportingFacebookFriends() {
		return importingFacebookFriends;
	}

	// 1. 鎖定資源
	public synchronized boolean aquireImportFacebookFriends() {
		boolean isAcquired = true;
		if (importingFacebookFriends) {
			isAcquired = false;
		}
		else {
			importingFacebookFriends = true;
		}
		return isAcquired;
	}

	// 3. 結束後開鎖被鎖住的資源
	public synchronized void finishImportFacebookFriends() {
		// Every exit of importFacebookFriends after a successful acquire calls this, error paths
		// included; until it runs, a new import is refused.
		importingFacebookFriends = false;
	}

	/**
	 * Flow: take the lock, fetch the Facebook profile, then the friend list, then POST MEM_NO and
	 * FBLIST as JSON to the social service. A failure at any stage releases the lock and reports
	 * an error.
	 */
	public void importFacebookFriends(final Activity activity, final Muse.IImportFacebookFriendsCallback callback) {

		// ===== 防止短時間多次呼叫函數，造成訊息阻塞 (Start) ===== 
		if (!aquireImportFacebookFriends()) {
			myLog("[importFacebookFriends] other thread is importing facebook frineds");
			if (callback != null) {
				callback.onComplete(SimpleResult.error, new Error("import facebook frineds is running"));
			}
			return;
		}
		// ===== 防止短時間多次呼叫函數，造成訊息阻塞 (End) ===== 

		// 2. 使用定義好的資源開始運作
		myLog("[importFacebookFriends] request facebook me...");
		NewFacebookHelper.getMe(activity, new MuseFacebook.IGetMeCallback() {

			@Override
			public void onComplete(CancelableResult result, Error error, final JSONObject me) {
				if (result != CancelableResult.success) {
					Log.e(TAG, "[importFacebookFriends] request facebook me failed");
					finishImportFacebookFriends(); // requestFacebookMe Error. 提早結束鎖住資源
					if (callback != null) {
						callback.onComplete(SimpleResult.error, new Error("request facebook me failed"));
					}
					return;
				}

				myLog("[importFacebookFriends] request facebook friends...");
				NewFacebookHelper.getFriends(activity, new MuseFacebook.IGetFriendsCallback() {
					@Override
					public void onComplete(CancelableResult result, Error error, JSONArray users) {
						if (result != CancelableResult.success) {
							Log.e(TAG, "[importFacebookFriends] request facebook friends failed");
							finishImportFacebookFriends(); // requestFacebookFriends Error. 提早結束鎖住資源
							if (callback != null) {
								callback.onComplete(SimpleResult.error, new Error("request facebook frineds failed"));
							}
							return;
						}
						myLog("[importFacebookFriends] parsing result data...");

						String url = CommandExecutor.makeUrl(false, "social.app", "Chat", "ImportFBList");
						JSONObject postJson = new JSONObject();
						StringEntity postData;
						try {
							// Uses the member number from the last login, which is empty before
							// any login.
							postJson.put("MEM_NO", getMemberNo());
							postJson.put("FBLIST", users);
						} catch (JSONException e2) {
							e2.printStackTrace();
							finishImportFacebookFriends(); // convert to json Error. 提早結束鎖住資源
							if (callback != null) {
								callback.onComplete(SimpleResult.error, new Error("error occurred while create fb list"));
							}
							return;
						}

						myLog("[importFacebookFriends] sending list to server...");
						AsyncHttpClient httpClient = new AsyncHttpClient();
						httpClient.addHeader("Accept-Language", MuseInternal.getLocale()); // 設定網路語系
						try {
							postData = new StringEntity(postJson.toString(), "UTF8");
						} catch (UnsupportedEncodingException e2) {
							e2.printStackTrace();
							finishImportFacebookFriends(); // convert to StringEntity Error. 提早結束鎖住資源
							if (callback != null) {
								callback.onComplete(SimpleResult.error, new Error("error occurred while convert post data"));
							}
							return;
						}
						// The reply body is only logged; the callback gets success for any reply
						// that reaches onSuccess.
						httpClient.post(activity, url, postData, "application/json", new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
								String strErrorResponse = "";
								if (errorResponse != null && errorResponse.length > 0) {
									strErrorResponse = new String(errorResponse);
								}
								
								Log.e(TAG, "statusCode:" + statusCode);
								
								if (e != null) {
									Log.e(TAG, "import facebook friends failure (" + e.getLocalizedMessage() + ") : " + strErrorResponse);
								}
								finishImportFacebookFriends(); // 停止取得好友
								if (callback != null) {
									callback.onComplete(SimpleResult.error, new Error(e.getLocalizedMessage()));
								}
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] response) {
								String strResponse = "";
								if (response != null) {
									if (response.length > 0) {
										strResponse = new String(response);
									}
								}
								myLog("import facebook friends success : "  + strResponse);
								finishImportFacebookFriends(); // 確認匯入完成
								if (callback != null) {
									callback.onComplete(SimpleResult.success, null);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Answers at once with the stored GCM id when there is one. Otherwise it listens for
	 * GCMIntentService.ACTION_REGISTERED on the local broadcast manager, starts registration and
	 * answers when that broadcast arrives. With GooglePlayIAB off the callback is never called.
	 */
	public void getPushNotificationId(final Muse.IGetPushNotificationIdCallback callback)
	{
		myLog("getPushNotificationId");
		
		if ( CheckIsUseIAB("getPushNotificationId") ) {
			String[] senderId = GCMIntentService.getSenderIds(settings);
			if (senderId == null) {
				if (callback != null) {
					callback.onComplete(SimpleResult.error, new Error("No Sender Ids"), null);
				}
				return;
			}

			Context context = getContext();
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			if (regId.equals(""))
			{
				// Marks the server copy as stale so that the new id is uploaded again.
				GCMRegistrar.setRegisteredOnServer(context, false);
				final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// Sends the fresh id to the server together with the member number, if one
						// is known yet.
						registerPushNotificationId();
						if (callback != null) {
							callback.onComplete(SimpleResult.success, null, intent.getStringExtra(GCMIntentService.REGISTRATION_ID));
						}
						// The receiver removes itself after the first broadcast, so the callback
						// fires once per call.
						LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					}
				};

				IntentFilter filter = new IntentFilter();
				filter.addAction(GCMIntentService.ACTION_REGISTERED);
				LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
				GCMRegistrar.register(context, senderId); // This sets the sender IDs and triggers a GCM
															// registration.
			}
			else {
				if (callback != null) {
					callback.onComplete(SimpleResult.success, null, regId);
				}
			}
		}
	}
	
	/**
	 * Returns quietly until both the GCM id and memberNo are known. It is called from setMemberNo,
	 * PlayerEnteredInfo and the registration receiver, so whichever of these comes last triggers
	 * the upload.
	 */
	public void registerPushNotificationId()
	{
		myLog("registerPushNotificationId");

		if ( CheckIsUseIAB("registerPushNotificationId") ) {
			final String regId = GCMRegistrar.getRegistrationId(getContext());
			myLog("[registerPushNotificationId] regId = " + regId);
			if (regId.equals("") || memberNo == null || memberNo.equals("")) {
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String strUrl = "http://social.app." + serverDomain + "/Chat.svc/AddDeviceInfo";
					JSONObject postJson = new JSONObject();
					try {
						postJson.put("MemNo", memberNo);
						postJson.put("Kind", 2);
						// The MAC is sent without colons and in upper case: a0:b1:c2:d3:e4:f5
						// becomes A0B1C2D3E4F5.
						postJson.put("Mac", wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
						postJson.put("Token", regId);
						postJson.put("GameId", MuseInternal.gameId);
						postJson.put("DeviceId", deviceID);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					postToService(strUrl, postJson.toString(), new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
							String strErrorResponse = "";
							String msg = "";
							if (errorResponse != null && errorResponse.length > 0) {
								strErrorResponse = new String(errorResponse);
							}
							Log.e(TAG, "statusCode:" + statusCode);
							if (e != null) {
								msg = "(" + e.getLocalizedMessage() + ") " + strErrorResponse;
							}
							Log.e(TAG, "[registerPushNotificationId] failed : " + msg);
							
							msg.equals("socket time out");
							// Any upload failure is passed to the game as a network error.
							Muse.onNetworkError();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							String strResponse = "";
							if (response != null) {
								if (response.length > 0) {
									strResponse = new String(response);
								}
							}
							myLog("[registerPushNotificationId] success : "  + strResponse);
							// The registered-on-server flag is set only after a successful upload.
							GCMRegistrar.setRegisteredOnServer(getContext(), true);
						}
					});
				}
			});
		}
	}

	/**
	 * Posts JSON with a 20-second timeout and the device locale as Accept-Language. With null data
	 * a bare POST is sent; if the body cannot be encoded, nothing is sent and callback is never
	 * called.
	 */
	public void postToService(String strUrl, String data, AsyncHttpResponseHandler callback)
	{
		AsyncHttpClient http = new AsyncHttpClient();
		http.addHeader("Accept-Language", MuseInternal.getLocale()); // 設定網路語系
		http.setTimeout(20000); // 設定 Network Time Out
		if (data != null) {
			StringEntity postData;
			try {
				postData = new StringEntity(data, "UTF8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return;
			}
			http.post(getContext(), strUrl, postData, "application/json", callback);
		}
		else {
			http.post(strUrl, callback);
		}
	}
	
	// S_TOKEN
	public static interface RequestSTokenCallback {
		public void onComplete(String error);
	}
	
	public boolean isGameStarted() { return gameStarted; }	
	public boolean isInitialized() { return isReady; }

	/**
	 * Offers the result to billing, then to Facebook, stopping at the first that claims it. The
	 * game-center helper sees it only when neither did, and its answer does not change the return
	 * value.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		myLog("onActivityResult");
		
		boolean hasHandled = false;
		
		if(iabHelper != null && isUseIAB == 1){
			hasHandled = iabHelper.onActivityResult(requestCode, resultCode, data);
			if (hasHandled) return true;	
		}
		else{
			Log.w("MuseInternal", "欲使用 IAB 功能請將 GooglePlayIAB 參數設為 1 ");
		}
		
		if(isUseFacebook == 1)
		{
			hasHandled = MuseFacebook.onActivityResult(requestCode, resultCode, data);
			if (hasHandled) return true;	
		}
		
		if(Muse.csGameCenterHelper != null ){
			Muse.csGameCenterHelper.onActivityResult(requestCode, resultCode, data);		
		}		
		
		return hasHandled;
	}

	/**
	 * Order: billing, Facebook and GCM are shut down, the server is told the app closed with the
	 * current session token, the menu position is saved, and the singleton is dropped. The
	 * CloseApp post is asynchronous and its result is only logged.
	 */
	public void onDestroy() {
		myLog("onDestroy");	
		
		// IAB
		if(CheckIsUseIAB("onDestroy - IAB")){
			if (iabHelper != null) iabHelper.destroy(getContext());
        	iabHelper = null;
        }
		
		// Facebook
		if(isUseFacebook == 1)
		{
			MuseFacebook.onDestroy();
		}		
		
		// GCM
		if(CheckIsUseIAB("onDestroy - GCM")){
			GCMRegistrar.onDestroy(getContext());
		}		
		
		// CloseApp
		String url = "http://account.app." + serverDomain + "/SSO.svc/CloseApp";
		JSONObject json = new JSONObject();			
		// A JSON failure here returns before writeINI runs and before the singleton is cleared.
		try { json.put("S_TOKEN", s_token); } catch (JSONException e) { e.printStackTrace(); return;}
		postToService(url, json.toString(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {				
				Log.v("MuseInternal", "To CloseApp is Success");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {				
				Log.v("MuseInternal", "To CloseApp is Failure");
			}
		});
		
		// 寫入瀏覽訊息
		writeINI();
		
		//Clean variable  
        instance=null;
        
        // Destroy News
        LoginActivity.DestroyNEWS();
	}

	/**
	 * Saves the menu-button position every time the activity pauses.
	 */
	public void onPause() {
		myLog("onPause");
		
		// 寫入瀏覽訊息
		writeINI();
	}

	public void onResume(Activity activity) {
		myLog("onResume");

	}

	public void onSaveInstanceState(Bundle outState) {
		myLog("onSaveInstanceState");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		myLog("onConfigurationChanged");
	}

	/**
	 * Each case reads only grantResults[0], which fits requestPermission asking for one permission
	 * per request.
	 */
	public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		Log.e("MuseInternal", "onRequestPermissionsResult");
		switch (requestCode) {
			case Muse.PERMISSION_READ_PHONE_STATE:
			{
	            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Muse.PermissionAuthorizeDone(Manifest.permission.READ_PHONE_STATE, Muse.PERMISSION_READ_PHONE_STATE, true);
	            	// With the phone-state permission granted, start-up runs again from the
	            	// beginning with the current activity's application context.
	            	getInstance().initialize(Muse.getCurrentActivity().getApplicationContext());
				}
				else {
					// Refusal ends start-up with an error through initializeDone.
					Muse.PermissionAuthorizeDone(Manifest.permission.READ_PHONE_STATE, Muse.PERMISSION_READ_PHONE_STATE, false);
					// 遊戲終止無法繼續玩
	            	Muse.initializeDone(SimpleResult.error, new Error("110501"));
				}
				break;
			}
			case Muse.PERMISSION_SEND_SMS:
			{
				Log.e("MuseInternal", "PERMISSION_SEND_SMS");
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Muse.PermissionAuthorizeDone(Manifest.permission.SEND_SMS, Muse.PERMISSION_SEND_SMS, true);
					// Sends the number and text held in SendSmsCommand, then loads its success or
					// fail path in the news web view when LoginMode is 1, or through LoginActivity
					// otherwise.
					getInstance().sendSMS(SendSmsCommand.SMS_Number, SendSmsCommand.SMS_Content, new SendSmsCallback() {
	                    @Override
	                    public void onComplete(SimpleResult result) {
	                        museWebViewController.showProgress(false);
	                        switch(result) {
	                            case success:
	                                if( LoginMode == 1)
	                                {
	                                    Command_use_NewsWebView.getInstance().getController().loadUrl(SendSmsCommand.SMS_successPath);
	                                }
	                                else
	                                {
	                                    LoginActivity.openUrl(getContext(), SendSmsCommand.SMS_successPath);
	                                }
	                                break;
	                            case error:
	                                if( LoginMode == 1)
	                                {
	                                    Command_use_NewsWebView.getInstance().getController().loadUrl(SendSmsCommand.SMS_failPath);
	                                }
	                                else
	                                {
	                                    LoginActivity.openUrl(getContext(), SendSmsCommand.SMS_failPath);
	                                }
	                                break;
	                            default:
	                                break;
	                        }
	                    }
	                });
				} else {
					museWebViewController.showProgress(false);
					Muse.PermissionAuthorizeDone(Manifest.permission.SEND_SMS, Muse.PERMISSION_SEND_SMS, false);
				}
				break;
			}
			case Muse.PERMISSION_WRITE_EXTERNAL_STORAGE:
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Muse.PermissionAuthorizeDone(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.PERMISSION_WRITE_EXTERNAL_STORAGE, true);
					// With storage granted, the device-id manager is built with its default
					// constructor; on refusal the user must confirm a dialog before it is built
					// with false.
					csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
				}
				else {
					Muse.PermissionAuthorizeDone(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.PERMISSION_WRITE_EXTERNAL_STORAGE, false);
					new AlertDialog.Builder(Muse.getCurrentActivity())
							.setTitle(Muse.getMultiLanguageMessage("NOT_USE_EXTERNAL_STORAGE", "您已取消授權此權限，將無法保障您的帳號安全，請於下次開啟遊戲時開啟授權，謝謝！"))
							.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									csDeviceUniqueCodeMapping = new DeviceUniqueIDManager(false);
								}
							}).setCancelable(false).show();
				}
				break;
			}
			default:
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Other request codes pass the first permission and grantResults[0] on to
					// Muse.
					Muse.PermissionAuthorizeDone(permissions[0], grantResults[0], true);
				}
				else {
					Muse.PermissionAuthorizeDone(permissions[0], grantResults[0], false);
				}
				break;
			}
		}
	}

	/**
	 * A package counts as installed only if it has a launcher intent, so an installed app without
	 * a launcher activity returns false.
	 */
	public boolean hasAppInstalled(String packageName) {
		boolean hasInstalled = false;
		if (isNullOrEmpty(packageName)) {
			Log.e("MuseInternal", "[hasAppInstalled] packageName is null or empty");
			return hasInstalled;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[hasAppInstalled] context is null");
			return hasInstalled;
		}
		Intent intent = null;
		try {
			intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				throw new NameNotFoundException();
			}
		} catch (NameNotFoundException e) {
			// not installed
		}
		if (intent != null) {
			hasInstalled = true;
		}
		return hasInstalled;
	}

	/**
	 * Checks that the app can be launched, stores it, and asks the game to log out; gameLogoutDone
	 * then starts it. When there is no launcher intent it throws NameNotFoundException before
	 * anything is stored.
	 */
	public void prepareLaunchApp(String packageName) throws NameNotFoundException {
		myLog("prepareLaunchApp packageName:" + packageName);
		if (isNullOrEmpty(packageName)) {
			Log.e("MuseInternal", "[prepareLaunchApp] packageName is null or empty");
			return;
		}
		
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[prepareLaunchApp] context is null");
			return;
		}
		
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			throw new NameNotFoundException();
		}
		
		launchAppPackageName = packageName;
		
		Muse.requestGameLogout(new IRequestGameLogoutCallback() {
			@Override
			public void onComplete() {
				Muse.gameLogoutDone();
			}
		});
	}

	@Deprecated
	public void launchApp(String packageName) throws NameNotFoundException {
		// Clears both pending targets first, so gameLogoutDone does not repeat the launch.
		myLog("launchApp packageName:" + packageName);
		launchAppPackageName = null;
		openAppWebPageUrl = null;
		if (isNullOrEmpty(packageName)) {
			Log.e("MuseInternal", "[launchApp] packageName is null or empty");
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[launchApp] context is null");
			return;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			throw new NameNotFoundException();
		}
		context.startActivity(intent);
	}
	
	/**
	 * Same pattern as prepareLaunchApp, for a web page: the URL is stored and opened by
	 * gameLogoutDone once the game has logged out.
	 */
	public void prepareOpenAppWebPage(String url) {
		myLog("prepareOpenAppWebPage url:" + url);
		if (isNullOrEmpty(url)) {
			Log.e("MuseInternal", "[prepareOpenAppWebPage] url is null or empty");
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[prepareOpenAppWebPage] context is null");
			return;
		}
		openAppWebPageUrl = url;
		
		Muse.requestGameLogout(new IRequestGameLogoutCallback() {
			@Override
			public void onComplete() {
				Muse.gameLogoutDone();
			}
		});
	}

	/**
	 * Clears both targets before opening, so the action runs only once.
	 */
	public void openAppWebPage(String url) {
		myLog("openAppWebPage url:" + url);
		launchAppPackageName = null;
		openAppWebPageUrl = null;
		openBrowser(url);
	}
	
	public void openBrowser(String url) {
		Log.e("openBrowser_url","url="+url);
		if (isNullOrEmpty(url)) {
			Log.e("MuseInternal", "[openBrowser] url is null or empty");
			return;
		}
		if (!url.startsWith("http") && !url.startsWith("market://")) {
			Log.e("MuseInternal", "[openBrowser] can't do openBrowser url:" + url);
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[gotoBrowser] context is null");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
		// NEW_TASK is needed because startActivity is called on the stored context, which
		// initialize sets to the application context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Launches the package when it has a launcher intent, passing strArgs, a JSON object, as
	 * string extras; otherwise opens its store page. Example: strArgs {"room":12,"mode":"pvp"}
	 * adds the extras room="12" and mode="pvp".
	 */
	public void launchAppOrOpenAppWebPage(String packageName,String strArgs) {
		if (isNullOrEmpty(packageName)) {
			Log.e("MuseInternal", "[launchAppOrOpenAppWebPage] packageName is null or empty");
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[launchAppOrDownload] context is null");
			return;
		}
		Intent intent = null;
		try {
			intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				throw new NameNotFoundException();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		//調我們自己的 function		
		Bundle CArgs=jsonToBundle(strArgs);
		
		if (intent == null) {
			// Not installed: strArgs is ignored and the market details page for the package opens
			// instead.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if( CArgs != null )
			{
				Iterator<String> it = CArgs.keySet().iterator();				
				while(it.hasNext()){
					String strName = it.next();					
					intent.putExtra(strName,CArgs.get(strName).toString()); 
				}
			}
			else
			{
				LogE("MuseInternal", "跳轉的 bundle 沒有資訊,可能傳入的並非 key value , 可能為空或者是null");
			}
			context.startActivity(intent);
		}
	}

	/**
	 * False when there is no context, no connectivity service or no active network; otherwise the
	 * result of the active network's isConnected.
	 */
	public boolean hasNetwork() {
        boolean result = false;

        Context context = getContext();
		if (context == null) {
			Log.e("MuseInternal", "[hasNetwork] context is null");
			return result;
		}

		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMan != null) {
		    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		    if (netInfo != null) {
		    	result = netInfo.isConnected();	
		    }
        }
         
        return result;
    }

    /**
     * Returns 0 for no network or any other type such as Ethernet, 1 for any mobile variant, and 2
     * for Wi-Fi or WiMAX.
     */
    public int getNetworkType() {
    	int result = 0;
        Context context = getContext();
        if (context == null) return result;
        
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
		    NetworkInfo activeNetInfo = conMan.getActiveNetworkInfo();
		    if (activeNetInfo != null) {
		    	int type = activeNetInfo.getType();
		    	switch(type) {
		    	case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					result = 1;
					break;
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					result = 2;
					break;
				}
		    }
        }
        return result;
    }

    /**
     * Posts the app id and version name to the SDK30_CheckAppStatus endpoint. The callback gets
     * Status, DownloadAddress and DownloadType from the reply, with 0 or an empty string for
     * missing keys; a network failure, a body-building error or a non-JSON reply gives error with
     * status 0.
     */
    public void checkAppStatus(final CheckAppStatusCallback callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("ad", appId);
			json.put("av", appVersionName);
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onComplete(SimpleResult.error, 0, "", 0);
			}
			return;
		}
		String url = "http://setting.app." + serverDomain + "/App.svc/SDK30_CheckAppStatus";
		myLog("url = " + url);
		myLog("json = " + json.toString());
		postToService(url, json.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				String strErrorResponse = "";
				String msg = "";
				if (errorResponse != null && errorResponse.length > 0) {
					strErrorResponse = new String(errorResponse);
				}
				Log.e("MuseInternal", "statusCode:" + statusCode);
				if (e != null) {
					msg = "(" + e.getLocalizedMessage() + ") " + strErrorResponse;
				}
				Log.e("MuseInternal", "request failure " + msg);
				if (callback != null) {
					callback.onComplete(SimpleResult.error, 0, "", 0);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String strResponse = "";
				if (response != null && response.length > 0) {
					strResponse = new String(response);
				}
				myLog("request success : " + strResponse);
				int status = 0;
				String packageName = "";
				try {
					JSONObject json = new JSONObject(strResponse);
					status = json.optInt("Status");
					packageName = json.optString("DownloadAddress");
					int downloadType = json.optInt("DownloadType");
					if (callback != null) {
						callback.onComplete(SimpleResult.success, status, packageName, downloadType);
					}
				} catch (JSONException e) {
					Log.e("MuseInternal", "[checkAppStatus] invalid response : " + strResponse);
					e.printStackTrace();
					if (callback != null) {
						callback.onComplete(SimpleResult.error, status, packageName, 0);
					}
				}
			}
		});
	}
    /**
     * Posts the game id, pt 2 and a device block of MAC, IMEI and advertising id to
     * DeviceUniqueCodeMapping over HTTPS, on the main thread. A reply stores ST as s_token and DD
     * as deviceID, then builds the device-id manager; from API 23 on that needs the storage
     * permission, which is requested if missing and finished in onRequestPermissionsResult.
     * Failures pass their message to callback.
     */
    @SuppressLint("NewApi")
	public void requestSToken(final RequestSTokenCallback callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("gd", gameId);
					json.put("pt", 2);
					JSONObject duc = new JSONObject();
					duc.put("MAC", wifiMac);
					duc.put("IMEI_MEID", imei);
					duc.put("AOS_AdID", m_strAdvertisingId);
					json.put("duc", duc);
				} catch (JSONException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onComplete(e.getMessage());
					}
					return;
				}
				StringEntity entity = null;
				try {
					entity = new StringEntity(json.toString(), "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onComplete(e.getMessage());
					}
					return;
				}
				String url = "https://account.app." + serverDomain + "/User.svc/DeviceUniqueCodeMapping";
				LogV("MuseInternal", "url = " + url);
				LogV("MuseInternal", "json = " + json.toString());
				AsyncHttpClient httpClient = new AsyncHttpClient();
				httpClient.addHeader("Accept-Language", MuseInternal.getLocale());
				httpClient.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						String strErrorResponse = "";
						String msg = "";
						if (errorResponse != null && errorResponse.length > 0) {
							strErrorResponse = new String(errorResponse);
						}
						Log.e("MuseInternal", "statusCode:" + statusCode);
						if (e != null) {
							msg = "(" + e.getLocalizedMessage() + ") " + strErrorResponse;
						}
						Log.e("MuseInternal", "request failure " + msg);
						if (callback != null) {
							callback.onComplete(msg);
						}
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String strResponse = "";
						if (response != null && response.length > 0) {
							strResponse = new String(response);
						}
						LogV("MuseInternal", "request success : " + strResponse);
						try {
							JSONObject json = new JSONObject(strResponse);
							s_token = json.optString("ST");
							deviceID = json.optLong("DD");
							if( getInstance().judgeSDKVersion(3, 23, 0)) {
								Log.e("MuseInternal", "csDeviceUniqueCodeMapping 2");
								if (Muse.checkPermissionAuthorize(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
								} else {
									Muse.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.getCurrentActivity(), Muse.PERMISSION_WRITE_EXTERNAL_STORAGE);
								}
							}else {
								csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("MuseInternal", "[requestSToekn] invalid response : " + strResponse);
							if (callback != null) {
								callback.onComplete(e.getMessage());
							}
						}
					}
				});
			}
		});
		
	}

	/**
	 * With neither MAC nor IMEI the login goes through the device-id manager and the storage
	 * permission; otherwise a session token is requested with the device identifiers. From here
	 * only failures are sent to Muse.doLoginDone.
	 */
	public void doLogin() {
		if (!hasNetwork()) {
			Muse.onNetworkError();
			Muse.doLoginDone(CancelableResult.error, new Error("no network"));
			return;
		}
		if (isNullOrEmpty(wifiMac) && isNullOrEmpty(imei)) {
			Log.e("MuseInternal", "csDeviceUniqueCodeMapping 1");
			if (getInstance().judgeSDKVersion(3, 23, 0)) {
				if (Muse.checkPermissionAuthorize(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
				} else {
					Muse.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.getCurrentActivity(), Muse.PERMISSION_WRITE_EXTERNAL_STORAGE);
				}
			} else {
				csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
			}
		} else {
			requestSToken(new RequestSTokenCallback() {
				@Override
				public void onComplete(String error) {
					if (error != null) {
						Muse.doLoginDone(CancelableResult.error, new Error(error));
						return;
					}
				}
			});
		}
	}

	/**
	 * Clears the session, member and user fields locally, closes the news view, logs out of
	 * Facebook when it is enabled and saves the menu position. In LoginMode 1 it also shows the
	 * website logout page in a new news view on the main thread.
	 */
	public void logout() {
		Log.e("logout", "clear all parameter.");
		if (this.LoginMode == 1 ) {
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					String url = "http://" + domainPrefix + "." + serverDomain + "/Website/Logout";
					Command_use_NewsWebView LogoutWeb = new Command_use_NewsWebView(Muse.getCurrentActivity());
					LogoutWeb.setNewsPage(url);
					LogoutWeb.show();					
				}                 			
	    	});
		}
		s_token = "";
		loginToken = "";
		ResultData = "";
		memberNo = "";
		userId = "";
		gameStarted = false;
		Muse.CArgs = null;
		
		LoginActivity.DestroyNEWS();
		
	    if(isUseFacebook == 1){
	    	MuseFacebook.logout();
	    }
	    writeINI();
	}

	/**
	 * Forwards only when the current activity's simple class name is LoginActivity, compared
	 * case-insensitively; with any other activity the call does nothing.
	 */
	public static void onStartGame() {
		if(Muse.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("LoginActivity"))
		{
			LoginActivity activity = (LoginActivity) Muse.getCurrentActivity();
		    activity.onStartGame();
		}

	}

	/**
	 * Tells the game through the BackToGame callback, clears the purchase type, closes the current
	 * activity if it directly extends WebUI, and shows the news view again in LoginMode 1.
	 */
	public static void onBackToGame() {
		myLog("onBackToGame");
		
		Muse.onCallback("BackToGame",null);

		setPurchaseType(PurchaseTypeEnum.unknow);
		
		if(Muse.getCurrentActivity().getClass().getSuperclass().getSimpleName().equalsIgnoreCase("WebUI"))
		{
			WebUI activity = (WebUI) Muse.getCurrentActivity();
			activity.finish();
		}
	
		if (MuseInternal.getInstance().getLoginMode() == 1) {
			Command_use_NewsWebView.getInstance().show();
		}
	}

	public void setOnStartGameListener(final Muse.IOnStartGameListener listener) {
		// Later calls only swap the listener on the existing receiver. Without a context the
		// listener is still stored, but the receiver is not registered.
		if(null != onStartGameReceiver)
		{
			onStartGameReceiver.callback = listener;
		}
		else
		{
			onStartGameReceiver = new OnStartGameReceiver(listener);
		}
		
		Context context = this.getContext();

		if (context == null) {
			Log.e("MuseInternal", "setOnStartGameListener - context can't be null");
			return;
		}
		

		IntentFilter filter = new IntentFilter();
		filter.addAction(LoginActivity.ACTION_RESULT);
		// The receiver is registered once, however often a listener is set.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(onStartGameReceiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(onStartGameReceiver, filter);
	}

	/**
	 * Runs after the game has logged out. A pending app launch takes precedence over a pending web
	 * page; with neither, a user who has a userId goes back to the lobby page, and otherwise
	 * nothing happens.
	 */
	public void gameLogoutDone() {
		gameStarted = false;

		boolean hasAction = false;
		if (!isNullOrEmpty(this.launchAppPackageName)) {
			myLog("gameLogoutDone do launch App");
			hasAction = true;
			try {
				launchApp(this.launchAppPackageName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("MuseInternal", "could not find app with package name " + launchAppPackageName);
			}
		} else if (!isNullOrEmpty(this.openAppWebPageUrl)) {
			myLog("gameLogoutDone open App Web");
			hasAction = true;
			openAppWebPage(this.openAppWebPageUrl);
		}
		if (!hasAction) {
			if(!isNullOrEmpty(userId)){
				myLog("gameLogoutDone go back Lobby");
				String url = "http://" + getDomainPrefix() + "."
						+ serverDomain + "/Lobby/Index";
				LoginActivity.openUrl(getContext(), url);
			}
			else{
				myLog("gameLogoutDone do nothing");
			}
		}
	}

	public void gameLoginDone() {
		myLog("gameLoginDone");
		gameStarted = true;

	}
	
	/**
	 * Maps the short codes en, cn and tw to en-us, zh-cn and zh-tw for the message manager; any
	 * other value is passed on unchanged.
	 */
	public void setWebLanguages(String languages) {
		this.webLanguages = languages;
		if(languages.equals("en"))
			this.csMultiLanguageMessageManager.setLanguage("en-us");
		else if(languages.equals("cn"))
			this.csMultiLanguageMessageManager.setLanguage("zh-cn");
		else if(languages.equals("tw"))
			this.csMultiLanguageMessageManager.setLanguage("zh-tw");
		else 
			this.csMultiLanguageMessageManager.setLanguage(languages);
	}

	public String getWebLanguages() {
		return this.webLanguages;
	}

	/**
	 * Opens the payment site with a one-time login code. The session key from
	 * Muse.updateSessionKey becomes lc, and re is the percent-encoded return address of the bank
	 * page, whose query carries the app id, game id, server group, orientation and group id. A
	 * second call while the first is still pending is ignored.
	 */
	public void GTW_openPayCenter() {
		
		Log.e("GTW_openPayCenter0","GTW_openPayCenter0");
		MuseInternal.getInstance().setNeedCleanWeb(1);
		
		if (openingPurchaseWindow){
			Log.e("GTW_openPayCenter1","GTW_openPayCenter1");
			return;
		}
		Log.e("GTW_openPayCenter2","GTW_openPayCenter2");
		openingPurchaseWindow = true;	
		Log.e("GTW_openPayCenter3","GTW_openPayCenter3");
		setPurchaseType(PurchaseTypeEnum.GTW_openPayCenter);

		Log.e("GTW_openPayCenter4","GTW_openPayCenter4");
		myLog("[GTW_openPayCenter]");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("GTW_openPayCenter5","GTW_openPayCenter5");
				 // Environment 1 swaps in the staging payment domain; the other environments use
				 // serverDomain.
				 String domain = serverDomain;
				 if(environment==1)
	        		domain ="staging.paysite.example";
				 Log.e("GTW_openPayCenter6","GTW_openPayCenter6");
				 final String payDomain=domain;
				 Log.e("GTW_openPayCenter7","domain="+payDomain);
				 final LoadingDialog loadingDialog = new LoadingDialog(Muse.getCurrentActivity());
				 Log.e("GTW_openPayCenter8","GTW_openPayCenter8");
				 loadingDialog.show();
				 		
				 Log.e("GTW_openPayCenter9","GTW_openPayCenter9");
				 Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {

					@Override
					public void onComplete(String LCCode) {
						loadingDialog.dismiss();
						Log.e("LCCode","LCCode="+LCCode);
						// An empty key means the key update failed, and no page is opened.
						if (LCCode.length() == 0) {
							Log.e("MuseInternal", "[GTW_openPayCenter] update session key failed");
						} else {
							int nGameServerGroupNo = 0;
					     	
							// Server group numbers are set for one package name only: serverNo 1
							// maps to 60 and 2 to 61, and everything else sends 0.
							if (packageName.equalsIgnoreCase("com.fensaria.mobilewe5")){
								if (serverNo.equals("1"))
									nGameServerGroupNo = 60;
								else if(serverNo.equals("2"))
									nGameServerGroupNo = 61;
							}
													
							if (LoginMode == 1) {
								// Writes the shared field, so getScreenOrientation returns 0 from
								// then on, not only for this URL.
								screenOrientation = 0; // 強制設定儲值頁是橫的
							}
					     	
					        StringBuilder builder = new StringBuilder();
					        Log.e("settings",""+settings);
					        // The nested address is pre-encoded, with %3a%2f%2f for ://, %2f for
					        // /, %3f for ?, %3d for = and %26 for &; packageName and strGroupID
					        // are encoded once more with Uri.encode so their own special
					        // characters survive.
					        builder.append("https://www.").append(payDomain).append("/common/al.aspx?lc=")
					                .append(LCCode).append("&re=https%3a%2f%2fwww.")
					                .append(payDomain).append("%2fGames%2fMobile%2f")
					                .append(settings.optString("purchaseWebPath")).append("%2fandroid%2fBank%2findex.aspx%3f")
					                .append("q_strAppID%3d").append(Uri.encode(packageName)).append("%26")
					                .append("q_strGameID%3d").append(getGameID()).append("%26")
					                .append("q_nGameServerGroupNo%3d").append(nGameServerGroupNo).append("%26")
					                .append("q_nMobileStyle%3d").append(getScreenOrientation()).append("%26")
					                .append("q_strGroupID%3d").append(Uri.encode(strGroupID));
					        String url = builder.toString();
							myLog("[GTW_openPayCenter] url = " + url);
	
							LoginActivity.openUrl(getContext(), url);
					     	
							// 當網頁被砍掉，回來時，重開一次
							openingPurchaseWindow = false;
					     	
							// Once the page has been opened, pending purchases are checked with
							// the same key.
							checkIabHistory(LCCode); // IABHistory
						}
					}
		        	
		        });
			}
		});
		
		
	}
	
	public void GTW_openPayCenterByItemNumber(final String url) {
		
		if (!(url.substring(0, 5).equals("https"))) {
			Log.e("url.substring(0, 4)","url.substring(0, 4) = " + url.substring(0, 4));
			Log.e("GTW_openPayCenterByItemNumber","url is not https ! ,url = " + url);
		} else {

		    if (!(url.substring(5, 7).equals("%3"))) {
            	final String send_url = Uri.encode(url);
             	Log.e("MuseInternal","encode = " + send_url);
            	
				
        		String domain = serverDomain;
    	        if(environment==1)
        		domain ="staging.paysite.example";
				final String payDomain=domain;

    	        Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
    				@Override
    				public void onComplete(String LCCode) {
    					Log.e("LCCode","LCCode = " + LCCode);
    					if (LCCode.length() == 0) {
    						Log.e("MuseInternal", "[GTW_openPayCenter] update session key failed");
    	        		} 	else {			     			
    	        			StringBuilder builder = new StringBuilder();
					        Log.e("settings",""+settings);
					        builder.append("https://www.").append(payDomain).append("/common/al.aspx?lc=")
					                .append(LCCode).append("&re=").append(send_url);
					        String url = builder.toString();
							myLog("[GTW_openPayCenter] url = " + url);
	
							// Opened in the news-type web view, whereas GTW_openPayCenter uses
							// openUrl.
							LoginActivity.NEWSTypeWeb(getContext(), url);
	
							// 當網頁被砍掉，回來時，重開一次
							openingPurchaseWindow = false;
	
							checkIabHistory(LCCode); // IABHistory
	    	            }
    				}
    			});    
		    }	
            else {
            	Log.e("GTW_openPayCenterByItemNumber","error:url is encode!,url = " + url);
            }
		}


	}
	
    /**
     * 開啟儲值中心
     */
    public void openPayCenter()
    {
		// Defaults to the PayCenter index page on the lobby domain.
		myLog("[openPayCenter]");
		String url = "http://" + domainPrefix + "." + serverDomain + "/PayCenter/Index";
		openPayCenter(url);
    }

    public void openPayCenter(final String url)
    {
    	Log.i("MuseInternal", "openPayCenter");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// Runs on the main thread; the URL is stored before the page opens, so
				// reOpenPayCenter can show the same page again.
				MuseInternal.setPurchaseType(PurchaseTypeEnum.openPayCenter);
				LogD("TAG", "[openPayCenter] url = " + url);
				
				MuseInternal.reOpenPayCenterUrl = url;

				// LoginMode 1 uses the news-type web view, and any other mode the LoginActivity
				// page.
				if (LoginMode == 1) {
					LoginActivity.NEWSTypeWeb(getContext(), url);
				} else {
		            LoginActivity.openUrl(getContext(), url);
				}
			}
		});
    }

    
    public void reOpenPayCenter()
    {
    	// Before any openPayCenter call the stored URL is an empty string.
    	this.openPayCenter(MuseInternal.reOpenPayCenterUrl);
    }
    
    
	public void openPayCenterByItemNumber(final int gameItemNumber,
			final int gameItemAmount) {

		Log.i("MuseInternal", "openPayCenterByItemNumber");
		myLog("openPayCenterByItemNumber gameItemNumber:" + gameItemNumber
				+ ", gameItemAmount:" + gameItemAmount);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MuseInternal.setPurchaseType(PurchaseTypeEnum.openPayCenterByItemNumber);
				
				// Example: item 101 with amount 2 gives a path ending in
				// /Paycenter/PurchaseInGame/101/2.
				final String url = "http://" + domainPrefix + "." + serverDomain + "/Paycenter/PurchaseInGame/" + gameItemNumber + "/" + gameItemAmount;
				
				LogD("MuseInternal", "[openPayCenter] url = " + url);
				
				if (LoginMode == 1) {
					LoginActivity.NEWSTypeWeb(getContext(), url);
				} else {
					LoginActivity.openUrl(getContext(), url);
				}
			}
		});
		
    }
	

	// 快速結帳
	public void expressCheckout(int payCenterItemId) {
		// Needs billing enabled; without it the user sees a not-supported alert and nothing else
		// happens.
		myLog("expressCheckout:" + payCenterItemId);
		if (isUseIAB != 1) {
			Muse.alert(Muse.getMultiLanguageMessage("NOT_SUPPORT_IAB",
					"您所在的地區不支援 google play 服務"));
			return;
		}
		final String m_ExpressCheckOutUrl = "http://" + domainPrefix + "." + serverDomain + "/Paycenter/PurchaseInGame/" + payCenterItemId;
		
		setPurchaseType(PurchaseTypeEnum.expressCheckout);
		
		// the purchase page is loaded in a hidden web view
		Command_use_newsWebView = new Command_use_NewsWebView(Muse.getCurrentActivity());
		// pushParent runs on the calling thread, while attaching and loading wait for the main
		// thread. The page is shown and then hidden, so it loads out of sight.
		Command_use_newsWebView.pushParent();
		runOnUiThread(new Runnable() {
			public void run() {
				Command_use_newsWebView.addToContentView(Muse.getCurrentActivity());
				Command_use_newsWebView.setNewsPage(m_ExpressCheckOutUrl);
				Command_use_newsWebView.show();
				Command_use_newsWebView.setVisible(false);
			}
		});

	}
	
	
	
	/**
	 * Buys the SKU through Google Play. After a success a fresh session key is fetched and the
	 * receipt is settled with the bank server, whose answer raises ExpressCheckOutComplete, Failed
	 * or Canceled. Billing errors show an alert chosen by getIABErrorCode and raise
	 * ExpressCheckOutFailed, and a cancel raises ExpressCheckOutCanceled.
	 */
	public void expressCheckoutProductId(final String productId) {
		myLog("expressCheckoutProductId:" + productId);
		 
		setPurchaseType(PurchaseTypeEnum.expressCheckout);
		purchaseIabItem(productId, new Muse.IPurchaseIabItemCallback() {

			@Override
			public void onComplete(CancelableResult result, Error error, final MuseIABRecord purchase) {
				switch (result) {
				case success:
				    runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				            // Posting again from inside the main-thread runnable defers the work
				            // to a later message, after the purchase callback has returned.
				            postOnUiThread(new Runnable() {
					            @Override
					            public void run() {
						            Log.d("MuseInternal", "purchase success, request new session key...");
						            Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
        				                @Override
						                public void onComplete(String LCCode) {
        					                if (LCCode.equals("")) {
        						                Log.e("MuseInternal", "update session key failed");
									        } else {
										        LogE("expressCheckoutProductId", "updateSessionKey = " + LCCode);
										        Log.d("MuseInternal", "session updated, post result to server");
										
										
										        String proc = "http://";
										        // Only environment 2 uses https for the bank host,
										        // and environment 1 also swaps in the staging
										        // domain.
										        if(getInstance().getEnvironment() == 2)
											        proc = "https://";
										
										        String domain = getInstance().getServerDomain();
										        if(getInstance().getEnvironment() == 1)
						            		        domain ="staging.paysite.example";
						        		        SettleBackground(proc + "bank." + domain, purchase, LCCode);
									        }
        				                }
						            });
					            }
					        });
				        }
				    });
					break;
				case error:
					// Codes 3 and 7 get their own messages; every other code shows the timeout
					// message with the code appended.
					if(getIABErrorCode(error.getMessage()) == 3)
						Muse.alert(Muse.getMultiLanguageMessage("BILLING_UNAVAILABLE", "系統無法連線到 GooglePlay，請確認您的 Play商店有進行登入，且保持較新的版本") + "(" + getIABErrorCode(error.getMessage()) + ")" );
					else if (getIABErrorCode(error.getMessage()) == 7)
						Muse.alert(Muse.getMultiLanguageMessage("ITEM_ALREADY_OWNED", "您的上一筆交易尚未完成，請重新啟動遊戲後再進行新的交易") + "(" + getIABErrorCode(error.getMessage()) + ")" );
					else
						Muse.alert(Muse.getMultiLanguageMessage("PAYCENTER_ERROR_MSG", "您與伺服器的連線已逾時，請稍候再進行嘗試(" + getIABErrorCode(error.getMessage()) + ")"));
					Muse.onCallback("ExpressCheckOutFailed", productId);
					break;
				case cancel:
					Muse.alert(Muse.getMultiLanguageMessage("PAYCENTER_CANCEL_MSG", "已取消儲值，請重新選擇項目\n"));
					Muse.onCallback("ExpressCheckOutCanceled", productId);
					break;
				}
			}
		});
		

	}
	
    /**
     * Uses the user id as the history key; getUserID may block on a Portal_GetUserData request
     * when the id is not known yet.
     */
    public void forceConsume()
    {
    	checkIabHistory(getUserID());
    }

    /**
     * Posts the purchase's signed JSON, signature, order id and session key as form fields to the
     * settle page, then reads the first line of the reply. Its first comma-separated field decides
     * the outcome: 1 consumes the purchase and raises ExpressCheckOutComplete, 2 raises Failed, 0
     * raises Canceled, and anything else does nothing. The caller waits for the worker thread, and
     * exceptions are only logged.
     */
    private void SettleBackground(final String host, final MuseIABRecord purchase, final String Key) {
        Log.e("MuseInternal", "SettleBackground");
        Thread thread = new Thread() {

            @Override
            public void run() {
                HttpURLConnection con = null;
                try {

                    String url = host + "/Common/Receive/GooglePlay/Settle.aspx";
                    LogV("SettleBackground url:", "url");
                    URL obj = new URL(url);
                    con = (HttpURLConnection) obj.openConnection();

                    con.setRequestMethod("POST");

                    String urlParameters = "f_strSignedData=" + purchase.getOriginalJson() + "&f_strSignature=" + purchase.getSignature() + "&f_strStartID=" + purchase.getOrderId() + "&f_strUserID=" + Key;
                    LogE("SettleBackground", " " + urlParameters);

                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    int responseCode = con.getResponseCode();
                    Log.i("SettleBackground Response Code: ", "no: " + responseCode);

                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine = in.readLine();
                        in.close();
                        Log.e("inputLine", "inputLine = " + inputLine);
                        // Example: the line "1,ok" splits into ["1", "ok"], and the leading 1
                        // selects the success case.
                        final String[] UnVerifyInform = inputLine.split(",");
                        for (String tmp : UnVerifyInform) {
                            System.out.println(tmp);
                        }
                        final int result = Integer.valueOf(UnVerifyInform[0]);
                        // The callbacks and the consume step are started from the main thread, not
                        // from this worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (result) {
                                    case 1:
                                        onIGSIabSuccess(purchase.getOrderId());
                                        Muse.onCallback("ExpressCheckOutComplete", purchase.getSku());
                                        break;
                                    case 2:
                                        Muse.onCallback("ExpressCheckOutFailed", purchase.getSku());
                                        Log.e("SettleBackground", "Failed");
                                        break;
                                    case 0:
                                        Muse.onCallback("ExpressCheckOutCanceled", purchase.getSku());
                                        Log.e("SettleBackground", "Canceled");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    String s = e.toString();
                    if (errorMessage == null) {
                        errorMessage = "null msg";
                    }
                    Log.e(s, errorMessage);
                }
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public static PurchaseTypeEnum getPurchaseType() {
        myLog("getPurchaseType:" + purchaseType);
        return purchaseType;
    }
    public static void setPurchaseType(PurchaseTypeEnum type) {
        myLog("setPurchaseType:" + type);
        purchaseType = type;
    }

    /**
     * Passes the given key and the user id to the billing helper, which exists only when
     * GooglePlayIAB is 1.
     */
    public void checkIabHistory(String key) {
        Log.i("MuseInternal", "checkIabHistory");
        LogD("MuseInternal", "checkIabHistory key:" + key);
        LogD("MuseInternal", "checkIabHistory getUserId():" + getUserID());

        iabHelper.checkPurchaseHistory(key, getUserID());
    }

    public void purchaseIabItem(final String sku, final Muse.IPurchaseIabItemCallback callback) {
        purchaseIabItem(sku, "", callback);
    }

    /**
     * Maps billing responses to results: 0 is success with the record, 1 and -1005 are cancel, and
     * everything else is error with the helper's description. isBilling is cleared whatever the
     * outcome.
     */
    public void purchaseIabItem(final String sku, final String platformData, final Muse.IPurchaseIabItemCallback callback) {
        LogE("MuseInternal", "purchaseIabItem sku:" + sku + ", platformData:" + platformData);

        iabHelper.purchaseItem(sku, platformData, new IabHelper.IabPurchaseListener() {
            @Override
            public void onComplete(int response, MuseIABRecord iabRecord) {
                myLog("iabHelper.purchaseItem onComplete response:" + response);
                if (response == 0) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.success, null, iabRecord);
                    }
                }
                else if (response == -1005 ||
                        response == 1) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.cancel,
                                new Error(IabHelper.getResponseDesc(response)), null);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error,
                                new Error(IabHelper.getResponseDesc(response)), null);
                    }
                }

                getInstance().setIsBilling(false);
            }
        });
    }

    /**
     * Consumes a settled purchase on a worker thread. The record kept in temporary storage under
     * the order id is removed first and then consumed; if no record is found, nothing happens.
     */
    public void onIGSIabSuccess(final String key) {
        myLog("onIGSIabSuccess key:" + key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                myLog("purchase " + key + " success!");
                MuseIABRecord iabRecord = iabHelper.findIabRecordInTemp(key);
                if (iabRecord != null) {
                    iabHelper.deleteIabRecordInTemp(iabRecord);
                    setPurchaseType(PurchaseTypeEnum.unknow);

                    iabHelper.consume(iabRecord, new IabHelper.IabConsumeListener() {
                        @Override
                        public void onComplete(int response, MuseIABRecord iabRecord) {
                            switch (response) {
                                case 0:
                                    myLog("IAB");
                                    break;

                                default:
                                    Log.e("MuseInternal", "");
                                    break;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes data to a file in the current activity's files directory, replacing any earlier
     * content; an absolute path inside that directory is first cut down to its relative name.
     */
    public void writeFile(String fileName, String data) {
        myLog("writeFile fileName[" + fileName + "] data[" + data + "]");

        myLog("path : " + Muse.getCurrentActivity().getFilesDir());
        File dir = Muse.getCurrentActivity().getFilesDir();
        fileName = replaceDirPath(fileName);
        File outFile = new File(dir, fileName);
        writeToFile(outFile, data);
    }

    /**
     * Returns null when the file does not exist; otherwise its full text, which is an empty string
     * if it could not be read.
     */
    public String readFile(String fileName) {
        myLog("readFile fileName[" + fileName + "]");

        String output = null;
        File dir = Muse.getCurrentActivity().getFilesDir();
        fileName = replaceDirPath(fileName);
        File inFile = new File(dir, fileName);
        if (inFile.exists()) {
            output = readFromFile(inFile);
            Log.e("DATA", "DATA = " + output);
        }
        else {
            Log.d("MuseInternal", fileName + " Not exists.");
        }

        return output;
    }

    /**
     * Strips the app's files directory prefix from an absolute path, so it can be resolved relative to that directory.
     */
    private String replaceDirPath(String fileName) {
        // Example: <filesDir>/ini.muse becomes ini.muse, while ini.muse itself, or any path
        // outside that directory, comes back unchanged.
        File dir = Muse.getCurrentActivity().getFilesDir();
        String dirPath = dir.getPath() + '/';
        return fileName.indexOf(dirPath) == 0 ? fileName.replaceAll(dirPath, "") : fileName;
    }

    /**
     * Write errors are dropped silently, so the caller gets no sign that nothing was stored.
     */
    private void writeToFile(File fout, String data) {
        FileOutputStream osw = null;
        try {
            osw = new FileOutputStream(fout);
            osw.write(data.getBytes());
            osw.flush();
        }
        catch (Exception e) {
            ;
        }
        finally {
            try {
                osw.close();
            }
            catch (Exception e2) {}
        }
    }

    /**
     * Decodes the file as UTF-8 in 1024-character chunks. Any failure, a missing file included,
     * returns whatever had been read so far, which may be an empty string.
     */
    private String readFromFile(File fin) {
        StringBuilder data = new StringBuilder();
        BufferedReader reader = null;
        try {
            char[] buffer = new char[1024];
            int count;

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fin), "utf-8"));

            // Read as written, line breaks included.
            while ((count = reader.read(buffer)) > 0) {
                data.append(buffer, 0, count);
            }

        } catch (Exception e) {
            ;
        } finally {
            try {
                reader.close();
            }
            catch (Exception e2) {}
        }

        return data.toString();
    }

    /**
     * Follows the same path rules as readFile.
     */
    public boolean hasFile(String fileName) {
        File dir = Muse.getCurrentActivity().getFilesDir();

        fileName = replaceDirPath(fileName);

        File inFile = new File(dir, fileName);
        return inFile.exists();
    }

    /**
     * Describes a file in the files directory as JSON with 0/1 flags. A missing file gives Exists
     * 0, IsReadOnly 0, Length 0, an empty DirectoryName and the stripped name; an existing file
     * gives its own name, size and parent path, with IsReadOnly 1 when it cannot be written.
     */
    public JSONObject getFileInformation(String fileName) {
        JSONObject result = null;
        String Name = replaceDirPath(fileName);
        boolean Exists = false;
        boolean IsReadOnly = false;
        String DirectoryName = "";
        long Length = 0;

        File dir = Muse.getCurrentActivity().getFilesDir();
        File file = new File(dir, Name);
        if (file.exists()) {
            Exists = true;
            Name = file.getName();
            Length = file.length();
            if (file.canWrite()) {
                IsReadOnly = false;
            }
            else {
                IsReadOnly = true;
            }
            DirectoryName = file.getParent();
        }

        try {
            result = new JSONObject();
            result.put("Name", Name);
            result.put("IsReadOnly", IsReadOnly ? 1 : 0);
            result.put("Exists", Exists ? 1 : 0);
            result.put("DirectoryName", DirectoryName);
            result.put("Length", Length);

            myLog("result = " + result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MuseInternal", "could not get file infomations. fileName:" + replaceDirPath(fileName));
            result = null;
        }

        return result;
    }

    /**
     * Adds one to a named counter on the counter service. The name joins the package, keyword and
     * message with underscores: package app.demo, keyword Login and msg Fail give
     * app.demo_Login_Fail.
     */
    public static void postCounterSevice(String keyword, String msg) {
        AsyncHttpClient myClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("gameName", "MuseSDKA");
        params.put("enableResponse", "true");
        String temp = getPackageName() + "_" + keyword + "_" + msg;
        params.put("counterName", temp);
        // The count needs no answer, but the client takes no request without a handler.
        myClient.post("http://counter.example/Counter/CounterService.asmx/AddCount", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
            }
        });
    }

    private static void myLog(String s) {
        Log.d("MuseInternal", s);
    }

    /**
     * Read by reflection so that apps without the Facebook SDK still run; any lookup failure gives
     * null.
     */
    public String getFacebookSDKVersion() {
        String strVersion = null;
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            Class<?> sdkVersion = classLoader
                                .loadClass("com.facebook.FacebookSdkVersion");
            Field build = sdkVersion.getField("BUILD");
            strVersion = String.valueOf(build.get(null));
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return strVersion;
    }

    /**
     * When there is no network it also reports a login failure to Muse.doLoginDone, so callers
     * need not report one themselves.
     */
    public boolean ConnectInternet()    {
        boolean bReturn = true;
        Log.v("MuseInternal","ConnectInternet");

        if(!hasNetwork())    {
            Log.e("ConnectInternet","ConnectInternet is not has Network");
            Muse.onNetworkError();
            Muse.doLoginDone(CancelableResult.error, new Error("no network"));
            bReturn = false;
        }    else    {
            Log.v("ConnectInternet","ConnectInternet is true");
        }
        return bReturn;
    }

    /**
     * Blocks the caller: it builds the body for ServiceName, sends it with timestamp and signature
     * headers on a worker thread, and joins that thread. Results go into shared fields (s_token,
     * deviceID, userId, ResultData, AN, WorkItem, ErrorCode, EM) that callers read right after; a
     * non-200 reply or an I/O error leaves them as they were.
     */
    public void ConnectService(final String ServiceName,final String ServiceAddress) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatted in a fixed GMT+8 zone, whatever the device's own zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        Log_Timestamp = sdf.format(new Date());
        Thread thread = new Thread() {
            public void run() {
                String url = "http://account.app." + serverDomain + ServiceAddress;
                // ErrorLog goes to the log host, and every other service to the account host.
                if(ServiceName.equals("ErrorLog")){
                    url = "http://log.app." + serverDomain + ServiceAddress;
                }
                LogI(ServiceName + "_url", "" + url);
                HttpPost httppost = new HttpPost(url);
                try {
                    JSONObject json = new JSONObject();
                    try {
                    	if(ServiceName.equals("DeviceUniqueCodeMapping")){
                    		json.put("gd", gameId);
                    		json.put("pt",2); 
                    		JSONObject  duc = new JSONObject();
                    		duc.put("MAC",wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
                    		duc.put("IMEI_MEID",imei);
                    		json.put("duc", duc);
                    	} else if(ServiceName.equals("IsLastLoginData")){
                    		json.put("S_TOKEN",s_token);
                            json.put("ad", appId);
                            json.put("av", appVersion);
                            // Login-type bodies get CountryCode when one has been set.
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GuestLogin")){
                            json.put("S_TOKEN",s_token);
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_LoginRegister")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("an", accountName);
                    		json.put("ap", accountPassword);
                    		json.put("apa", accountPasswordAgain);
                    		json.put("ag", agree);
                    		json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_Login")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("p", userpassword);
                    		json.put("u", userName);
                    		json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_FacebookLogin")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("appid", FBAppID);
                    		json.put("at", FBAccessToken);
                    		json.put("ge", "");
                            json.put("uid", FBUserID);
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("Portal_GetUserData")){
                    		json.put("member", AN);	
                    	} else if(ServiceName.equals("ServerLogout")){
                    		json.put("S_TOKEN",s_token);
                    	} else if(ServiceName.equals("CheckAppStatus")){
                            json.put("ad", appId);
                            json.put("av", appVersion);
                        } else if(ServiceName.equals("GTW_FacebookLoginBinding")){
                            json.put("S_TOKEN",s_token);
                            json.put("appid", FBAppID);
                            json.put("at", FBAccessToken);
                            json.put("ge", "");
                            json.put("uid", FBUserID);
                        } else if(ServiceName.equals("ErrorLog")){
                        	json.put("device", MuseInternal.getDeviceModel());
                        	json.put("clientIP", getIPAddress());
                        	json.put("bundleId", getAppName());
                        	json.put("osType", "Android");
                        	json.put("sdkVersion", museVersion);
                        	json.put("eventSource", Log_EventSource);
                        	json.put("eventMessage", Log_EventMessage);
                        } else {
                    		// An unknown service name still posts an empty JSON object.
                    		Log.e("ConnectService","ConnectService Error: no match ServiceName");
                    	}
                    } catch (JSONException e1) {
                    	Log.e(ServiceName,"JSONException error1");
                        e1.printStackTrace();
                    }
                    LogE("ServiceName", "put JSON");
                    // Only the keys are logged; the values may hold passwords and tokens.
                    LogE(ServiceName, "put json keys="+json.names());
                    httppost.addHeader("Content-Type", "application/json");
                    httppost.addHeader("X-Timestamp",Log_Timestamp);
                    httppost.addHeader("X-Authentication", "sdk:"+ Log_Signature);
                    final StringEntity se = new StringEntity(json.toString(), "UTF8");
                    httppost.setEntity(se);
                    DefaultHttpClient httpClient = new DefaultHttpClient(); 
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                    // Checked just before sending: without a network NetworkStatus is cleared, the
                    // game is told, and nothing is sent.
                    if (! hasNetwork()) {
                        NetworkStatus = false;
                        LogE(ServiceName,"Internet connection exception");
                        Muse.onNetworkError();
                        return;
                     }

                    HttpResponse res = httpClient.execute(httppost);
                    LogV(ServiceName,ServiceName+"test10");
                    if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                       Log.v("HttpResponse_res","200");
                    	final String JsonReturn = EntityUtils.toString(res.getEntity());
                        LogE(ServiceName,"JsonReturn = " + JsonReturn);
                        JSONObject obj = null;
                        try {
                        	// The reply is parsed by service: user data, device mapping and error
                        	// log each have their own fields, and every other service is read as a
                        	// login reply.
                        	if(ServiceName.equalsIgnoreCase("Portal_GetUserData")){
                        		obj = new JSONObject(JsonReturn);
                        		userId = obj.optString("UD");
                        		userIdentityType = obj.optInt("IdentityType");
                        	} else if(ServiceName.equals("DeviceUniqueCodeMapping")){
                        		obj = new JSONObject(JsonReturn);
                        		s_token = obj.optString("ST");
                        		deviceID = obj.optLong("DD");
                        		if(s_token != null){
                        			LogE("DeviceUniqueCodeMapping", "s_token =" + s_token);
                        		} else {
                        			Log.e("DeviceUniqueCodeMapping", "s_token is null");
                        		}
                        	} else if(ServiceName.equals("ErrorLog")){
                        		Log.e("ToSDKLogService","Save Error Log is correct");
                        	} else {
                        		obj = new JSONObject(JsonReturn);
                        		ResultData = obj.optString("RD");
                        		AN = obj.optString("AN");
                        		WorkItem = obj.optString("WI");
                        		// setMemberNo may start a push-registration upload as a side
                        		// effect.
                        		setMemberNo(AN);
                        		Uri uri = Uri.parse(obj.optString("UA"));
                        		LogE("MuseInternal", "UA=" + uri);
                        		EM_Binding = obj.optString("EM");
                                ErrorCode = obj.optInt("ErrorCode");

                                // EM is chosen by ErrorCode: the no-corresponding-code value takes
                                // the em query parameter of the UA link, 0 clears it, and any
                                // other code looks up a localized message under the code's text,
                                // so code 42 uses key "42" with the default 發生錯誤(42).
                                if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE) {
                                    EM_inside_information = uri.getQueryParameter("em");
                                    EM = uri.getQueryParameter("em");
                                }
                                else if (ErrorCode == 0) {
                                    EM = "";
                                }
                                else {
                                    EM_inside_information = uri.getQueryParameter("em");
                                    EM = getMultiLanguageMessage(Integer.toString(ErrorCode),
                                            "發生錯誤(" + ErrorCode + ")");
                                }
                        	}
                            Log.e(ServiceName, "Service connect complete");
                        } catch (JSONException e2) {
                            Log.e(ServiceName,"JSONException error2");
                            e2.printStackTrace();
                        }
                    } else {	
                    	Log.e("HttpResponse_res  is not OK",  "HttpResponse_res="+  res.getStatusLine().getStatusCode());
                    }
                } catch (IOException e) {
                	Log.e(ServiceName,"IOException error");
                     e.printStackTrace();
                 }
                Log.v(ServiceName, "run end");
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Also blocks until its worker finishes. getSession-token and getLostUserData build their URL
	 * from the stored installation ids and ignore ServiceAddress, and both read sessionToken and
	 * oldDeviceID from the data object into s_token and deviceID. ErrorLog is the only name whose
	 * URL uses ServiceAddress, and its reply is not read.
	 */
	public void ConnectService_Get(final String ServiceName, final String ServiceAddress) {

		Thread GetSSOthread = new Thread() {
			@Override
			public void run() {

				String url;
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
				HttpGet request = new HttpGet(url);

				try {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

					if (!hasNetwork()) {
						//網路未連接
						NetworkStatus = false;
						LogE(ServiceName, "Internet connection exception");
						Muse.onNetworkError();
						return;
					} else {
						HttpResponse res = httpclient.execute(request);

						if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
							Log.v("HttpResponse_res", "200");

							String JsonReturn = EntityUtils.toString(res.getEntity());
							LogE(ServiceName, "JsonReturn = " + JsonReturn);

							try {
								if (ServiceName.equalsIgnoreCase("getSession-token") || ServiceName.equalsIgnoreCase("getLostUserData")) {
									// A reply without a data object leaves the token and device id
									// unchanged, which callers detect by comparing the old token
									// with the new one.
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
							Log.e("HttpResponse_res_get  is not OK", "HttpResponse_res=" + res.getStatusLine().getStatusCode());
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
			GetSSOthread.join();// 立即執行完才往下執行
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A non-empty ResultData from the last login reply is the only test of success here.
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
	 * EM may hold a URL-encoded query value; decoding makes it readable.
	 */
	public String getErrorMessage() {
		return Uri.decode(EM);
	}

	/**
	 * Fetches the id from the server on first use, which blocks for one request; if that fails,
	 * the empty value is returned.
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
	 * Ignores its argument. It resets NetworkStatus for the next request, loads the default
	 * network-error text into EM and always returns false, which the login helpers pass on as
	 * their result.
	 */
	public boolean CheckNetworkStatus(boolean status) {

		NetworkStatus = true;

		EM = Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次");

		return false;
	}

	/**
	 * Returns true once the token request has been started, not when it has succeeded; the login
	 * outcome goes to Muse.doLoginDone.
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
	 * Pattern shared by the boolean login helpers: check the inputs, run ConnectService, then, on
	 * a FirstLogin work item, go through checkErrorCode before testing ResultData; otherwise test
	 * ResultData directly. A network failure returns false through CheckNetworkStatus.
	 */
	public boolean IsLastLoginData() {

		String checkappid;
		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "IsLastLoginData");

		// appId is an int, so its text is never empty; only s_token and appVersionName can fail
		// this check.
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

	public boolean GTW_LoginRegister(String AccountName, final String AccountPassword, String AccountPasswordAgain, boolean Agree) {

		boolean ReturnStatus = false;
		boolean FirstConnectStatus = false;

		Log.i("MuseInternal", "GTW_LoginRegister");

		accountName = AccountName;
		accountPassword = AccountPassword;
		accountPasswordAgain = AccountPasswordAgain;
		agree = Agree;

		// All three text fields, the agreement flag and a session token are required before
		// anything is sent.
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
	 * Logs in with a Facebook identity supplied by the game. The values are stored in fields
	 * first, because ConnectService reads them from there, and the outcome goes to callback
	 * instead of a return value.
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

			// Under FirstLogin only a session-token timeout continues: a new token is fetched, the
			// lost-device data too if the token did not change, and the login is sent again. Any
			// other ErrorCode ends in an error carrying EM and the code.
			if (WorkItem.equalsIgnoreCase("FirstLogin")) {
				if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.MUSE_DEVICE_SESSION_TOKEN_TIMEOUT) {
					Log.e("GTW_FacebookLogin_By_Game", "RegetSToken");

					String strOld_sessionToken = this.s_token;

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

				// Reached only after that retry; an empty EM is replaced by a generic
				// login-failure text with the code.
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

	/**
	 * Gets the Facebook profile first, then takes the user id, the access token and the app id
	 * from the manifest metadata, and follows the same request and retry path as the four-argument
	 * version. A cancel shows a toast asking for authorization.
	 */
	public void GTW_FacebookLogin(final Activity LoginInterface, final Muse.IFBLoginCallback callback)
	{
		final Activity activity = LoginInterface;
		Log.i("MuseInternal", "GTW_FacebookLogin");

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
							Log.e("GTW_FacebookLogin", "some parameter null or empty");
							LogE("GTW_FacebookLogin", "FBUserID = " + FBUserID);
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

							if (NetworkStatus == false)
							{
								CheckNetworkStatus(NetworkStatus);
								callback.onComplete(CancelableResult.error, new Error(Muse.getMultiLanguageMessage("NETWORK_ERROR_DEFAULT_MSG", "網路連線不穩定，請保持網路暢通再試一次")));
								return;
							}

							//判斷是否為第一次登入
							if (WorkItem.equalsIgnoreCase("FirstLogin"))
							{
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
										// and a null s_token here would throw, but the check above
										// already rejected a null or empty s_token.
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


									// Without a token timeout every FirstLogin answer is reported
									// as an error.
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

								if (WorkItem.equalsIgnoreCase("FirstLogin") && EM.equalsIgnoreCase(""))
								{
									String strErrorMessage = getMultiLanguageMessage("LOGIN_ERROR_NO_ERROR_MESSAGE", "登入失敗，請稍候再進行登入");
									EM = strErrorMessage + " 錯誤代碼:(" + ErrorCode + ")";

								}
							}
							Log.e("GTW_FacebookLogin", "ConnectService complete and prepare to determine ResultData");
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
		// Binds the Facebook identity to the current account. On FirstLogin the token is refreshed
		// and the binding sent again without looking at ErrorCode; a failure reports EM_Binding.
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
			Log.e("GTW_FacebookLoginBinding_By_Game", "ConnectService complete and prepare to determine ResultData");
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

	/**
	 * Facebook 登入綁定
	 */
	public void GTW_FacebookLoginBinding(final Activity LoginInterface, final Muse.IFBLoginBindingCallback callback)
	{
		// Profile-driven version of the binding. A cancel passes the Facebook error object on,
		// unlike the login version, which passes null.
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
	 * 0 is treated as not yet fetched, so the first call may block on Portal_GetUserData.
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

	/**
	 * 執行 GameTower 帳號綁定功能
	 */
	public void BindingGametower(String strAccount, String strPassword, final Muse.IBindingCallback callback){
		// Binds the device's account to an existing member account with 5-second connect and read
		// timeouts. A status below 300 is success; otherwise the message field of the JSON reply
		// becomes the error text, or null if there is none. Timeouts are recognized by
		// SocketTimeoutException in the error text.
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

		// The domain is computed again from the environment rather than read from serverDomain;
		// both come from the same mapping.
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

		// Checks run in order and stop at the first failure: account and password, confirmation,
		// match, agreement.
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

		// With a device-id manager the session token is refreshed first and the upgrade request is
		// sent from its success callback; without one the stored token is used as it is.
		if (csDeviceUniqueCodeMapping != null) {
			csDeviceUniqueCodeMapping.getSessionTokenAndDeviceID(new Muse.IGetSessionTokenCallback() {
				@Override
				public void onSuccess() {
					final JSONObject objData = new JSONObject();
					HttpURLConnect csHttpConnect = new HttpURLConnect(5 * 1000, 5 * 1000);

					String strUrl = "https://account.app."+ getServerDomainFromEnvironment(MuseInternal.getInstance().getEnvironment())
							+ "/api/user/upgrade-to-gametower-co-branded-member";



					 try {
						// Reads the token after the refresh, through getInstance.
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

	/**
	 * Refreshes user data when a member number is known, then checks the purchase history keyed by
	 * that member number.
	 */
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

	
	
	/**
	 * Same flow, but keyed by a fresh session key that arrives asynchronously.
	 */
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
		// Sends Logout with the session token. Local state is cleared through logout() when the
		// reply's work item is logout, or when checkErrorCode recovers from a token timeout.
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
	
	/**
	 * Needs AN from an earlier login reply and succeeds when the reply fills userId; it blocks on
	 * the request.
	 */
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

	/**
	 * Opens the personal settings page in the news-type web view, using the stored context.
	 */
	public void openUserData() {
		Log.i("MuseInternal","openUserData");
		String url = ("https://" + domainPrefix + "." + serverDomain) + "/Setting/Personal";
		LogE("MuseInternal.getInstance().getContext()", "MuseInternal.getInstance().getContext() = " + MuseInternal.getInstance().getContext());
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}
	
	public void openBinding() {
		Log.i("MuseInternal","openBinding");
		String url = ("http://" + domainPrefix + "." + serverDomain) + "/Setting/Binding";
		LoginActivity.NEWSTypeWeb(MuseInternal.getInstance().getContext(), url);
	}

	/**
	 * Example: gameId 7, userid 1234, groupNo "1" and serverNo "3" give a path ending in
	 * /Website/Logon/7/1234/1/3; empty group or server numbers leave empty path segments.
	 */
	public void openNoLoginPaycenter(long userid) {
		String url = (("https://paycenter.app." + serverDomain) + "/Website/Logon/") + gameId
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

	/**
	 * Called when a player enters a game server. It marks the game as started, stores the ids, and
	 * saves the game user id and name in the GameUserInfo preferences. It then retries push
	 * registration and sends StartGame, after a token refresh when a device-id manager exists; a
	 * refresh error is only logged and StartGame is then skipped.
	 */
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

	/**
	 * Sends the start of a play session. dtz reads like Europe/Berlin (CEST) offset 7200
	 * (Daylight) during summer time, and dip is whatever receiveIPAddress has found, possibly
	 * empty. The reply is ignored.
	 */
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

		String strUrl = "https://account.app."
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
		// The environment is read on every call, and it is 0 until initialize sets it, so these
		// logs are written during early start-up.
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
		// Signs a canonical request text with HMAC-SHA256 and sends the event through
		// ConnectService with the Base64 signature in the X-Authentication header. The text holds
		// the method, Log_Timestamp and the path on separate lines, followed by the URI-encoded
		// device, IP, app name, SDK version, source and message as query pairs.
		Log.v("MuseInternal", "ToSDKLogService");
		Log_EventSource = EventSource;
		Log_EventMessage = EventMessage;

		String ToSign = "POST\n" + Log_Timestamp + "\n/SDKClient/AddLog\ndevice="
				+ Uri.encode(getDeviceModel()) + "&clientip="
				+ Uri.encode(getIPAddress()) + "&bundleid="
				+ Uri.encode(getAppName())
				+ "&ostype=Android&sdkversion=" + museVersion + "&eventsource="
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

	/**
	 * Falls back to the saved preferences when the in-memory id is 0, as after a restart; returns
	 * 0 if nothing was ever saved.
	 */
	public long getGameUserID(){
		if (lGameUserID == 0)
		{
			SharedPreferences objSharedGameUserInfo = Muse.getCurrentActivity()
					.getSharedPreferences("GameUserInfo", 0);
			Map<String, ?> coSharedGameUserInfo = objSharedGameUserInfo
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

	/**
	 * Empty string when billing is off; null if the billing service throws.
	 */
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

	/**
	 * Sends one request per permission, pairing each with the code at the same index, so both
	 * arrays need the same length; below API 23 nothing is requested.
	 */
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
	
	/**
	 * One permission per request fits onRequestPermissionsResult, which only looks at the first
	 * result.
	 */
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

	/**
	 * Below API 23 permissions are granted at install time, so true is returned.
	 */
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

	/**
	 * Returns "true" or "false" strings in the order of the input; below API 23 every entry is
	 * "true".
	 */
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
		// The range case excludes both ends: (5, 21, 26) is true for 22 to 25. Throughout this
		// file, (3, 23, 0) means API 23 or newer.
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

		// Asks the server for the caller's public IPv4 with 5-second timeouts. A 200 reply sets
		// m_strIP, any other status is only logged, and a failed request clears it.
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

	/**
	 * Returns null for input that cannot be parsed.
	 */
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
		// Reads the status text from the device-id step. SocketTimeoutException means a timeout, a
		// JSON object with code 2004 starts a device-id request, and any other non-empty text is a
		// failure. An empty status means success if a session token exists, and in LoginMode 0
		// success also opens the lobby root in LoginActivity.
		try {
			// 如果狀態為2004，則去Request DeviceID

			JSONObject costrData;

			// The plain-text timeout status is no JSON: it is told apart below.
			if (isNullOrEmpty(_strStatus) || _strStatus.equalsIgnoreCase("SocketTimeoutException")) {
				costrData = new JSONObject();
			} else {
				costrData = new JSONObject(_strStatus);
			}

			if (_strStatus.equalsIgnoreCase("SocketTimeoutException")) {
				Muse.doLoginDone(CancelableResult.error,
						new Error("登入失敗(連線遇時)"));
			} else if (costrData.optInt("code") == 2004) {
				// Existing installation ids are reused, and missing ones become random UUIDs, so
				// the device-id request has both.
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

				// Relies on the device-id manager having been created earlier.
				csDeviceUniqueCodeMapping.RequestDeviceID(
						m_strDeviceStorageInstallationID,
						m_strAppStorageInstallationID);
			} else if (!_strStatus.equalsIgnoreCase("")) {
				// Reached for a non-empty JSON status without code 2004; a status that is not JSON
				// goes to the catch below instead.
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
		// Values become strings, and nested objects arrive as their JSON text; null or invalid
		// JSON gives null.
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
	
	/**
	 * Returns true only when the last reply carried the session-token timeout code, a new token
	 * was obtained, and resending ServiceName brought back the OK code. Any other starting code,
	 * an unchanged token or a network failure returns false.
	 */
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

	/**
	 * Reads the environment's JSON file from a hidden folder on external storage and takes its
	 * deviceStorageInstallationID. Unmounted storage leaves the field as it was, and an empty or
	 * missing file clears it.
	 */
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

	/**
	 * Reads the file with the same name from the app's files directory; its deviceID becomes the
	 * device unique id, and appStorageInstallationID is stored. A missing file clears the
	 * installation id but leaves the device unique id as it was.
	 */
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

	/**
	 * Environments 0, 1 and 2 use separate files, so their ids are kept apart; any other value
	 * gives an empty name.
	 */
	private String getFileName() {
		String strRe = "";
		switch (Muse.getEnvironment()) {
			case 0: // 開發環境
				strRe = "Develop_DeviceUniqueID.json";
				break;
			case 1: // 測試環境
				strRe = "Test_DeviceUniqueID.json";
				break;
			case 2: // 正式環境(LIVE)
				strRe = "DeviceUniqueID.json";
				break;
		}
		return strRe;
	}

	/**
	 * Null when external storage is not mounted; otherwise the file's text, or an empty string
	 * when the file is missing or unreadable.
	 */
	private String readFromDeviceStorage(String _strFilename) {
		String strRe = null;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			MuseInternal.getInstance().LogW("MuseInternal",
					"無法取得DeviceStroage 於[MuseInternal - DeviceUniqueIDManager]-"
							+ new Exception().getStackTrace()[0].getLineNumber());
		} else {
			String root = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			File csFile = new File(root + File.separator + ".igs.vigor/"
					+ _strFilename);
			if (!csFile.exists()) {
				MuseInternal.getInstance().LogD("MuseInternal",
						"檔案不存在[MuseInternal - readFromDeviceStorage]-"
								+ new Exception().getStackTrace()[0].getLineNumber());
			}

			strRe = readFromFile(csFile);

			if (MuseInternal.isNullOrEmpty(strRe)) {
				strRe = "";
			}
		}

		return strRe;
	}

	/**
	 * The name is only used in the warning log.
	 */
	public boolean CheckIsUseIAB(String f_functionName) {
		if (isUseIAB != 1) {
			LogW("MuseInternal",
					"欲使用 google-play-service 功能請將 GooglePlayIAB 參數設為 1 ("
							+ f_functionName + ")");
			return false;
		}
		return true;
	}

	public int getIsUseIAB() {
		return isUseIAB;
	}

	public int getIsUseFacebook() {
		return isUseFacebook;
	}

	public void setMuseWebViewController(MuseWebViewController controller) {
		museWebViewController = controller;
	}

	/**
	 * Maps a message of the form code:text back to its code by an exact, case-insensitive match.
	 * In the first table the index is the code, so "7:Item Already Owned" gives 7. If that yields
	 * 0, the second table is tried, where index i gives -1000 - i: "-1005:User cancelled" is at
	 * index 5, so -1005. Unmatched text gives 0.
	 */
	public static int getIABErrorCode(String ErrorMessage) {
		int nRe = 0;

		String iab_msg = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned";
		String iabhelper_msg = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Timeout/-1012:Invalid state";

		String[] iab_msgs = iab_msg.split("/");

		for (int i = 0; i < iab_msgs.length; i++) {
			if (ErrorMessage.equalsIgnoreCase(iab_msgs[i])) {
				nRe = i;
			}
		}

		if (nRe == 0) {
			String[] iabhelper_msgs = iabhelper_msg.split("/");
			for (int i = 0; i < iabhelper_msgs.length; i++) {
				if (ErrorMessage.equalsIgnoreCase(iabhelper_msgs[i])) {
					nRe = -1000 - i;
				}
			}
		}

		return nRe;
	}

	// 供 google PlayService Check google-play-service 是否存在
	// 若不存在則回傳 false
	public boolean IsClassExist(String f_strClassName) {
		boolean re_value = false;

		try {
			Class.forName(f_strClassName);
			re_value = true;

		} catch (ClassNotFoundException e1) {
			re_value = false;
		}

		return re_value;
	}

	public Command_use_NewsWebView getExpressCheckoutWebView() {
		return Command_use_newsWebView;
	}

	public void setCountryCode(String f_strCountryCode) {
		this.m_strCountryCode = f_strCountryCode;
	}

	public String getCountryCode() {
		return this.m_strCountryCode;
	}

	/**
	 * Changes the given object and returns that same object.
	 */
	public JSONObject checkNeedAddCountryCode(JSONObject f_objData) {
		if (!isNullOrEmpty(this.m_strCountryCode)) {
			try {
				f_objData.put("CountryCode", this.m_strCountryCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return f_objData;
	}

	public DeviceUniqueIDManager getDeviceUniqueIDManager() {
		return csDeviceUniqueCodeMapping;
	}

	public void setAdvertisingId(String f_strAdvertisingId) {
		this.m_strAdvertisingId = f_strAdvertisingId;
	}

	/**
	 * One instance exists per sendSMS call. It ignores broadcasts whose time extra differs, so
	 * sends that overlap each get their own result.
	 */
	private class SmsResultReceiver extends BroadcastReceiver {
		private long time;
		private SendSmsCallback callback;

		SmsResultReceiver(long time, SendSmsCallback callback) {
			this.time = time;
			this.callback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a time extra reads as -1, which matches no send time.
			long intentTime = intent.getLongExtra("time", -1);

			myLog("SmsResultReceiver time : " + time);
			myLog("intent time : " + intentTime);

			if (intentTime == this.time) {
				// Unregistered before reporting, so a second broadcast for the same send cannot
				// report again.
				getContext().unregisterReceiver(this);

				SimpleResult result = SimpleResult.error;

				// Only RESULT_OK counts as success; every failure code, including any not listed
				// here, leaves result as error.
				switch (getResultCode()) {
					case Activity.RESULT_OK:

						Log.v("MuseInternal", "SMS sent");

						ContentValues values = new ContentValues();
						values.put("address", intent.getStringExtra("address"));
						values.put("body", intent.getStringExtra("body"));

						// A sent message is also written to the sent-SMS provider with its address
						// and body.
						context.getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);

						result = SimpleResult.success;

						break;

					case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:

						Log.e("MuseInternal", "SMS sent failed, generic failure");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:

						Log.e("MuseInternal", "SMS sent failed, no service");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:

						Log.e("MuseInternal", "SMS sent failed, null PDU");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:

						Log.e("MuseInternal", "SMS sent failed, radio off");

						break;
				}

				// Besides the callback, the game hears the outcome as SmsSent with 1 or 0.
				Muse.onCallback("SmsSent", result == SimpleResult.success ? "1" : "0");

				if (callback != null) {
					callback.onComplete(result);
				}
			}
		}
	}

	/**
	 * Loads one X.509 certificate from the given asset path into an empty key store under the
	 * alias ca and builds an SSLSocketFactory from that store; any failure returns null.
	 */
	private SSLSocketFactory creatSSLCertificate(String f_strSSLPath) {

		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			InputStream caInput = new BufferedInputStream(Muse
					.getCurrentActivity().getAssets().open(f_strSSLPath));
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			Log.i("keyStoreType", "keyStoreType = " + keyStoreType);

			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);

			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			return new SSLSocketFactory(keyStore);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
