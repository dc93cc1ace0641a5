/*
 * Starts the Muse SDK when the activity is created, asks it to log in from inside the
 * initialization callback, and forwards each lifecycle, result, permission, intent, state and
 * configuration event to the matching static Muse method. Login is requested once initialization
 * reports back, whatever its result or error, and both outcomes are only logged under the
 * GreatQueen tag.
 */
package com.fensaria.greatqueen.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;

/**
 * The game's main activity: initializes the Muse SDK, logs in when it is ready, and hands the
 * SDK the activity's lifecycle.
 */
public class MainActivity extends Activity {

	private static final String TAG = "GreatQueen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Muse.initialize(this, new Muse.IInitializeCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error) {
				Log.v(TAG, "onInitialize result:" + result + ", error:" + error);
				// Nested in the initialize callback so login never starts before the SDK has
				// answered the initialize call.
				Muse.doLogin(new Muse.IDoLoginCallback() {
					@Override
					public void onComplete(CancelableResult result, Error error) {
						Log.v(TAG, "onLogin result:" + result + ", error:" + error);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Muse.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Muse.onPause();
	}

	@Override
	protected void onDestroy() {
		// The SDK is torn down before the activity's own teardown, the reverse of the other
		// handlers, which call super first.
		Muse.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK returns true when it consumed the result, so the activity's default handling
		// sees only results the SDK did not claim.
		if (!Muse.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Muse.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one, not the launch
		// intent.
		setIntent(intent);
		Muse.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Muse.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Muse.onConfigurationChanged(newConfig);
	}
}
