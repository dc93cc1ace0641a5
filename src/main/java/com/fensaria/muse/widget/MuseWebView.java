/*
 * Applies fixed settings to a WebView at construction and adds URL helpers that sort pages by path
 * and append device, app and game query parameters to links on the server domain. The nested
 * client passes page start and finish to a MuseWebViewController. It runs "muse" scheme links
 * through its CommandExecutor only while the current page is on the platform host. For other links
 * it asks the controller whether to take over the load, and lets plain http and https through.
 * Rewritten links carry the MuseConst.URL_EXTRA_INFO parameter set to 1, so hasExtraInfo spots
 * them and they are not rewritten twice.
 */
package com.fensaria.muse.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.muse.Muse;
import com.fensaria.muse.command.Command;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.command.UnsupportedCommandException;
import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;

import java.util.Locale;
import java.util.TimeZone;

public class MuseWebView extends WebView {

	public MuseWebView(Context context) {
		super(context);
		this.initDefaultSettings();
	}

	public MuseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initDefaultSettings();
	}

	public MuseWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initDefaultSettings();
	}

	/**
	 * Called by each constructor. It enables JavaScript, DOM storage and a database kept in the
	 * app's private "database" directory, and turns zoom and plugins off. It also blocks mixed
	 * content where the API allows it and accepts cookies.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void initDefaultSettings() {
		this.setBackgroundColor(Color.parseColor("#7F9E24"));

		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);
		this.setHorizontalScrollbarOverlay(true);
		this.setVerticalScrollBarEnabled(true);

		 this.setHorizontalScrollBarEnabled(false);

		WebSettings webViewSet = this.getSettings();
		webViewSet.setJavaScriptEnabled(true);

		webViewSet.setDefaultTextEncodingName("utf-8");
		webViewSet.setSupportZoom(false);
		webViewSet.setBuiltInZoomControls(false);

		webViewSet.setDatabaseEnabled(true);
		String dataPath = getContext().getDir("database", Context.MODE_PRIVATE)
				.getPath();
		webViewSet.setDatabasePath(dataPath);

		webViewSet.setDomStorageEnabled(true);
		webViewSet.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			// Mixed-content modes exist only from API 21; older releases keep their default.
			webViewSet.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) { // 8
			webViewSet.setPluginState(WebSettings.PluginState.OFF);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { // 11
				this.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie store is process-wide, so these settings reach every WebView in the app;
		// CookieSyncManager.getInstance needs CookieSyncManager.createInstance to have run earlier
		// in the process.
		cookieManager.removeExpiredCookie();
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Loads a rewritten copy of the URL and returns true when the URL lacks the tag and
	 * shouldAddExtraInfo accepts it; false tells the caller to let the original load go on. A
	 * platform link with no query gains "?", the tag, then "&mv=…" and the other fields in the
	 * fixed order below.
	 */
	public boolean overrideExtraInfo(String url, Uri uri) {

		if (!hasExtraInfo(url, uri) && shouldAddExtraInfo(url, uri)) {
			MuseInternal internal = MuseInternal.getInstance();

			int sg = internal.isGameStarted() ? 1 : 0;

			StringBuilder builder = new StringBuilder(url);
			// "page?a=1" gets '&' and "page" gets '?', so the added fields join an existing query
			// or start a new one.
			char seperator = url.indexOf('?') > -1 ? '&' : '?';
			// Text values pass through Uri.encode; GameId, AppId, DeviceId, av and PUID are
			// appended as they come.
			builder.append(seperator)
					.append(MuseConst.URL_EXTRA_INFO + "=1")
					.append("&mv=" + Uri.encode(MuseInternal.getMuseVersion()))
					.append("&GameId=" + internal.getGameID())
					.append("&AppId=" + internal.getAppId())
					.append("&DeviceOSType="
							+ Uri.encode(MuseInternal.getOs()))
					.append("&DeviceOSVersion="
							+ Uri.encode(MuseInternal.getOsVersion()))
					.append("&DeviceIP=" + Uri.encode(internal.getIP()))
					.append("&DeviceLocale="
							+ Uri.encode(MuseInternal.getLocale()))
					.append("&DeviceId=" + internal.getDeviceId())
					.append("&av=" + internal.getAppVersion())
					.append("&sg=" + sg)
					.append("&Languages="
							+ Uri.encode(internal.getWebLanguages()))
					.append("&DeviceModel="
							+ Uri.encode(MuseInternal.getDeviceModel()))
					.append("&DeviceManufacturer="
							+ Uri.encode(MuseInternal.getManufacturer()))
					.append("&DeviceTimezone="
							+ Uri.encode(TimeZone.getDefault().getDisplayName(
									false, TimeZone.SHORT)))
					.append("&PUID=" + internal.getGameUserID());
			
			  // PayCode and CountryCode are left out when empty, while GNO and SNO fall back to 0,
			  // so those two keys appear on every rewritten link.
			  if(MuseInternal.isNullOrEmpty(internal.PayCode)){
				  Log.i("paycenter-LevelLimite","Not to set LevelLimit");
              } else{
            	  builder.append("&PayCode=" + Uri.encode(internal.PayCode)); 
              }
			  
				if(MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getGroupNo()))
					builder.append("&GNO=0");
				else
					builder.append("&GNO=" + Uri.encode(MuseInternal.getInstance().getGroupNo()));
		        
				if(MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getCountryCode()))
			        Log.i("MuseWebView","Not to set CountryCode");
				else
					builder.append("&CountryCode=" + Uri.encode(MuseInternal.getInstance().getCountryCode()));
				
			    if(MuseInternal.isNullOrEmpty(MuseInternal.getInstance().getServerNo()))
					builder.append("&SNO=0");
			    else
					builder.append("&SNO=" + Uri.encode(MuseInternal.getInstance().getServerNo()));
				
				MuseInternal.getInstance().LogE("MuseWebView-newUrl=", builder.toString()+"");

			String newUrl = builder.toString();
			// If this URL comes back through this method, its tag makes hasExtraInfo true and the
			// method returns false instead of rewriting again.
			this.loadUrl(newUrl);
			return true;
		} else {
			Log.e("MuseWebView", "else路線");
			return false;
		}
	}

	public boolean thisUrlCanbeReload(String url, Uri uri) {
		return inLobbyIndex(url, uri);
	}

	public boolean inLobbyIndex(String url, Uri uri) {
		// Paths are lowered with Locale.US, so the match ignores case and does not shift with the
		// device locale; any path containing "lobby/index" counts.
		String path = uri.getPath().toLowerCase(Locale.US);

		return (path.contains("lobby/index"));
	}

	public boolean inLogon(String url, Uri uri) {
		String path = uri.getPath().toLowerCase(Locale.US);

		// The bare root "/" counts as the logon page too.
		return (path.equals("/") || (path.contains("/website/logon")));
	}

	public boolean inSetting(String url, Uri uri) {
		String path = uri.getPath().toLowerCase(Locale.US);

		return (path.contains("/setting/personal"));
	}

	public boolean inPaycenter(String url, Uri uri) {
		Log.e("inPaycenter", "url:" + url);

		String path = uri.getPath().toLowerCase(Locale.US);

		if (path.contains("/paycenter")) {
			Log.e("inPaycenter", "return true");
			return true;
		} else {
			Log.e("inPaycenter", "return false");
			return false;
		}
	}

	public boolean hasExtraInfo(String url, Uri uri) {
		// Only the parameter's presence is checked, so an empty value also counts.
		return uri.getQueryParameter(MuseConst.URL_EXTRA_INFO) != null;
	}

	/**
	 * Only http or https links on the server domain or its sub-domains qualify. Links with
	 * "/Bank/" in the path (case-sensitive) or "common/al.aspx?lc=" anywhere in the URL are left
	 * alone.
	 */
	public boolean shouldAddExtraInfo(String url, Uri uri) {
		String scheme = uri.getScheme();
		if (scheme.equals("http") || scheme.equals("https")) {
			if(!onPlatformHost(uri, false))
				return false;
			
			String path = uri.getPath();
			if(path != null && (path.indexOf("/Bank/") > -1 || url.indexOf("common/al.aspx?lc=") > -1))
				return false;
			
			return true;
		}
		return false;
	}

	/**
	 * Whether the address is on the server domain or one of its sub-domains; with payCenter, also
	 * on the pay and bank sites that environment 1 opens in place of it.
	 */
	public static boolean onPlatformHost(Uri uri, boolean payCenter) {
		String host = uri.getHost();
		String domain = MuseInternal.getInstance().getServerDomain();
		// These extra suffixes count only when payCenter is set and the environment is 1;
		// shouldAddExtraInfo passes false, and the command check passes true.
		if (payCenter && MuseInternal.getInstance().getEnvironment() == 1 && host != null
				&& (host.endsWith(".staging.paysite.example") || host.endsWith(".staging.example") || host.endsWith(".dev.example")))
			return true;
		return host != null && (host.equals(domain) || host.endsWith("." + domain));
	}

	/**
	 * Routes navigation callbacks to one controller and owns the command registry that
	 * registerCommand fills.
	 */
	public static class MuseWebViewClient extends WebViewClient {
		private final static String TAG = "WebUIClient";

		private static final String commandScheme = "muse";

		protected MuseWebViewController controller;
		protected CommandExecutor commandExecutor = new CommandExecutor();

		MuseWebViewClient(MuseWebViewController controller) {
			this.controller = controller;
		}

		public void onPageFinished(WebView webView, String url) {
			MuseInternal.getInstance().LogV(TAG, "[onPageFinished] url = "
					+ url);

			// The cast requires the client to be installed on a MuseWebView.
			controller.onPageFinished((MuseWebView) webView, url);
		}

		@SuppressLint("NewApi")
		public void onPageStarted(WebView webView, String url, Bitmap bitmap) {

			MuseInternal.getInstance().LogE(TAG, "[onPageStarted] url = "
					+ url);

			controller.onPageStarted((MuseWebView) webView, url);
		}

		/**
		 * This only logs; the controller's onRecivedError is not called from here.
		 */
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failureUrl) {
			Log.e(TAG, "[onReceivedError] (" + errorCode + ") " + description);
		}

		/**
		 * Returning true keeps the WebView from loading the URL, and false lets it load; command
		 * links and unhandled non-web schemes both return true.
		 */
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			MuseInternal.getInstance().LogV(TAG,
					"[shouldOverrideUrlLoading] url = " + url);

			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (scheme.equals(commandScheme)) {
				// Only the platform's own pages may run the app's commands.
				String page = webView.getUrl();
				if (page == null || !onPlatformHost(Uri.parse(page), true)) {
					Log.i(TAG, "Command from a page off the platform : " + page);
					return true;
				}
				try {
					commandExecutor.execute(controller, uri);
				} catch (UnsupportedCommandException ucex) {
					Log.i(TAG, "Unsupported Command : " + url);
				}
			} else {
				// With no controller, nothing is handled; http and https then load normally, while
				// other schemes are only logged and blocked.
				boolean handled = (controller != null)
						&& controller.shouldOverrideLoading(
								(MuseWebView) webView, url, uri);

				if (!handled) {
					if (scheme.equals("http") || scheme.equals("https")) {
						return false;
					}
					Log.i(TAG, "Unhandled protocol : " + scheme);
				}
			}

			return true;
		}

		public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
			Log.e(TAG, "[onReceivedSslError] " + sslError.toString());
			
			// Below environment 2 only the default WebViewClient handling runs, which cancels the
			// load. From 2 up the request is cancelled as well. A dialog over the current
			// activity, shown on the UI thread, gives the localized SSL_ERROR message or a fixed
			// fallback, and its button returns to the game.
			if(MuseInternal.getInstance().getEnvironment() < 2) {
				super.onReceivedSslError(webView, handler, sslError);
			} else {
				super.onReceivedSslError(webView, handler, sslError);
	            handler.cancel();
	            
	            MuseInternal.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String strMessage = MuseInternal.getInstance().getMultiLanguageMessage("SSL_ERROR", "此功能目前發生異常，請稍候再試。");
		        		new AlertDialog.Builder(Muse.getCurrentActivity()).setMessage(strMessage)
		        		.setNegativeButton("確定", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        				MuseInternal.onBackToGame();
		        			}
		        		}).show();
					}
	            	
	            });
			}
		}

		public void registerCommand(String name, Command command) {
			commandExecutor.register(name, command);
		}

		public MuseWebViewController getController() {
			return controller;
		}
	}
}
