/*
 * Hands the PN query value, a package name, to prepareLaunchApp. A missing value does nothing, and
 * a package the PackageManager cannot find is caught as NameNotFoundException and only logged as a
 * warning.
 */
package com.fensaria.muse.command;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class ToAppCommand implements Command {
	private static final String TAG = "ToAppCommand";
	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		String packageName = uri.getQueryParameter("PN");
		MuseInternal.getInstance().LogV(TAG, "pn = " + packageName);
		if (packageName != null) {
			try {
				MuseInternal.getInstance().prepareLaunchApp(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "could not find app with package name " + packageName);
			}
		}
	}

}
