package com.fensaria.muse.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * An activity that shows one MuseWebView filling the screen and runs the page's muse:// commands
 * through its web view client.
 */
public class WebUI extends Activity {

	/** Request code of the file chooser that a page opens. */
	public static final int FILE_CHOOSER_REQUEST = 10001;

	/** Waits for the file chooser's result; the subclass hands it on in onActivityResult. */
	public static ValueCallback<Uri[]> mFilePathCallback;

	protected MuseWebView webView;
	protected MuseWebViewController controller;
	protected MuseWebView.MuseWebViewClient webViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		webView = new MuseWebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Only one chooser waits at a time. An older callback is answered with null first,
				// since WebView expects every callback to be answered once.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;
				Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), null);
				startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
				// Returning true tells WebView the chooser is handled here and a value will come
				// later through mFilePathCallback.
				return true;
			}
		});
		layout.addView(webView);
		setContentView(layout);

		// The controller is made after the view is laid out. Subclasses can supply their own
		// controller by overriding createWebUIController.
		controller = createWebUIController(webView);
		webViewClient = new MuseWebView.MuseWebViewClient(controller);
		webView.setWebViewClient(webViewClient);
	}

	protected MuseWebViewController createWebUIController(MuseWebView webView) {
		return new MuseWebViewController(webView);
	}

	@Override
	protected void onDestroy() {
		// The controller is told before the activity finishes its own destroy.
		controller.onActivityDestroy();
		super.onDestroy();
	}
}
