package com.fensaria.muse.internal;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import com.google.android.gcm.GCMRegistrar;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.GCMIntentService;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.SimpleResult;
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
import java.util.Locale;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal {

	private static final String TAG = "MuseInternal";
	
	// desgin 的螢幕解析度 Width x Height
	private static final int SCREEN_RESOULTION_WIDTH = 640;

	// 目前螢幕的解析度
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int menuBarBtnNum = 0;
	public static int webBarBtnNum = 0;
	public static double contentScale = 1.0f;
	
	private static int gameId = 0;
	private static String packageName = "";
	
	private Context appContext; // not sure might have memory leak.
	private String appName;
	private int appId;
	private int appVersion;
	private String appVersionName;
	private int environment;
	private String serverDomain;
	private String domainPrefix;
	private String serverNo;
	private String groupNo;
	private int screenOrientation;
	private JSONObject settings;
	private INI ini;

	private boolean importingFacebookFriends;

	private String s_token;
	private long deviceID;

	private String loginToken;
	private String userId;
	private String memberNo;
	private String loginExtraInfo;

	private String uniqueId;
	private String wifiMac;
	private String carrier;
	private String imei;
	private boolean inDaylightTime;
	private boolean useDaylightTime;
	private String timeZoneId;
	private String timeZoneName;
	private int timeZoneOffset;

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

	private JSONObject loadINI(boolean onlyRead) {
		JSONObject j = null;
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
		return "4.1.23";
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
		return 0;
	}
	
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
	
	public Point getLastMenuBtnPos()
	{
	    Point pos = new Point();
	    if (ini != null && pos != null) {
	    	pos.x = ini.lastMenuBtnX;
	    	pos.y = ini.lastMenuBtnY;
	    }
	    
	    return pos;
	}
	
	public void recordMenuBtnPos(int x, int y)
	{
		if (ini != null) {
			ini.lastMenuBtnX = x;
			ini.lastMenuBtnY = y;
		}
	}
	
	//Device Size Scale
	public static int dip2px(Context context, float dipValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        int ans = (int) (dipValue * scale + 0.5f); 
        return ans; 
	} 

	public static int px2dip(Context context, float pxValue) { 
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
	
	public static Point getScaledSize(int width, int height)
	{
		Point ans = new Point();
		if (ans != null)
		{
			ans.x = (int) (width * contentScale);
			ans.y = (int) (height * contentScale);
		}
		
		return ans;
	}
	
	// 以裝置寬度為主縮放內容
	private static double getContentScaleFactorByDevice(double ScreenW, double ScreenH)
	{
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

	// Walks all interfaces but always answers with an empty string
	public String getIPAddress()
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
						inetAddress.getHostAddress().toUpperCase(Locale.US);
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

	public void getContacts(final Muse.IGetContactsCallback callback) {
		AsyncTask<Void, Integer, ArrayList<Pair<String, String>>> getContactsThread = new AsyncTask<Void, Integer, ArrayList<Pair<String, String>>>() {
			@Override
			protected ArrayList<Pair<String, String>> doInBackground(Void... params) {
				ContentResolver cr = getContext().getContentResolver();
				ArrayList<Pair<String, String>> contacts = new ArrayList<Pair<String, String>>();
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
						number = number.replaceAll("\\s", "").replaceAll("^\\+", "").replaceAll("^0", "886");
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
		importingFacebookFriends = false;
	}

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
				GCMRegistrar.setRegisteredOnServer(context, false);
				final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						registerPushNotificationId();
						if (callback != null) {
							callback.onComplete(SimpleResult.success, null, intent.getStringExtra("registrationId"));
						}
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
							GCMRegistrar.setRegisteredOnServer(getContext(), true);
						}
					});
				}
			});
		}
	}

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

}
