/*
 * Handles a loading request by turning on the web view controller's progress display.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

public class LoadingCommand implements Command {

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		controller.showProgress(true);
	}


}
