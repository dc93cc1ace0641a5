package com.fensaria.muse.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import com.google.android.gcm.GCMRegistrar;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.Muse.IRequestGameLogoutCallback;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.command.SendSmsCommand;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.MuseWebViewController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal {
	private static MuseInternal instance=null;
	
	public MuseWebViewController museWebViewController;
	
	private String serverDomain;
	private static int gameId = 0;
	private static String packageName = "";
	private int appId;
	private String appVersionName;  
	private String openAppWebPageUrl;
	private String launchAppPackageName;
	private boolean gameStarted;
	private boolean isReady;	
		
	// GooglePlayIAB
	private int isUseIAB;
	private IabHelper iabHelper;
	
	// Facebook
	private int isUseFacebook;
	
	// Device Info
	private long deviceID;
	private String wifiMac;
	private String imei;
	private String m_strAdvertisingId;
	
	// App Status
	public static interface CheckAppStatusCallback {
		public void onComplete(SimpleResult result, int status, String downloadAddress, int downloadType);
	}
	
	// S_TOKEN
	public static interface RequestSTokenCallback {
		public void onComplete(String error);
	}
	
	// SMS
	public static interface SendSmsCallback {
		public void onComplete(SimpleResult result);
	}
	
	// 回應裝置號碼與指定碼對應
	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	
	// For NEWSWebView
	private int LoginMode;
	
	private String s_token;
	
	public boolean isGameStarted() { return gameStarted; }	
	public boolean isInitialized() { return isReady; }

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
		try { json.put("S_TOKEN", s_token); } catch (JSONException e) { e.printStackTrace(); return;}
		StringEntity entity = null;
		try { entity = new StringEntity(json.toString(), "UTF8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); return;}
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

	public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		Log.e("MuseInternal", "onRequestPermissionsResult");
		switch (requestCode) {
			case 0:
			{
	            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Muse.PermissionAuthorizeDone(Manifest.permission.READ_PHONE_STATE, 0, true);
	            	getInstance().initialize(Muse.getCurrentActivity().getApplicationContext());
				}
				else {
					Muse.PermissionAuthorizeDone(Manifest.permission.READ_PHONE_STATE, 0, false);
					// 遊戲終止無法繼續玩
	            	Muse.initializeDone(SimpleResult.error, new Error("110501"));
				}
				break;
			}
			case 1:
			{
				Log.e("MuseInternal", "PERMISSION_SEND_SMS");
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Muse.PermissionAuthorizeDone(Manifest.permission.SEND_SMS, 1, true);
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
					Muse.PermissionAuthorizeDone(Manifest.permission.SEND_SMS, 1, false);
				}
				break;
			}
			case 3:
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Muse.PermissionAuthorizeDone(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, true);
					csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
				}
				else {
					Muse.PermissionAuthorizeDone(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, false);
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
					Muse.PermissionAuthorizeDone(permissions[0], grantResults[0], true);
				}
				else {
					Muse.PermissionAuthorizeDone(permissions[0], grantResults[0], false);
				}
				break;
			}
		}
	}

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
	}
	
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
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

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
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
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
				String url = "http://account.app." + serverDomain + "/User.svc/DeviceUniqueCodeMapping";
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
							json.optInt("UCT");
							if( getInstance().judgeSDKVersion(3, 23, 0)) {
								Log.e("MuseInternal", "csDeviceUniqueCodeMapping 2");
								if (Muse.checkPermissionAuthorize(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									csDeviceUniqueCodeMapping = new DeviceUniqueIDManager();
								} else {
									Muse.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.getCurrentActivity(), 3);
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
	
}
