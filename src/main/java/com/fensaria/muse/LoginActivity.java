/*
 * Runs the login flow of the game SDK in a full-screen web view. It maps named commands from pages
 * to native handlers, covers loading with a logo layer, and moves the web view below a menu bar
 * except on login pages. Static fields hold the live instance and the overlay layers, so static
 * entry points such as openUrl, doLogin, openNews and NEWSTypeWeb either reuse the running
 * activity or start a new one. onResume and onActivityResult set the instance, and finish clears
 * it. Login mode 1 changes the flow: there is no menu bar, a loading dialog is shown, and the news
 * layers read NEWSUrl.
 */
package com.fensaria.muse;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.fensaria.muse.command.AppFlyerCommand;
import com.fensaria.muse.command.CallbackCommand;
import com.fensaria.muse.command.CheckIsAppInstalledCommand;
import com.fensaria.muse.command.FileCommand;
import com.fensaria.muse.command.IabCommand;
import com.fensaria.muse.command.IabVerifiedCommand;
import com.fensaria.muse.command.JsonInfoCommand;
import com.fensaria.muse.command.LoadingCommand;
import com.fensaria.muse.command.OpenBrowserCommand;
import com.fensaria.muse.command.PayCenter_GTWCommand;
import com.fensaria.muse.command.SendSmsCommand;
import com.fensaria.muse.command.ToAppCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.command.ToBankV2Command;
import com.fensaria.muse.command.ToFbLoginCommand;
import com.fensaria.muse.command.ToGameCommand;
import com.fensaria.muse.command.ToMuseSDKCommand;
import com.fensaria.muse.command.ToServiceCommand;
import com.fensaria.muse.command.ToStoreCommand;
import com.fensaria.muse.command.ToUrlCommand;
import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.ImgPageLayer;
import com.fensaria.muse.widget.LoadingDialog;
import com.fensaria.muse.widget.Menubar;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.muse.widget.MuseWebViewController;
import com.fensaria.muse.widget.NewsWebView;
import com.fensaria.muse.widget.WebUI;

import java.util.Locale;

import org.json.JSONArray;

public class LoginActivity extends WebUI {

	private final static String TAG = "LoginActivity";
	/**
	 * Static, so the overlays outlive any one activity; finish pops newsWebView and the logo is
	 * removed by closeLogo.
	 */
	static private NewsWebView newsWebView=null;
	static private ImgPageLayer igsLogoPage = null;
	static private LoadingDialog loadingDialog;
	/**
	 * Set by doLogin and cleared by closeLogo; the instance showLogo builds a logo only while it
	 * is true, and onPageFinished only tries to close the logo while it is true.
	 */
	static private boolean showingLogo = false;
	/**
	 * The live activity, or null after finish; openUrl and setWebBarBtnNum use it to act on this
	 * activity instead of launching a new one.
	 */
	static private LoginActivity instance = null;
	/**
	 * Pages for the news layers: initNews reads urlJSON when login mode is not 1 and NEWSUrl when
	 * it is 1.
	 */
	static private JSONArray urlJSON;
	static private String NEWSUrl;
	private Menubar webbar = null;
	/**
	 * Set when a /website/logon page starts loading; the next onPageStarted then skips resizing
	 * and clears it, and onPageFinished keeps a logon page at top 0 while it is set.
	 */
	private boolean isReload = false;

	/**
	 * Local broadcast action sent by onStartGame, built as the canonical class name plus
	 * ".RESULT".
	 */
	public static final String ACTION_RESULT = LoginActivity.class
			.getCanonicalName() + ".RESULT";

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state bundle means the system recreated this activity; rather than restore it,
		// the app's launch activity is restarted with FLAG_ACTIVITY_CLEAR_TOP and none of the
		// setup below runs.
		if (savedInstanceState != null) {
			myLog("relaunch app");
			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);		
		}else{
			// Landscape games lock to landscape; portrait games use sensor portrait, which allows
			// upside down, only from Gingerbread, where that constant exists.
			if (Muse.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        }

			// In login mode 1 no menu bar is built, so webbar stays null, which every later webbar
			// call checks.
			if ( MuseInternal.getInstance().getLoginMode() != 1 ) {
				initWebbar(this);
			}

			// Each name maps to the native handler that the web view client runs when a page asks
			// for that command; they are registered before the first load below so that page can
			// already use them.
			webViewClient.registerCommand("ToURL", new ToUrlCommand());
			webViewClient.registerCommand("ToService", new ToServiceCommand());
			webViewClient.registerCommand("ToApp", new ToAppCommand());
			webViewClient.registerCommand("ToGame", new ToGameCommand());
			webViewClient.registerCommand("ToBank", new ToBankCommand());
			webViewClient.registerCommand("ToBankV2", new ToBankV2Command());
			webViewClient.registerCommand("CheckIsAppInstall", new CheckIsAppInstalledCommand());
			webViewClient.registerCommand("ToStore", new ToStoreCommand());
			webViewClient.registerCommand("Callback", new CallbackCommand());
			webViewClient.registerCommand("Loading", new LoadingCommand());
			webViewClient.registerCommand("SendSMS", new SendSmsCommand());
			webViewClient.registerCommand("File", new FileCommand());
			webViewClient.registerCommand("JsonInfo", new JsonInfoCommand());
			webViewClient.registerCommand("OpenBrowser", new OpenBrowserCommand());
			webViewClient.registerCommand("ToFbLogin", 			new ToFbLoginCommand());
			webViewClient.registerCommand("ToMuseSDK", new ToMuseSDKCommand());
			webViewClient.registerCommand("Iab", new IabCommand());
			webViewClient.registerCommand("IabVerified", new IabVerifiedCommand());
			webViewClient.registerCommand("PayCenter_GTW", new PayCenter_GTWCommand());
			webViewClient.registerCommand("AppFlyer", new AppFlyerCommand());

			// The url and optional post extras come from openUrl; with no url the page is
			// about:blank, which onPageFinished ignores.
			Intent intent = getIntent();
			String url = intent.getStringExtra("url");
			if (url == null) {
				Log.e(TAG, "[onCreate] no url");
				url = "about:blank";
			}

			showLogo();

			// With post data the page is sent as a POST with that body, otherwise it is a plain
			// load.
			String stringObj = intent.getStringExtra("post");
			if (stringObj == null) {
				Log.e("loadUrl", "if - in");
				Log.e("loadUrl-url", "[url]="+ url);
				controller.loadUrl(url);
			}
			else {
				Log.e("loadUrl", "if - in1");

				controller.postUrl(url, stringObj);
			}

		}
	}

	/**
	 * Registers the menu bar with pushParent at once, but adds it to the view and shows it on the
	 * UI thread.
	 */
	private void initWebbar(Activity activity) {
		webbar = new Menubar(activity, MuseInternal.getInstance().getWebBarUrl());
		webbar.pushParent();
		MuseInternal.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            webbar.addToContentView(activity);
	            webbar.show();
	        }
	    });
	}

	/**
	 * Stores the page list where initNews reads it; the first call builds the news layer, later
	 * calls reuse it and only swap its pages.
	 */
	public void openNews(JSONArray url) {
		myLog("openNews newsWebView=" + newsWebView + ", url:" + url);
		urlJSON = url;
		if (newsWebView == null) {
			initNews(this);
		}
		else{
			newsWebView.setNewsPage(urlJSON);
			newsWebView.show();
		}
	}

	public static void NEWS_OpenPaycenter(String url, Activity activity) {
		NEWSTypeWeb(activity, url);
	}

	public static void NEWSTypeWeb(final Context context, final String url) {
		NEWSTypeWeb(context, url, null);
	}
	/**
	 * On the UI thread: if the command news layer exists, post data sends a POST to it and no post
	 * data loads the url and shows the layer. If it does not exist, the url goes to NEWSUrl and a
	 * layer is built on the current activity, which loads that url only in login mode 1.
	 */
	public static void NEWSTypeWeb(final Context context, final String url,final String postData) {
		Log.e("NEWSTypeWeb", "NEWSTypeWeb");
		MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(Command_use_newsWebView != null){
					if(postData != null){ //has postData
						MuseInternal.getInstance().LogE("NEWSTypeWeb", "null != postData");
						Command_use_newsWebView.postUrl(url, postData);
					}else{
						MuseInternal.getInstance().LogE("NEWSTypeWeb", "null == postData");
						Command_use_newsWebView.setNewsPage(url);
						Command_use_newsWebView.show();
					}
				}else {
					NEWSUrl = url;
					MuseInternal.getInstance().LogE("NEWSTypeWeb_getCurrentActivity", "getCurrentActivity=" + Muse.getCurrentActivity());
					MuseInternal.getInstance().LogE("NEWSTypeWeb", "null == Command_use_newsWebView");
					Command_use_newsWebView_init(Muse.getCurrentActivity());
				}
			}
		});
	}



	/**
	 * Same as the instance openNews but with a single URL kept in NEWSUrl and a caller-given
	 * activity.
	 */
	public static void openNews(String url, Activity activity) {
		myLog("openNews newsWebView=" + newsWebView + ", url:" + url);
		NEWSUrl = url;
		if (newsWebView == null) {
			initNews(activity);
		} else {
			newsWebView.setNewsPage(url);
			newsWebView.show();
		}
	}

	/**
	 * The layer is created and pushed at once, but the page is chosen on the UI thread from
	 * urlJSON or NEWSUrl, so callers set the field for the current login mode first.
	 */
	private static void initNews(Activity activity) {
		newsWebView = new NewsWebView(activity);
		newsWebView.pushParent();
		Log.e("WWWWWW", "WWWWWWW");
		MuseInternal.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            newsWebView.addToContentView(activity);
	    		if ( MuseInternal.getInstance().getLoginMode() == 1 ) {
					newsWebView.setNewsPage( NEWSUrl );
				}else{
					newsWebView.setNewsPage( urlJSON );

				}

	            newsWebView.show();
	        }
	    });
	}
	/**
	 * Separate layer for command-driven pages; DestroyNEWS clears it so the next NEWSTypeWeb
	 * builds a new one, and finish does not touch it.
	 */
	static private Command_use_NewsWebView Command_use_newsWebView = null;
	private static void Command_use_newsWebView_init(Activity activity) {
			Command_use_newsWebView = new Command_use_NewsWebView(activity);
			Command_use_newsWebView.pushParent();
			MuseInternal.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Command_use_newsWebView.addToContentView(activity);
					if ( MuseInternal.getInstance().getLoginMode() == 1 ) {
						Command_use_newsWebView.setNewsPage(NEWSUrl);
					}
					Command_use_newsWebView.show();
				}
			});
	}

	/**
	 * Only drops the reference; the layer is not popped here.
	 */
	public static void DestroyNEWS() {
		Command_use_newsWebView = null;
	}


	public Menubar getWebbar() {
		return webbar;

	}

	/**
	 * showingLogo is set before openUrl so the logo appears both in a running instance and in
	 * onCreate of a newly started one.
	 */
	public static void doLogin(Context context, String url) {
		showingLogo = true;
		Log.e("doLogin_openUrl", "here_is_doLogin_openUrl");
		openUrl(context, url);
	}

	public static void openUrl(Context context, String url) {
		openUrl(context, url, null);
	}

	/**
	 * On the UI thread, a live instance shows the logo if needed and loads or posts in its own
	 * controller. Otherwise a new LoginActivity is started with url and post as extras;
	 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
	 */
	public static void openUrl(final Context context, final String url, final String postData) {
		myLog("[openUrl] url = " + url);
		MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (instance != null) {
					instance.showLogo();
					if(postData != null){
						instance.controller.postUrl(url, postData);
					}else{
						instance.controller.loadUrl(url);
					}

				} else {
					Log.e("openUrl", "else_in");
					Log.e("context", "" + context);
					Intent intent = new Intent(context, LoginActivity.class);
					intent.putExtra("url", url);
					if (postData != null) {
						intent.putExtra("post", postData);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}

	private void showLogo() {
		// Only while a login is pending and no logo exists, so repeated loads do not stack logo
		// layers.
		if (showingLogo && igsLogoPage == null) {
			initIGSLogo(this);
		}
	}

	/**
	 * Unlike the instance version, builds a logo layer without checking showingLogo or an existing
	 * layer.
	 */
	public static void showLogo(Activity activity) {
		initIGSLogo(activity);
	}

	/**
	 * Clears showingLogo so later page loads stop trying to close the logo. In login mode 1 it
	 * dismisses the loading dialog from initIGSLogo and, with no live activity, pops the logo
	 * itself; a live activity removes it in closeLogoSub.
	 */
	public static void closeLogo() {
		showingLogo = false;
		if ( MuseInternal.getInstance().getLoginMode() == 1 ) {
			loadingDialog.dismiss();
			if(instance == null){
				Log.e("closeLogo", "closeLogo");
				igsLogoPage.popParent();
				igsLogoPage = null;
			}
		}

		if ( instance != null ) {
			instance.closeLogoSub();
		}
	}


	public void closeLogoSub() {
		if ( igsLogoPage != null ) {
			igsLogoPage.popParent();
			igsLogoPage = null;
		}
	}

	/**
	 * Marks game login done, broadcasts ACTION_RESULT to local listeners, then finishes, which
	 * pops the overlays and clears instance.
	 */
	public void onStartGame() {
		myLog("[onStartGame]");

		Muse.gameLoginDone();

	    Intent intent = new Intent(ACTION_RESULT);
	    Log.e("onStartGame-intent",""+ "onStartGame-intent"+intent);
	    LocalBroadcastManager.getInstance(Muse.getContext()).sendBroadcast(intent);
	    this.finish();
	}

	@Override
	protected MuseWebViewController createWebUIController(MuseWebView webView) {
		return new MuseWebViewController(webView) {
			// Only ever set to 0 here, so every non-login page start shows the bar and moves the
			// web view below it.
			private int lastTop = 0;

			@SuppressLint("DefaultLocale")
			private void decideWebViewSize(MuseWebView view, String url) {
				Uri uri = Uri.parse(url);
				// A page with no path, such as about:blank, counts as an ordinary page.
				String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
				if (path.equals("/") || path.contains("/website/logon")) { // 底層登入相關的頁面
					// 確認要顯示並回復大小
					if (webbar != null && webbar.isVisible()) {
						webbar.hide();
					}
					lastTop = 0;
					setWebViewTop(view, 0);
					if(path.contains("/website/logon")){
						isReload = true;
					}
				} else {
					if (lastTop == 0) {
						// 確認要顯示並縮小
						if (webbar != null && !webbar.isVisible()) {
							webbar.show();
						}
						setWebViewTop(view, MuseInternal.getLobbyMenuBarHeight());
					}
				}
			}

			@Override
		    public boolean shouldOverrideLoading(MuseWebView view, String address, Uri uri) {
				boolean r = false;
				if (address != null && uri != null) {
					try {
						r = view.overrideExtraInfo(address, uri);
					}catch(UnsupportedOperationException e ) {
						Log.e(TAG, "Could not do uri.getQueryParameter(MuseConst.URL_EXTRA_INFO) from " + address);
						MuseInternal.postCounterSevice(MuseConst.PCS_KEY_SOL, address);
					}
				}
				return r;
			}

			@Override
			public void onPageStarted(MuseWebView view, String url) {
				super.onPageStarted(view, url);
				// The page start right after a logon page keeps its layout and only clears the
				// flag.
				if(!isReload){
					decideWebViewSize(view, url);
				}else{
					isReload = false;
				}
			}
			@Override
			public void onPageFinished(MuseWebView view, String url) {
				super.onPageFinished(view, url);


				// For any page but about:blank, a logon page loaded while isReload is set stays at
				// top 0; any other page clears the flag.
				if(!url.equalsIgnoreCase("about:blank")) {
					Uri uri = Uri.parse(url);
					if(uri.getPath().toLowerCase(Locale.US).contains("/website/logon") && isReload){
						setWebViewTop(view, 0);
					}else {
						isReload = false;
					}
					// While a login is pending, the first finished page whose URL carries the
					// extra info closes the logo.
					if ( showingLogo ) {
						if (view.hasExtraInfo(url, uri)) {
							closeLogo();
						}
					}
				}
			}
		};
	}

	@Override
	public void finish() {
		myLog("finish");
		if (webbar != null) {
			webbar.popParent();
			webbar = null;
		}
		if (newsWebView != null) {
			newsWebView.popParent();
			newsWebView = null;
		}
		instance = null;
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		myLog("onActivityResult");
		// instance is set before and after the parent call, so code reached from it and from
		// Muse.onActivityResult finds this activity.
		instance = this;
		super.onActivityResult(requestCode, resultCode, data);
		instance = this;
		Muse.onActivityResult(this, requestCode, resultCode, data);
		// file chooser result
		if (requestCode == WebUI.FILE_CHOOSER_REQUEST) {
			// A result of OK with a data string passes one URI; anything else passes null, which
			// WebView treats as a cancelled chooser. The callback is cleared because it may only
			// be answered once.
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				String dataString = data.getDataString();
				Log.d("camera_dataString", String.valueOf(dataString));
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
			WebUI.mFilePathCallback.onReceiveValue(results);
			WebUI.mFilePathCallback = null;
		}

	}


	@Override
	public void onBackPressed() {
		onBackPressedSub();
	}

	private void onBackPressedSub() {
		// The positive button reads Cancel and does nothing; the negative reads OK and closes both
		// this activity and the game activity; the dialog cannot be dismissed otherwise.
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(MuseInternal.getInstance().getMultiLanguageMessage("END_GAME", "確定結束遊戲嗎？"))
			.setPositiveButton(android.R.string.cancel, null)
			.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whitch) {
					LoginActivity.this.finish();
					Muse.getGameActivity().finish();
				}
			})
			.setCancelable(false)
			.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLog("onPause");
		Muse.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myLog("onResume");
		// Resuming makes this the live activity for the static entry points.
		instance = this;
		Muse.onResume(this);
	}

	@Override
	protected void onStop() {
		myLog("onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		myLog("onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		myLog("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		myLog("onStart");
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		myLog("onSaveInstanceState");
		Muse.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Muse.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * From Honeycomb on, a positive top is reduced by one pixel, and height and top margin are set
	 * to match. For example, a 100 px bar on a 1920 px screen gives top 99 and height 1821. Older
	 * versions lay out inside the visible display frame instead.
	 */
	private void setWebViewTop(MuseWebView view, int top) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (top > 0) {
				top = top -1 ;
			}

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
			lp.height = MuseInternal.getScreenHeight() - top;
			lp.setMargins(0, top, 0, 0);
			view.setLayoutParams(lp);
			view.layout(0, top, MuseInternal.getScreenWidth(), MuseInternal.getScreenHeight());
		} else {
			Rect rect = new Rect();
			view.getWindowVisibleDisplayFrame(rect);
			view.layout(0, top, rect.width(), rect.height());
		}
	}

	/**
	 * Passes a button count to the live activity's menu bar; does nothing with no instance or no
	 * bar.
	 */
	public static void setWebBarBtnNum(int Num) {
		if (instance != null) {
			instance.setWebBarBtnNum_Sub(Num);
		}
	}

	public void setWebBarBtnNum_Sub(int Num) {
		if (webbar != null) {
			webbar.resetMenubarWidth(Num);
		}
	}


	/**
	 * In login mode 1, a loading dialog on the current activity covers the load until closeLogo
	 * dismisses it.
	 */
	private static void initIGSLogo(Activity activity) {
		if(MuseInternal.getInstance().getLoginMode() == 1){
			loadingDialog = new LoadingDialog(Muse.getCurrentActivity());
			Log.e("GTW_openPayCenter8", "GTW_openPayCenter8");
			loadingDialog.show();
		}

                Point logoSize;
                // Landscape uses the scaled web window size; portrait is screen width wide and two
                // thirds as tall. For example, a 1080x1920 portrait screen gives a 1080x720 logo
                // at x 0, y 600, centred.
                if (Muse.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    logoSize = MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_SIZE);
                } else {
                    logoSize = new Point(MuseInternal.getScreenWidth(), MuseInternal.getScreenWidth() / 3 * 2);
                }

		int x = (MuseInternal.getScreenWidth() - logoSize.x) / 2;
		int y = (MuseInternal.getScreenHeight() - logoSize.y) / 2;

        igsLogoPage = new ImgPageLayer(activity, "muse_igs_logo", logoSize.x, logoSize.y, x, y, Color.WHITE);
        igsLogoPage.pushParent();

        MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				igsLogoPage.addToContentView(activity);
				igsLogoPage.show();
			}
		});
	}

	private static void myLog(String s) {
		Log.d(TAG, s);
	}
}
