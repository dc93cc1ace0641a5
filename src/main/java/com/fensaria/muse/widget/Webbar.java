/*
 * A menu bar that shows a web page: a FrameLayout holding one MuseWebView, which loads the URL
 * that MuseInternal gives for the web bar. The constructor builds the view, registers named
 * commands on its web client and loads the page straight away. attachToLayout and addToContentView
 * each detach first and then record currentParent. pushParent saves that parent and the current
 * visibility on a stack, and popParent restores the newest entry, or detaches when that entry's
 * parent is gone. show and hide run their work on the main thread, and onPause and onResume call
 * the page's own script functions.
 */
package com.fensaria.muse.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fensaria.muse.command.OpenUrlCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.command.ToBankV2Command;
import com.fensaria.muse.command.ToGameCommand;
import com.fensaria.muse.command.ToMuseSDKCommand;
import com.fensaria.muse.command.ToViewCommand;
import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class Webbar {
    private static final String TAG = "WEBBAR";

    private FrameLayout menuBar;
    private MuseWebView menuContent;
    private MuseWebViewController controller; 
    /**
     * Handler() binds to the Looper of the thread that builds the Webbar, so tasks posted from
     * runOnUiThread reach the main thread only if the object was built there.
     */
    private Handler handler = new Handler();
    private String menubarUrl = "";
    /**
     * Holds the Activity or ViewGroup last attached to, or null after detach; pushParent snapshots
     * this value.
     */
    private Object currentParent;

	/**
	 * Holds the parent weakly, so a stacked entry does not keep an Activity alive; a parent that
	 * has been collected makes popParent detach instead.
	 */
	private static class AttachmentInfo {
		public WeakReference<Object> parent;
		public boolean visible;

		AttachmentInfo(Object parent, boolean visible) {
			this.parent = new WeakReference<Object>(parent);
			this.visible = visible;
		}
	}

	private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();
	
    @TargetApi(16)
    public Webbar(Context context) {
    	menuBar = new FrameLayout(context);

    	initMenuContent(context);
    	
    	menuBar.addView(menuContent);
    	
    	menubarUrl = MuseInternal.getInstance().getWebBarUrl();
    	refresh();
    }

    private void initMenuContent(Context context) {
        menuContent = new MuseWebView(context);
        menuContent.setVerticalScrollBarEnabled(false);
        menuContent.setHorizontalScrollBarEnabled(true);
        menuContent.setVisibility(View.VISIBLE);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                MuseInternal.getLobbyMenuBarHeight()
        );

        menuContent.setLayoutParams(params);
        
		controller = new MuseWebViewController(menuContent) {
						
        	@Override
			public void onPageFinished(MuseWebView view, String url) {
				super.onPageFinished(view, url);
				
				view.scrollTo(1, 1);
			}

			@Override
			public boolean shouldOverrideLoading(MuseWebView view, String url,
					Uri uri) {
				return view.overrideExtraInfo(url, uri);
			}

		};
		
        MuseWebView.MuseWebViewClient client = new MuseWebView.MuseWebViewClient(controller);
        
        // Each string names a command the page can trigger; the client is installed on the view
        // only after every command is registered.
        client.registerCommand("ToURL", new OpenUrlCommand());
        client.registerCommand("ToBank", new ToBankCommand());
        client.registerCommand("ToBankV2", new ToBankV2Command());
        client.registerCommand("ToView", new ToViewCommand());
        client.registerCommand("ToMuseSDK", new ToMuseSDKCommand());
        client.registerCommand("ToGame", new ToGameCommand());
        menuContent.setWebViewClient(client);
    }

    public void runOnUiThread(Runnable task) {
        // On the main thread the task runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
            handler.post(task);
        } else {
            task.run();
        }
    }

    public void attachToLayout(ViewGroup parent) {
    	// A View can have only one parent, and addView throws IllegalStateException for a child
    	// that is still attached, so the bar must be removed first.
    	detach();
        parent.addView(menuBar);
        
        currentParent = parent;        
        requestLayout();
    }

    public void addToContentView(Activity parent) {
    	detach();
        // The frame fills the whole window, while the web view inside it keeps the lobby menu bar
        // height set in initMenuContent.
        parent.addContentView(menuBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        currentParent = parent;        
        requestLayout();
    }
    
    public void requestLayout() {
        ViewParent p = menuBar.getParent();
        if(p != null) {
            p.requestLayout();
        }

    	menuBar.forceLayout();
    	menuBar.requestLayout();
        menuBar.invalidate();
        menuContent.requestLayout();
    }

    public void detach() {
        ViewGroup parent = (ViewGroup) menuBar.getParent();
        if (parent != null) 
            parent.removeView(menuBar);
        
        // Cleared even when the bar had no parent, so a later pushParent stores null.
        currentParent = null;
    }

    public void show() {
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    menuBar.setVisibility(View.VISIBLE);
			    
			    requestLayout();
			    
			    refresh();
			}
		});
    }

    public void hide() {
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    Log.v(TAG,"[hide] run");
			    // INVISIBLE keeps the bar's layout space; isVisible then returns false.
			    menuBar.setVisibility(View.INVISIBLE);
			}
		});
    }

    public boolean isVisible() {
        return (menuBar.getVisibility() == View.VISIBLE);
    }

    public boolean isOpened() {
        return (menuContent.getVisibility() == View.VISIBLE);
    }

    public void refresh() {    	
        controller.loadUrl(menubarUrl);
    }
    
    public void pushParent() {   
    	// When currentParent is null, the stored entry is null, and popping it leads popParent to
    	// detach.
    	attachments.push(new AttachmentInfo(currentParent, isVisible()));
    }
    
    public void popParent() {
        AttachmentInfo info = null;
        boolean hasParent = false;
        try
    	{
    		// An empty stack leaves info null, so popping too often just detaches the bar.
    		info = attachments.pop();
    	}
    	catch(EmptyStackException e) 
    	{
    	}

        if(info!=null)
        {
        	Object parent = info.parent.get();
        	
        	if(parent instanceof Activity)
        	{
        		hasParent = true;
        		addToContentView((Activity)parent);
        	}
        	else if(parent instanceof ViewGroup)
        	{
        		hasParent = true;
        		attachToLayout((ViewGroup)parent);
        	}
        }

        if(hasParent)
        {
        	// show calls refresh inside its own task; the refresh below runs on every path,
        	// including after detach.
        	if(info.visible) show();
        	else hide();
        }
        else
        {
        	detach();
        }
        
        refresh();
    }
    
    
    public void onPause() {
		// These calls reach page functions named onPause and onResume, which the loaded page must
		// define.
		if(controller!=null) 
			controller.executeJavascript("onPause()");
	}

	public void onResume() {
		if(controller!=null) 
			controller.executeJavascript("onResume()");
	}
}
