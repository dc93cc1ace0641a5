/*
 * Shows queued web pages one at a time in a dimmed overlay: a MuseWebView centred at 85 percent of
 * the scaled window size, with a close button on its top-right corner. show loads the head of the
 * URL queue and removes it; once the queue is empty, refresh hides the overlay and blanks the
 * page. The close button calls show, so it steps to the next page. The overlay attaches to a
 * ViewGroup or an activity's content, and pushParent and popParent save and restore that
 * attachment and its visibility on a stack.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fensaria.muse.Muse;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import org.json.JSONArray;

/**
 * 新手教學館
 */
public class NewsWebView {

	private final static String TAG = "NewsWebView";

	/**
	 * new Handler() binds to the constructing thread's Looper, so posted work reaches the main
	 * thread only if the object was built there.
	 */
	private Handler handler = new Handler();

	private FrameLayout viewGroup, blackLayout;
	private MuseWebView menuContent;
	private MuseWebViewController controller;

	private String newsUrl = "";
	private ArrayList<String> newsUrlList;

	private Button closeBtn;

	protected CommandExecutor commandExecutor = new CommandExecutor();

	/**
	 * Holds an Activity, a ViewGroup or null; popParent uses its type to choose how to reattach.
	 */
	private Object currentParent;
	private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 */
	public NewsWebView(Context context) {
		myLog("NewsWebView");

		newsUrlList = new ArrayList<String>();

		viewGroup = new FrameLayout(context);

		// Added first so it sits behind the web view and the close button.
		blackLayout = new FrameLayout(context);
		blackLayout.setBackgroundColor(MuseConst.MASK_COLOR);
		viewGroup.addView(blackLayout);
		menuContent = new MuseWebView(context);

		menuContent.setVerticalScrollBarEnabled(false);
		menuContent.setHorizontalScrollBarEnabled(true);

		menuContent.setVisibility(View.VISIBLE);

		Point size = MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_SIZE);
		
		// Portrait swaps the axes: with a scaled size of 1000 by 600, portrait gives 510 wide by
		// 850 tall and landscape gives 850 by 510.
		int webViewWidth = (int)(size.y * 0.85);
		int webViewHeight = (int)(size.x * 0.85);

		if(Muse.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			webViewWidth = (int)(size.x * 0.85);
			webViewHeight = (int)(size.y * 0.85);
		}

		// 計算webview的左邊界
		int left = (MuseInternal.getScreenWidth() - webViewWidth) / 2;
		// 計算webview的上邊界
		int top = (MuseInternal.getScreenHeight() - webViewHeight) / 2;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				webViewWidth, webViewHeight);

		params.setMargins(left, top, 0, 0);
		menuContent.setLayoutParams(params);

		viewGroup.addView(menuContent);

		// After each load the page scrolls to (1, 1), and platform links reload with device
		// parameters through overrideExtraInfo.
		controller = new MuseWebViewController(menuContent) {
			public void onPageFinished(MuseWebView webView, String url) {
				super.onPageFinished(webView, url);

				webView.scrollTo(1, 1);
			}

			public boolean shouldOverrideLoading(MuseWebView webView, String url, Uri uri) {
				return webView.overrideExtraInfo(url, uri);
			};
		};

		MuseWebView.MuseWebViewClient webViewClient = new MuseWebView.MuseWebViewClient(controller);

		menuContent.setWebViewClient(webViewClient);

		closeBtn = new Button(context);
		closeBtn.setBackgroundResource(MuseInternal.getResourceId(context,"muse_close_normal","drawable"));

		Point closeBtnSize = MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_CLOSE_BTN_SIZE);
		int width = closeBtnSize.x;
		int height = closeBtnSize.y;

		params = new FrameLayout.LayoutParams(width, height);
		
		// With left 115, width 850 and a 60-by-60 button, the button's left edge is 935; a top of
		// 200 gives 170, centring the button on the corner.
		left = (int)(left + webViewWidth - width * 0.5); // 計算位於webview右邊框的距離
		top = (int)(top - height * 0.5); // 計算位於webview上邊框的距離
		
		params.setMargins(left, top, 0, 0);
		closeBtn.setLayoutParams(params);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myLog("closeBtn onClick");
				show();
			}
		});

		// StateListDrawable uses the first matching state set, and the empty set matches any
		// state, so the pressed entry must come first.
		StateListDrawable btnSelector = new StateListDrawable();
		btnSelector
				.addState(
						new int[] { android.R.attr.state_pressed },
						context.getResources()
								.getDrawable(MuseInternal.getResourceId(context,"muse_close_selected","drawable")));
		btnSelector.addState(
				new int[] { },
				context.getResources()
						.getDrawable(MuseInternal.getResourceId(context,"muse_close_normal","drawable")));

		closeBtn.setBackgroundDrawable(btnSelector);
		viewGroup.addView(closeBtn);
	}

	/**
	 * Muse自己的Handler
	 * 
	 * @param runnable
	 *            要執行動作，宣告成Runnable物件
	 */
	public void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs at once, before this method returns; on other
		// threads it is queued.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * 將viewGroup附加到ViewGroup
	 * 
	 * @param parent
	 */
	public void attachToLayout(ViewGroup parent) {
		myLog("attachToLayout");

		// A view may have only one parent and addView throws if it already has one, so the overlay
		// leaves any old parent first.
		detach();

		parent.addView(viewGroup);

		currentParent = parent;

		requestLayout();
	}

	/**
	 * 新增Activity内容概述
	 * 
	 * @param parent
	 */
	public void addToContentView(Activity parent) {
		myLog("addToContentView");

		detach();

		parent.addContentView(viewGroup, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		currentParent = parent;

		requestLayout();
	}

	public void requestLayout() {
		myLog("requestLayout");

		ViewParent parent = viewGroup.getParent();
		if (parent != null) {
			parent.requestLayout();
		}

		viewGroup.forceLayout();
		viewGroup.requestLayout();
		viewGroup.invalidate();
	}

	/**
	 * 移除ViewGroup裡的物件
	 */
	public void detach() {
		myLog("detach");

		ViewGroup parent = (ViewGroup) viewGroup.getParent();
		if (parent != null) {
			parent.removeView(viewGroup);
		}

		currentParent = null;
	}

	public void show() {
		myLog("show");

		runOnUiThread(new Runnable() {

			public void run() {
				viewGroup.setVisibility(View.VISIBLE);
				requestLayout();

				refresh();
			}
		});
	}

	public void hide() {
		myLog("hide");

		runOnUiThread(new Runnable() {
			public void run() {
				myLog("[hide] run");

				// Loading about:blank directly on the web view stops the current page before the
				// overlay is hidden.
				controller.getWebView().loadUrl("about:blank");
				viewGroup.setVisibility(View.INVISIBLE);
			}
		});
	}

	public boolean isVisible() {
		return viewGroup.getVisibility() == View.VISIBLE;
	}

	public void refresh() {
		// With queue [a, b], the first call loads a and leaves [b], the second loads b, and the
		// third finds the queue empty and hides; remove drops the first equal entry, which is the
		// head.
		if(!newsUrlList.isEmpty())
		{
			newsUrl = newsUrlList.get(0);
			controller.loadUrl(newsUrl);
			newsUrlList.remove(newsUrl);
		}
		else
			hide();
		
	}

	public void pushParent() {
		myLog("pushParent");

		// The parent is held weakly, so a saved activity or layout can be collected; popParent
		// then detaches instead.
		attachments.push(new AttachmentInfo(currentParent, isVisible()));
	}

	public void popParent() {
		myLog("popParent");

		boolean addedToParent = false;

		AttachmentInfo attachInfo = null;
		// An empty stack leaves this null, which leads to detach.
		try {
			attachInfo = attachments.pop();
		} catch (EmptyStackException e) {
		}

		if (attachInfo != null) {
			Object parent = attachInfo.parent.get();
			if (parent instanceof Activity) {
				addToContentView((Activity) parent);
				addedToParent = true;
			} else if (parent instanceof ViewGroup) {
				attachToLayout((ViewGroup) parent);
				addedToParent = true;
			}
		}

		if (addedToParent) {
			// show also takes the next queued URL, so restoring a visible overlay advances the
			// queue.
			if (attachInfo.visible) {
				show();
			} else {
				hide();
			}
		} else {
			detach();
		}
	}

	public void setNewsPage(JSONArray newsUrls) {
		myLog("setNewsPage : " + newsUrls);
		
		String url;
		int newsUrlsLen = newsUrls.length();
		for(int i = 0; i < newsUrlsLen; i++) {
			url = newsUrls.optString(i);
			// Empty strings are skipped, as in the single-URL overloads.
			if(url.length() > 0)
				newsUrlList.add(url);
		}
	}
	
	public void setNewsPage(String url) {
		myLog("setNewsPage : " + url);
		
		if(url.length() > 0)
			newsUrlList.add(url);
	}
	
	/**
	 * 設定新手教學的Url
	 * @param url
	 * @param term
	 */
	public void setNewsPage(String url, String term) {
		//設定URL
		myLog("setNewsPage : " + url);
		
		if(url.length() > 0) {
			// term is appended as given, with no separator added.
			newsUrlList.add(url + term);
		}
	}

	private void myLog(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Stores the weakly held parent and whether the overlay was visible.
	 */
	private static class AttachmentInfo {
		public WeakReference<Object> parent;
		public boolean visible;

		AttachmentInfo(Object parent, boolean visible) {
			this.parent = new WeakReference<Object>(parent);
			this.visible = visible;
		}
	}
}
