/*
 * Drives one MuseWebView as the callback target of MuseWebViewClient: page start shows a loading
 * dialog and page finish dismisses it. shouldOverrideLoading returns false so subclasses can take
 * over navigation. Loads go through a JavaScript location change rather than a direct load.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import org.apache.http.util.EncodingUtils;

 /**
 * Web小幫手
 */
public class MuseWebViewController {

	private final static String TAG = "MuseWebViewController";

	private MuseWebView webView;
	private Command_use_NewsWebView newsWebView;
	private Activity activity;
	private Dialog progressDialog;

	/**
	 * The dialog needs an activity; a web view built on another context gets none until
	 * setActivity is called.
	 */
	public MuseWebViewController(MuseWebView webView) {
		this.webView = webView;
		// The page's commands and loading dialog need the activity that shows the web view.
		if (webView.getContext() instanceof Activity) {
			setActivity((Activity) webView.getContext());
		}
	}
	
	/**
	 * This constructor leaves webView and activity null.
	 */
	public MuseWebViewController(Command_use_NewsWebView newsWebView) {
		this.newsWebView = newsWebView;
	}

	public MuseWebView getWebView() {
		return webView;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;

		// Each non-null activity gets a fresh LoadingDialog; null keeps any existing dialog.
		if (activity != null){
			progressDialog = new LoadingDialog(activity);
		}
	}

	public void loadUrl(String url) {
		MuseInternal.getInstance().LogD(TAG, "[loadUrl] url = " + url);
		// A null url becomes the text "null"; escaping keeps quotes inside the script, so it's
		// becomes it\'s.
		String safeUrl = escapeForScript(String.valueOf(url));
		String tempURL = "javascript:location.href='" + safeUrl + "'";
		webView.loadUrl(tempURL);
	}

	/** Escapes the text so it stays inside a single-quoted JavaScript string literal. */
	public static String escapeForScript(String text) {
		// Backslashes are escaped first so those added for quotes are not doubled: a\b'c becomes
		// a\\b\'c.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void postUrl(String url, String data) {
		MuseInternal.getInstance().LogV(TAG, "[postUrl] url = " + url
				+ ", data = " + data);

		webView.postUrl(url, EncodingUtils.getBytes(data, "BASE64"));
	}

	public void executeJavascript(String script) {
		MuseInternal.getInstance().LogV(TAG, "[executeJavascript] js = " + script);

		webView.loadUrl("javascript:" + script);
	}

	public void showProgress(boolean show) {
		// With no dialog, showing or hiding only logs.
		if(progressDialog == null)
			MuseInternal.getInstance().LogE("progressDialog == null","progressDialog == null");
		else if (show){
			progressDialog.show();
		}
		else{
			progressDialog.dismiss();
		}
	}

	public void onPageFinished(MuseWebView webView, String url) {
		showProgress(false);
	}

	public void onPageStarted(MuseWebView webView, String url) {
		showProgress(true);
	}

	public void onRecivedError(WebView webView, int errorCode,
			String description, String failureUrl) {
		myLog("[onRecivedError] : (" + errorCode + ") " + description);

		Muse.onNetworkError();
	}

	public boolean shouldOverrideLoading(MuseWebView webView, String url, Uri uri) {
		return false;
	}

	public void onActivityDestroy() {
		// After this, showProgress only logs until setActivity makes a new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void myLog(String msg) {
		Log.v(TAG, msg);
	}
}
