package com.fensaria.muse.internal;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.PurchaseTypeEnum;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.LoadingDialog;
import com.fensaria.muse.widget.MultiLanguageMessageManager;
import com.fensaria.muse.widget.WebUI;
import org.json.JSONObject;

public class MuseInternal {
	public static String strGroupID = null; // 儲值遊戲角色代號

	private int LoginMode;

	private DeviceUniqueIDManager csDeviceUniqueCodeMapping; // 玩家設備指紋造冊機器
	private MultiLanguageMessageManager csMultiLanguageMessageManager;
	private int environment;
	private int screenOrientation; // 0 = landscape
	private String serverDomain;
	private String domainPrefix;
	private String serverNo;

	private int isUseIAB; // 是否使用 IAB
	private int isUseFacebook;

	private String s_token;
	private String loginToken;

	private String ResultData;
	private String memberNo;
	private String userId;
	private String wifiMac; // mac address for wifi
	private String imei; // imei for 3G device
	private static String reOpenPayCenterUrl = ""; // 儲值頁遺失後，再次呼叫開啟儲值頁使用
	private boolean gameStarted;
	private boolean openingPurchaseWindow;

	private String launchAppPackageName; // 紀錄拉起的 app 名字
	private String openAppWebPageUrl;

	private String webLanguages;
	private JSONObject settings;
	private static String packageName = "";
	private Command_use_NewsWebView Command_use_newsWebView; // express

    private class OnStartGameReceiver extends BroadcastReceiver {

        public Muse.IOnStartGameListener callback;

        OnStartGameReceiver(Muse.IOnStartGameListener callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback != null) callback.onStartGame();

        }
    };

    public interface RequestSTokenCallback {
        void onComplete(String error);
    }

    OnStartGameReceiver onStartGameReceiver;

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
					Muse.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Muse.getCurrentActivity(), 3);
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

	public static void onStartGame() {
		if(Muse.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase("LoginActivity"))
		{
			LoginActivity activity = (LoginActivity) Muse.getCurrentActivity();
		    activity.onStartGame();
		}

	}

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
		LocalBroadcastManager.getInstance(context).registerReceiver(onStartGameReceiver, filter);
	}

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
				 String domain = serverDomain;
				 if(environment==1)
	        		domain ="staging.paysite.example";
				 Log.e("GTW_openPayCenter6","GTW_openPayCenter6");
				 final String domain2=domain;
				 Log.e("GTW_openPayCenter7","domain="+domain2);
				 final LoadingDialog loadingDialog = new LoadingDialog(Muse.getCurrentActivity());
				 Log.e("GTW_openPayCenter8","GTW_openPayCenter8");
				 loadingDialog.show();
				 		
				 Log.e("GTW_openPayCenter9","GTW_openPayCenter9");
				 Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {

					@Override
					public void onComplete(String LCCode) {
						loadingDialog.dismiss();
						Log.e("LCCode","LCCode="+LCCode);
						if (LCCode.length() == 0) {
							Log.e("MuseInternal", "[GTW_openPayCenter] update session key failed");
						} else {
							int nGameServerGroupNo = 0;
					     	
							if (packageName.equalsIgnoreCase("com.fensaria.mobilewe5")){
								if (serverNo.equals("1"))
									nGameServerGroupNo = 60;
								else if(serverNo.equals("2"))
									nGameServerGroupNo = 61;
							}
													
							if (LoginMode == 1) {
								screenOrientation = 0; // 強制設定儲值頁是橫的
							}
					     	
					        StringBuilder builder = new StringBuilder();
					        Log.e("settings",""+settings);
					        builder.append("https://www.").append(domain2).append("/common/al.aspx?lc=")
					                .append(LCCode).append("&re=https%3a%2f%2fwww.")
					                .append(domain2).append("%2fGames%2fMobile%2f")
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
				final String domain2=domain;

    	        Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
    				@Override
    				public void onComplete(String LCCode) {
    					Log.e("LCCode","LCCode = " + LCCode);
    					if (LCCode.length() == 0) {
    						Log.e("MuseInternal", "[GTW_openPayCenter] update session key failed");
    	        		} 	else {			     			
    	        			StringBuilder builder = new StringBuilder();
					        Log.e("settings",""+settings);
					        builder.append("https://www.").append(domain2).append("/common/al.aspx?lc=")
					                .append(LCCode).append("&re=").append(send_url);
					        String url = builder.toString();
							myLog("[GTW_openPayCenter] url = " + url);
	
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
				MuseInternal.setPurchaseType(PurchaseTypeEnum.openPayCenter);
				LogD("TAG", "[openPayCenter] url = " + url);
				
				MuseInternal.reOpenPayCenterUrl = url;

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
	
    public void forceConsume()
    {
    	checkIabHistory(getUserID());
    }

}
