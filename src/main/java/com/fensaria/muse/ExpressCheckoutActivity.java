/*
 * Shows a web page in a centered web view, sized as a 3:2 box inside the screen, with a close
 * button at its top-right corner. A "please wait" image covers the box until the first page
 * finishes loading. The URL, and an optional POST body, arrive as intent extras. The static
 * instance points to the resumed activity, so openUrl loads into it directly and only starts a new
 * activity when none is resumed. Page links are handed to the web view's extra-info handling.
 */
package com.fensaria.muse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.fensaria.muse.command.AppFlyerCommand;
import com.fensaria.muse.command.JsonInfoCommand;
import com.fensaria.muse.command.PayCenter_GTWCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.command.ToBankV2Command;
import com.fensaria.muse.command.ToGameCommand;
import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.CloseBtnLayer;
import com.fensaria.muse.widget.ImgPageLayer;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.muse.widget.MuseWebViewController;
import com.fensaria.muse.widget.WebUI;

public class ExpressCheckoutActivity extends WebUI {

	/**
	 * Set in onResume and onActivityResult and cleared in onPause, so it is non-null only while an
	 * activity is in the foreground.
	 */
	private static ExpressCheckoutActivity instance = null;
	private CloseBtnLayer closeBtn = null;
	private ImgPageLayer   pleaseWaitImg = null;
	private Point webViewSize = null;
	private Point webViewPos = null;
	private static final String TAG = "ExpressCheckoutActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myLog("onCreate");
		// Orientation follows the game's current orientation; portrait uses sensor portrait where
		// the API level allows it.
		if (Muse.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
	        	// SCREEN_ORIENTATION_SENSOR_PORTRAIT is only available from API 9.
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else {
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        }
		}

		// Commands are registered before any page loads, so the first page can already reach them.
		webViewClient.registerCommand("ToGame", new ToGameCommand());
		webViewClient.registerCommand("JsonInfo", new JsonInfoCommand());
		webViewClient.registerCommand("PayCenter_GTW", new PayCenter_GTWCommand());
		webViewClient.registerCommand("ToBank", new ToBankCommand());
		webViewClient.registerCommand("ToBankV2", new ToBankV2Command());
		webViewClient.registerCommand("AppFlyer", new AppFlyerCommand());
		
		// Lays out the web view and creates the close button and wait image before loading starts.
		setWebViewSize();

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String post = null;

		if (url == null)
		{
			Log.e(TAG, "[onCreate] no url");
			url = "about:blank";
		}
		post = intent.getStringExtra("post");

		// With a "post" extra the URL is loaded as a POST carrying that body; otherwise it is a
		// plain GET.
		if (post == null)
		{
			Log.e("QWER", "QWER");
			controller.loadUrl(url);
		}
		else
		{
			Log.e("QWER1", "QWER1");
			controller.postUrl(url, post);
		}
	}
	
	public void setWebViewSize()
	{
		// Example: a 1280x720 landscape screen gives width 1024, height 682, left 128 and top 19;
		// a 720x1280 portrait screen gives width 684, height 456, left 18 and top 412.
		int nWidth = (int) (MuseInternal.getScreenWidth() * 0.8);
		
		if (MuseInternal.getScreenHeight() > MuseInternal.getScreenWidth())
			nWidth = (int)(MuseInternal.getScreenWidth() * 0.95);
		
		int nHeight = (int) (nWidth / 3.0 * 2.0);
		webViewSize = new Point(nWidth, nHeight);
		
		int nLeft = (int)((MuseInternal.getScreenWidth() - nWidth) / 2.0);
		int nTop = (int)((MuseInternal.getScreenHeight() - nHeight) / 2.0);
		webViewPos = new Point(nLeft, nTop);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
		// Equal margins on both sides center the box; this needs the web view's layout params to
		// be FrameLayout.LayoutParams, or the cast throws.
		layoutParams.setMargins(nLeft, nTop, nLeft, nTop);
		webView.setLayoutParams(layoutParams);
        
        // The button and image are created only once, so later calls only re-lay out the web view.
        if (closeBtn == null)
        {
        	Point btnSize = CloseBtnLayer.getBtnSize();
        	// The x position puts the button's right edge on the web view's right edge.
        	initCloseBtn(this, MuseInternal.getScreenWidth() - nLeft - btnSize.x, nTop);
        }
        
        if (pleaseWaitImg == null)
        {
        	initImgLayer(this);
        }
	}
	
	/**
	 * 初始化關閉按鈕
	 */
	private void initCloseBtn(final Activity activity, int nLeft, int nTop)
	{
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View w) {
				myLog("closeBtn onClick");
				activity.finish();
			}
		};
		// Pressing the button finishes the activity, which also removes the button and the wait
		// image.
		closeBtn = new CloseBtnLayer(activity, nLeft, nTop, clickListener);
		
		closeBtn.pushParent();
		MuseInternal.runOnUiThread(new Runnable() {
			public void run() {
				closeBtn.addToContentView(activity);
				closeBtn.show();
			}
		});
		
	}
	
	/**
	 * 初始化圖片layer
	 */
	private void initImgLayer(final Activity activity)
	{
		// The image covers exactly the web view's rectangle computed in setWebViewSize, so that
		// method must run first.
		pleaseWaitImg = new ImgPageLayer(activity, "muse_please_wait", webViewSize.x, webViewSize.y, webViewPos.x, webViewPos.y, 0);
				
		pleaseWaitImg.pushParent();
		MuseInternal.runOnUiThread(new Runnable() {
			public void run() {
				pleaseWaitImg.addToContentView(activity);
				pleaseWaitImg.show();
			}
		});
	}
	
	public static void openUrl(Context context, String url)
	{
		openUrl(context, url, null);
	}

	public static void openUrl(final Context context, final String url, final String postData)
	{
		myLog("[openUrl] url = " + url + ", postData:" + postData);
		// The check and the load run on the UI thread, so the instance cannot change between them.
		MuseInternal.runOnUiThread(new Runnable() {
			public void run() {
				if (instance != null)
				{
					if (postData != null)
						instance.controller.postUrl(url, postData);
					else
						instance.controller.loadUrl(url);
				}
				else
				{
					Intent intent = new Intent(context, ExpressCheckoutActivity.class);
					intent.putExtra("url", url);
					if (postData != null) intent.putExtra("post", postData);
					// NEW_TASK is required because the Context may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		myLog("onPause");
		Muse.onPause();
		// Clearing here makes openUrl start a new activity while this one is in the background.
		instance = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		myLog("onResume");
		instance = this;
		Muse.onResume(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		myLog("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Runs before onResume, so instance is already set when Muse handles the result.
		instance = this;
		Muse.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		myLog("onSaveInstanceState");
		Muse.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		myLog("onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		myLog("onDestroy()");
	}
	
	@Override
	public void finish()
	{
		myLog("finish");
		if (closeBtn != null)
			closeBtn.popParent();
		// The wait image is removed through instance, so it is only taken down when instance is
		// set.
		closeLogo();
		super.finish();
	}
	
	public static void closeLogo()
	{
		if (instance != null)
		{
			instance.closeLogoSub();
		}
	}
	
	public void closeLogoSub()
	{
		// Later calls do nothing once the image is gone.
		if (pleaseWaitImg != null)
		{
			pleaseWaitImg.popParent();	//結束時，移除此物件
			pleaseWaitImg = null;
		}
	}
	
	@Override
	protected MuseWebViewController createWebUIController(MuseWebView webView) {
		return new MuseWebViewController(webView) {
			
			@Override
			public void onPageFinished(MuseWebView view, String url) {
				super.onPageFinished(view, url);
				// Only the first finished page takes the wait image down; later pages find it
				// already removed.
				ExpressCheckoutActivity.closeLogo();
			}
			
			@Override
			public boolean shouldOverrideLoading(MuseWebView view, String url, Uri uri)
			{
				// False lets the web view load the URL itself, and that is also the result when
				// the extra-info handling throws.
				boolean shouldOverride = false;
				if (url != null && uri != null)
				{
					try
					{
						shouldOverride = view.overrideExtraInfo(url, uri);
					}
					catch (UnsupportedOperationException e)
					{
						Log.e(TAG, "Could not do uri.getQueryParameter(MuseConst.URL_EXTRA_INFO) from " + url);
						// A URL whose query cannot be read is reported to the counter service
						// under PCS_KEY_SOL.
						MuseInternal.postCounterSevice(MuseConst.PCS_KEY_SOL, url);
					}
				}
				return shouldOverride;
			}
		};
	}
	
	private static void myLog(String msg)
	{
		Log.d(TAG, msg);
	}

}
