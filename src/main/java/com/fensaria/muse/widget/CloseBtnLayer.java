/*
 * Holds a close button inside a FrameLayout that can be moved between an Activity's content view
 * and any ViewGroup. Each attach method detaches first and records the new parent in
 * currentParent. pushParent saves that parent and the current visibility on a stack, and popParent
 * reattaches to the saved parent and restores its visibility. show and hide go through
 * runOnUiThread so they can be called from other threads.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class CloseBtnLayer
{
	private static final String TAG = "CloseBtnLayer";
	private FrameLayout viewGroup;
	private Button closeBtn;
	private Object currentParent;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * this object; runOnUiThread queues off-main calls there.
	 */
	private Handler handler = new Handler();
	private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();
	
	/**
	 * left and top become the button's top-left margins inside the frame, and the size comes from
	 * getBtnSize.
	 */
	public CloseBtnLayer(Context context, int left, int top, View.OnClickListener clickListener)
	{
		myLog("NewsWebView");
		
		viewGroup = new FrameLayout(context);
		closeBtn = new Button(context);
		closeBtn.setBackgroundResource(MuseInternal.getResourceId(context, "muse_close_normal", "drawable"));
		
		Point btnSize = getBtnSize();
		int btnWidth = btnSize.x;
		int btnHeight = btnSize.y;
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(btnWidth, btnHeight);
		
		int btnLeft = left, btnTop = top;
		closeParams.setMargins(btnLeft, btnTop, 0, 0);
		closeBtn.setLayoutParams(closeParams);
		closeBtn.setOnClickListener(clickListener);
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry and the empty state set matches every state; this selector replaces the background
		// set earlier.
		StateListDrawable btnSelector = new StateListDrawable();
		btnSelector.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(MuseInternal.getResourceId(context, "muse_close_selected", "drawable")));
		btnSelector.addState(new int[] {}, context.getResources().getDrawable(MuseInternal.getResourceId(context, "muse_close_normal", "drawable")));
		closeBtn.setBackgroundDrawable(btnSelector);
		viewGroup.addView(closeBtn);
	}
	
	public void runOnUiThread(Runnable run)
	{
		if(Thread.currentThread() != Looper.getMainLooper().getThread())
			handler.post(run);
		else
			run.run();
	}
	
	public void attachToLayout(ViewGroup layout)
	{
		myLog("attachToLayout");
		// A view can have only one parent, so it is removed from any previous one before addView.
		detach();
		layout.addView(viewGroup);
		currentParent = layout;
		requestLayout();
	}
	
	public void addToContentView(Activity parent)
	{
		myLog("addToContentView");
		detach();
		// The frame fills the content area, so the button's margins place it relative to that
		// area's top-left corner.
		parent.addContentView(viewGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		currentParent = parent;
		requestLayout();
	}
	
	public void requestLayout()
	{
		myLog("requestLayout");
		ViewParent parent = viewGroup.getParent();
		if(parent != null)
			parent.requestLayout();
		viewGroup.forceLayout();
		viewGroup.requestLayout();
		viewGroup.invalidate();
	}
	
	public void detach()
	{
		myLog("detach");
		ViewGroup parent = (ViewGroup)viewGroup.getParent();
		if(parent != null)
			parent.removeView(viewGroup);
		currentParent = null;
	}
	
	public void show()
	{
		myLog("show");
		runOnUiThread(new Runnable() {
			public void run()
			{
				viewGroup.setVisibility(View.VISIBLE);
				requestLayout();
			}
		});
	}
	
	public void hide()
	{
		myLog("hide");
		runOnUiThread(new Runnable() {
			public void run()
			{
				myLog("[hide] run");
				viewGroup.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public boolean isVisible()
	{
		return viewGroup.getVisibility() == View.VISIBLE;
	}
	
	public static Point getBtnSize()
	{
		return MuseInternal.getScaledSize(MuseConst.WEB_WINDOW_CLOSE_BTN_SIZE);
	}
	
	/**
	 * The weak parent reference lets a saved Activity or layout be collected; popParent then gets
	 * null and detaches.
	 */
	private static class AttachmentInfo
	{
		public WeakReference<Object> parent;
		public boolean visible;
		
		AttachmentInfo(Object parent, boolean visible)
		{
			this.parent = new WeakReference<Object>(parent);
			this.visible = visible;
		}
	}
	
	public void pushParent()
	{
		myLog("pushParent");
		// currentParent is null when the layer is not attached, and popping such an entry detaches
		// it.
		attachments.push(new AttachmentInfo(currentParent, isVisible()));
	}
	
	public void popParent()
	{
		myLog("popParent");
		boolean attached = false;
		AttachmentInfo info = null;
		try
		{
			// Popping an empty stack is caught and treated like a missing parent, so the layer
			// ends up detached.
			info = attachments.pop();
		}
		catch(EmptyStackException e)
		{
		}
		if(info != null)
		{
			Object obj = info.parent.get();
			if(obj instanceof Activity)
			{
				addToContentView((Activity)obj);
				attached = true;
			}
			else if(obj instanceof ViewGroup)
			{
				attachToLayout((ViewGroup)obj);
				attached = true;
			}
		}
		// Visibility is restored only after reattaching; show also requests a layout, while hide
		// only sets INVISIBLE.
		if(attached)
		{
			if(info.visible)
				show();
			else
				hide();
		}
		else
			detach();
	}
	
	// Logging is disabled
	private void myLog(String log)
	{
	}
}
