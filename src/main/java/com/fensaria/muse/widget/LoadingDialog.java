/*
 * Builds a full-screen, non-cancelable dialog whose content fills the window and centres a busy
 * indicator. The constructor picks the indicator by the activity's package name. For
 * com.fensaria.bonus it is a stock ProgressBar; for every other package it is a scaled ring image.
 * For the ring, showing the dialog calls rotate(0), and each rotate step calls rotate again when
 * its animation ends, so the turning keeps going. rotateAngleStart carries the angle from one step
 * to the next.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fensaria.muse.internal.MuseConst;
import com.fensaria.muse.internal.MuseInternal;

/**
 * Full-screen, non-cancelable loading overlay. For package com.fensaria.bonus it shows a stock
 * ProgressBar; for any other package it shows a ring image that turns in fixed 45 degree steps.
 */
public class LoadingDialog extends Dialog
{
	private static final String TAG = "LoadingDialog";
	private View mask;
	private View loadingRing;
	/**
	 * Angle in degrees where the next step begins. It grows by 45 on each step and is never reset,
	 * so it runs 0, 45, 90 and onward past 360.
	 */
	private int rotateAngleStart = 0;
	private final int onceRotateAngle = 45;

	public LoadingDialog(Activity activity)
	{
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		loadingRing = null;
		// The back key cannot cancel the dialog, so it stays until code dismisses it.
		this.setCancelable(false);

		if (!"com.fensaria.bonus".equals(activity.getPackageName()))
		{
			mask = new RelativeLayout(activity);
			loadingRing = new ImageView(activity);

			// The ring's width and height come from the scaled LOADING_RING_SIZE, not from the
			// drawable's own size.
			Point scale = MuseInternal.getScaledSize(MuseConst.LOADING_RING_SIZE);
			int nWidth = scale.x;
			int nHeight = scale.y;

			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(nWidth, nHeight);
			relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			loadingRing.setLayoutParams(relativeLayoutParams);

			// The ring picture is looked up at run time by the drawable name muse_loading.
			loadingRing.setBackgroundResource(MuseInternal.getResourceId(activity, "muse_loading", "drawable"));

			((ViewGroup) mask).addView(loadingRing);
			this.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					// Offset 0 makes the first step start as soon as the dialog appears.
					rotate(0);
				}
			});
		}
		else
		{
			RelativeLayout layout = new RelativeLayout(activity);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// The ProgressBar animates by itself, so this branch sets no show listener and rotate
			// is never started.
			layout.addView(new ProgressBar(activity), layoutParams);
			mask = layout;
		}
		this.setContentView(mask, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// A BitmapDrawable with no bitmap draws nothing. It replaces the theme's window
		// background, so the screen behind shows through around the indicator.
		this.getWindow().setBackgroundDrawable(new BitmapDrawable());
	}

	// Turns the ring one step and schedules the next step when this one ends
	void rotate(int startOffset)
	{
		// The ring is only built for packages other than com.fensaria.bonus, so rotate must stop here
		// when it is absent.
		if (loadingRing == null)
		{
			Log.e(TAG, "loadingRing can't be null!!");
			return;
		}

		AnimationSet animationSet = new AnimationSet(true);
		RotateAnimation ra = new RotateAnimation(rotateAngleStart, rotateAngleStart + onceRotateAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Each step waits startOffset ms and then turns 45 degrees in 1 ms, so the ring jumps in
		// steps rather than spinning smoothly.
		ra.setDuration(1);
		ra.setStartOffset(startOffset);

		animationSet.addAnimation(ra);

		animationSet.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Later steps wait 49 ms, so each step takes about 50 ms and a full turn of 8
				// steps takes about 400 ms.
				rotate(49);
			}
		});

		// The angle is advanced before the animation starts, so the next call begins where this
		// step ends: 0 to 45, then 45 to 90.
		rotateAngleStart += onceRotateAngle;
		loadingRing.startAnimation(animationSet);
	}
}
