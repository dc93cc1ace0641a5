/*
 * Builds a full-size coloured layer with a single drawable image placed at a given size and
 * offset. It uses the same attach, show/hide and push/pop parent scheme as the news overlay. It
 * has no page queue, so show only makes it visible and lays it out.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class ImgPageLayer {
	private static final String TAG="ImgPageLayer";
	private FrameLayout viewGroup;
	private ImageView img;
	private Handler handler = new Handler();

	/**
	 * imgName is looked up as a drawable resource. w and h size the image in pixels, x and y are
	 * its left and top margins, and color fills the whole layer behind it.
	 */
	public ImgPageLayer(Context context,String imgName,int w,int h,int x,int y,int color) {
		
		myLog("ImgPageLayer w:"+w+", h:"+h+", x:"+x+", y:"+y+", color:"+color);
		viewGroup = new FrameLayout(context);
		viewGroup.setBackgroundColor(color);
		
		img = new ImageView(context);
		img.setBackgroundResource(MuseInternal.getResourceId(context, imgName, "drawable"));

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
		p.setMargins(x, y, 0, 0);
		img.setLayoutParams(p);
		viewGroup.addView(img);


	}

	/**
	 * Posts to the handler bound to the constructing thread when called elsewhere, otherwise runs
	 * the task immediately.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Detaches first because a view can have only one parent.
	 */
	public void attachToLayout(ViewGroup layout) {
		myLog("attachToLayout");
		detach();
		layout.addView(viewGroup);
		currentParent = layout;
		requestLayout();
	}
	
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
			Log.e("requestLayout", "parent != null");
			p.requestLayout();
		}
		viewGroup.forceLayout();
		viewGroup.requestLayout();
		viewGroup.invalidate();
	}
	
	public void detach() {
		myLog("detach");
		ViewGroup p = (ViewGroup) viewGroup.getParent();
		if (p != null) {
			p.removeView(viewGroup);
		}
		currentParent = null;
	}
	
	/**
	 * The Activity or ViewGroup from the last attach call, or null after detach; pushParent saves
	 * it.
	 */
	private Object currentParent;
	public void show() {
		myLog("show");
		runOnUiThread(new Runnable() {
			public void run() {
				viewGroup.setVisibility(View.VISIBLE);
				requestLayout();
			}
		});

	}
	
	public void hide() {
		myLog("hide");
		runOnUiThread(new Runnable() {
			public void run() {
				myLog("[hide] run");
				viewGroup.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public boolean isVisible() {
		return viewGroup.getVisibility() == View.VISIBLE;
	}
	

	/**
	 * Weak reference so a saved Activity can be collected; popParent then detaches instead of
	 * reattaching.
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
	public void pushParent() {
		myLog("pushParent");
		attachments.push(new AttachmentInfo(currentParent, isVisible()));
	}
	
	/**
	 * Reattaches to the saved parent and restores its visibility through show or hide. An empty
	 * stack or a collected parent leaves the layer detached.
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
	
	private void myLog(String msg) {
	}
}
