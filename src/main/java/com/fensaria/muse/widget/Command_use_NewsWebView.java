/*
 * Builds a dimmed overlay that shows queued news pages one at a time in a web view. The overlay
 * holds a mask layer, a centred web view sized to 85% of a scaled window size, and a close button
 * on the web view's top-right corner. Callers queue URLs with setNewsPage, and show() loads the
 * head of the queue; each close click calls show() again, which loads the next page or hides the
 * overlay once the queue is empty. The attach and detach methods move the overlay between an
 * Activity's content view and any ViewGroup, and pushParent/popParent save and restore that parent
 * and its visibility on a stack.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensaria.muse.Muse;
import com.fensaria.muse.command.AppFlyerCommand;
import com.fensaria.muse.command.CallbackCommand;
import com.fensaria.muse.command.CheckIsAppInstalledCommand;
import com.fensaria.muse.command.CommandExecutor;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import org.json.JSONArray;

public class Command_use_NewsWebView {
	private static final String TAG = "Command_use_NewsWebView";
	/**
	 * Each construction replaces this shared instance. getInstance builds a new one when it is
	 * null, which happens at first use or after SetNull.
	 */
	private static Command_use_NewsWebView instance;
	private Uri imgUri=null;
	/**
	 * Root layer that gets attached and detached. It holds the mask, the web view and the close
	 * button, in that drawing order.
	 */
	private FrameLayout viewGroup;
	/**
	 * Full-size mask added first, so it draws beneath the web view and the button.
	 */
	private FrameLayout blackLayout;
	private MuseWebView menuContent;
	private Button closeBtn;
	/**
	 * A Handler created with no Looper is bound to the looper of the thread running the
	 * constructor, so runOnUiThread reaches the main thread only if the object was built there.
	 */
	private Handler handler=new Handler();
	/**
	 * Snapshot of where the overlay was attached and whether it was visible. The weak reference
	 * lets a saved Activity be collected; popParent then finds no parent and detaches.
	 */
	private static class AttachmentInfo {
		public WeakReference<Object> parent;
		public boolean visible;

		AttachmentInfo(Object parent, boolean visible) {
			this.parent = new WeakReference<Object>(parent);
			this.visible = visible;
		}
	}

	/**
	 * The Activity or ViewGroup from the last attach call, or null after detach; pushParent
	 * records it.
	 */
	private Object currentParent;
	private String newsUrl="";
	private MuseWebViewController controller;
	/**
	 * FIFO queue of pages still to show. refresh takes index 0, and a close click advances it.
	 */
	private ArrayList<String> newsUrlList;
	protected CommandExecutor commandExecutor = new CommandExecutor();
	public Command_use_NewsWebView(Context context) {
		
		instance = this;
		myLog("Command_use_NewsWebView");
		newsUrlList=new ArrayList<String>();

		viewGroup = new FrameLayout(context);
		blackLayout = new FrameLayout(context);
		blackLayout.setBackgroundColor(MuseConst.MASK_COLOR);
		viewGroup.addView(blackLayout);
		menuContent = new MuseWebView(context);
		menuContent.setVerticalScrollBarEnabled(false);
		menuContent.setHorizontalScrollBarEnabled(true);
		menuContent.setVisibility(View.VISIBLE);

		// Replaces the page's JavaScript dialogs with AlertDialogs on the current activity. They
		// are non-cancelable, so the JsResult is settled only by a button, and returning true
		// tells the WebView the dialog is handled.
		menuContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, final String message,
					final JsResult result) {
				try {
					new AlertDialog.Builder(Muse.getCurrentActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whitch) {
											result.confirm();
										}
									}).setCancelable(false).create().show();
				} catch (WindowManager.BadTokenException e) {
					// The activity window is no longer valid, so the message and URL are reported
					// to the counter service and the result is cancelled, so the page script does
					// not wait forever.
					MuseInternal.postCounterSevice(MuseConst.PCS_KEY_OJA,message+"_"+url);
					result.cancel();
				}
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				try {
					new AlertDialog.Builder(Muse.getCurrentActivity())
							.setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whitch) {
									result.confirm();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whitch) {
									result.cancel();
								}
							}).setCancelable(false).create().show();
				} catch (WindowManager.BadTokenException e) {
					result.cancel();
				}
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {
				LayoutParams lp;
				// Prompt body is a vertical layout with the message above an edit field prefilled
				// with defaultValue. OK returns the edited text through confirm(String).
				LinearLayout layout = new LinearLayout(Muse.getCurrentActivity());
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				layout.setLayoutParams(lp);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView text = new TextView(Muse.getCurrentActivity());
				text.setText(message);
				text.setTextSize(20);
				layout.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
				final EditText edit = new EditText(Muse.getCurrentActivity());
				edit.setText(defaultValue);
				LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				editLp.setMargins(0, 10, 0, 10);
				layout.addView(edit, editLp);
				new AlertDialog.Builder(Muse.getCurrentActivity())
						.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whitch) {
								result.confirm(edit.getText().toString());
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whitch) {
								result.cancel();
							}
						}).setCancelable(false).create().show();

				return true;
			}
		});

		// Portrait takes width from size.y and height from size.x, while landscape uses them as
		// given, both scaled by 0.85. For size (1000, 600): portrait gives w=510 and h=850,
		// landscape gives w=850 and h=510.
		Point size = MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_SIZE);
		int w = (int) (size.y * 0.85);
		int h = (int) (size.x * 0.85);
		if(Muse.getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE){
			w = (int) (size.x * 0.85);
			h = (int) (size.y * 0.85);
		}
		// Margins centre the web view. For a 1080-wide screen and w=510, left = (1080-510)/2 =
		// 285.
		int left = (MuseInternal.getScreenWidth() - w) / 2;
		int top = (MuseInternal.getScreenHeight() - h) / 2;
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
		p.setMargins(left, top, 0, 0);
		menuContent.setLayoutParams(p);
		viewGroup.addView(menuContent);

		// One loading dialog is shared by both page callbacks: shown when a page starts and
		// dismissed when it finishes.
		final LoadingDialog loadingDialog = new LoadingDialog(Muse.getCurrentActivity());

		controller = new MuseWebViewController(menuContent) {
			@Override
			public void onPageStarted(MuseWebView view, String url) {
				MuseInternal.getInstance().LogV(TAG, "[onPageStarted] url = " + url);
				// Calls the overriding onPageFinished through the controller field first, which
				// dismisses any showing dialog, runs the base finish handling and scrolls to
				// (1,1). Only then does it show the loading dialog for the new page.
				controller.onPageFinished(menuContent, url);
				loadingDialog.show();
			}

			@Override
			public void onPageFinished(MuseWebView view, String url) {
				MuseInternal.getInstance().LogV(TAG, "[onPageFinished] url = " + url);
				loadingDialog.dismiss();
				super.onPageFinished(menuContent, url);
				view.scrollTo(1, 1);
			}

			@Override
			public boolean shouldOverrideLoading(MuseWebView view, String url, Uri uri) {
				// URL interception is handed to the web view's overrideExtraInfo.
				return view.overrideExtraInfo(url, uri);
			}
		};

		// Each string is the key the client maps to its command object. Changing a key changes
		// which page requests reach that command.
		MuseWebView.MuseWebViewClient webViewClient = new MuseWebView.MuseWebViewClient(controller);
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
		webViewClient.registerCommand("ToFbLogin",new ToFbLoginCommand());
		webViewClient.registerCommand("ToMuseSDK",new ToMuseSDKCommand());
        webViewClient.registerCommand("Iab", new IabCommand());
        webViewClient.registerCommand("IabVerified", new IabVerifiedCommand());
        webViewClient.registerCommand("PayCenter_GTW", new PayCenter_GTWCommand());
		webViewClient.registerCommand("AppFlyer", new AppFlyerCommand());

		menuContent.setWebViewClient(webViewClient);

		closeBtn = new Button(context);
		closeBtn.setBackgroundResource(MuseInternal.getResourceId(context, "muse_close_normal", "drawable"));
		Point closeBtnSize = MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_CLOSE_BTN_SIZE);
		int width = closeBtnSize.x;
		int height = closeBtnSize.y;
		p = new FrameLayout.LayoutParams(width, height);
		// Centres the button on the web view's top-right corner. With left=285, w=510, top=240 and
		// a 60x60 button: left = 285+510-30 = 765 and top = 240-30 = 210.
		left = (int) (left + w - (width *0.5)); 
		top = (int) (top - (height * 0.5));
		p.setMargins(left, top, 0, 0);
		closeBtn.setLayoutParams(p);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLog("closeBtn onClick");
				// The callback is reported before show() advances the queue, so the listener runs
				// while the current page is still loaded.
				Muse.onCallback("ClickCloseButton", "");
				// shows the next queued page, or hides when none is left
				show();
			}
		});
		// StateListDrawable uses the first matching state set. The pressed entry must therefore
		// come before the empty set, which matches every state.
		StateListDrawable btnSelector = new StateListDrawable();
		btnSelector.addState(new int[] { android.R.attr.state_pressed }, context.getResources()
				.getDrawable(
						MuseInternal.getResourceId(context, "muse_close_selected", "drawable")));

		btnSelector.addState(new int[] {}, context.getResources().getDrawable(
				MuseInternal.getResourceId(context, "muse_close_normal", "drawable")));
		closeBtn.setBackgroundDrawable(btnSelector);
		// Added last so it draws above the web view.
		viewGroup.addView(closeBtn);
	}

	/**
	 * Lazily creates the overlay with the current activity as its context when none exists.
	 */
	public static Command_use_NewsWebView getInstance() {
		if(instance == null){
			Log.e("instance == null", "instance == null");
			instance = new Command_use_NewsWebView(Muse.getCurrentActivity()); 
		}	
		return instance;
	}

	/**
	 * Runs the task at once on the main thread, otherwise posts it. Calls from other threads
	 * return before the views change.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * A view can have only one parent, and addView throws IllegalStateException otherwise, so the
	 * overlay is detached before being added.
	 */
	public void attachToLayout(ViewGroup layout) {
		myLog("attachToLayout");
		detach();
		layout.addView(viewGroup);
		currentParent = layout;
		requestLayout();
	}

	/**
	 * Fills the activity's content area and records the activity as the parent that pushParent
	 * will save.
	 */
	public void addToContentView(Activity activity) {
		myLog("addToContentView");
		detach();
		activity.addContentView(viewGroup, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		currentParent = activity;
		requestLayout();
	}

	public void requestLayout() {
		myLog("requestLayout");
		ViewParent p = viewGroup.getParent();
		if (p != null) {
			p.requestLayout();
		}
		viewGroup.forceLayout();
		viewGroup.requestLayout();
		viewGroup.invalidate();
	}

	public void detach() {
		myLog("detach");
		// The parent is assumed to be a ViewGroup; any other ViewParent type would throw
		// ClassCastException here.
		ViewGroup p = (ViewGroup) viewGroup.getParent();
		if (p != null) {
			p.removeView(viewGroup);
		}
		currentParent = null;
	}

	/**
	 * Makes the overlay visible, then refresh loads the next queued page. If the queue is empty,
	 * refresh calls hide, so the overlay ends up hidden.
	 */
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
				// A NeedCleanWeb value of 0 or 2 blanks the page. The flag is reset to 0 at the
				// end, so the next hide blanks again unless another value is set in between.
				if((MuseInternal.getInstance().getNeedCleanWeb() == 0)
						|| (MuseInternal.getInstance().getNeedCleanWeb() == 2)){
					myLog("[hide] and controller load about:blank");
					controller.getWebView().loadUrl("about:blank");
				}
				Log.e("getNeedCleanWeb()", "NeedCleanWeb=" + MuseInternal.getInstance().getNeedCleanWeb());
				viewGroup.setVisibility(View.INVISIBLE);
				if(viewGroup != null){
					Log.e("viewGroup", "viewGroup is not null");
				}else
					Log.e("viewGroup", "viewGroup is null");
				if(instance != null){
					Log.e("instance", "instance is not null");
				}else
					Log.e("instance", "instance is null");
				
				MuseInternal.getInstance().setNeedCleanWeb(0);
			}
		});
	}

	public boolean isVisible() {
		return viewGroup.getVisibility() == View.VISIBLE;
	}

	/**
	 * Sets visibility directly, with no thread hop, queue change or page clearing, unlike show and
	 * hide.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			viewGroup.setVisibility(View.VISIBLE);
		} else {
			viewGroup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Takes the head of the queue; remove(Object) drops the first equal string, which is that
	 * head. Queue [a, b]: loads a and leaves [b]; the next call loads b; the call after that
	 * hides.
	 */
	public void refresh() {
		if (!newsUrlList.isEmpty()) {
			newsUrl = newsUrlList.get(0);
			MuseInternal.getInstance().LogE(TAG,"newsUrl="+newsUrl);
			controller.loadUrl(newsUrl);
			newsUrlList.remove(newsUrl);
		}
		else{
			hide();
		}
	}

	private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();

	public void pushParent() {
		myLog("pushParent");
		// If nothing is attached, the saved parent is null and a later popParent only detaches.
		attachments.push(new AttachmentInfo(currentParent, isVisible()));
	}

	/**
	 * An empty stack is ignored and treated like a lost parent, so the overlay is detached.
	 * Restoring a visible state goes through show(), which also loads the next queued page or
	 * hides if none is left.
	 */
	public void popParent() {
		myLog("popParent");
		boolean attached = false;
		AttachmentInfo info = null;

		try {
			info = attachments.pop();
		} catch (EmptyStackException e) {
		}

		if (info != null) {
			Object p = info.parent.get();
			if (p instanceof Activity) {
				addToContentView((Activity) p);
				attached = true;
			} else if (p instanceof ViewGroup) {
				attachToLayout((ViewGroup) p);
				attached = true;
			}
		}
		if (attached) {
			if (info.visible) {
				show();
			} else {
				hide();
			}
		} else {
			detach();
		}
	}

	/**
	 * Appends every non-empty entry to the end of the queue; pages already queued are kept.
	 */
	public void setNewsPage(JSONArray urlJson) {
		myLog("setNewsPage : " + urlJson);
		int length = urlJson.length();
		for (int i = 0; i < length; ++i) {

			String urls = urlJson.optString(i);
			if (urls.length() > 0)
				newsUrlList.add(urls);
			
		}
	}
	
	/**
	 * An empty URL is ignored; a null URL throws NullPointerException at length().
	 */
	public void setNewsPage(String url) {
		MuseInternal.getInstance().LogD(TAG, "setNewsPage url: " + url);
		if (url.length() > 0)
			newsUrlList.add(url);
	}
	
	/**
	 * Joins data to url with no separator, so the caller supplies it: "page" with "?id=1" queues
	 * "page?id=1". Only url is checked, so an empty url drops the whole entry.
	 */
	public void setNewsPage(String url,String data) {
		myLog("setNewsPage : " + url);
		if (url.length() > 0)
			newsUrlList.add(url+data);
	}
	

	/**
	 * Posts straight to the web view without using the queue or changing visibility.
	 */
	public void postUrl(String url, String data) {
		MuseInternal.getInstance().LogD(TAG, "[postUrl] url = " + url + ", data = " + data);
		controller.postUrl(url, data);
	}
	
	public void loadUrl(String url) {
		MuseInternal.getInstance().LogD(TAG, "[loadUrl] url = " + url);
		// escape so the url stays inside the quoted script string
		String escaped = MuseWebViewController.escapeForScript(String.valueOf(url));
		// Navigates by running script in the current page rather than a direct load.
		// String.valueOf turns a null url into the text "null".
		controller.loadUrl("javascript:location.href='" + escaped + "'");
	}
	
	/**
	 * Blanks the page without hiding the overlay or touching the NeedCleanWeb flag.
	 */
	public void cleanWebView(){
		controller.getWebView().loadUrl("about:blank");
	}
	
	/**
	 * Clears only the static reference; the views stay attached, and the next getInstance builds a
	 * second overlay.
	 */
	public void SetNull(){
		Log.e("SetNull", "SetNull");
		instance = null;
	}

	public MuseWebViewController getController() {
		return controller;
	}

	private void myLog(String msg) {
		Log.v(TAG, msg);
	}
	
	public void removeCloseButton(){
		viewGroup.removeView(closeBtn);
	}
	
	/**
	 * Throws IllegalStateException if the button is still in the layout, so pair it with
	 * removeCloseButton.
	 */
	public void addCloseButton(){
		viewGroup.addView(closeBtn);
	}
}
