package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse 網域的格式為：
 * <br  />
 * {@code <scheme>://<host>/<path>?<query>#<fragment>}
 * <br  />
 * host 代表要執行的動作，例如 muse://sendlog2?p=信件主旨&d=息件內容
 * <br  />
 * sendlog2 為 host，p 為 query，p 為 parameter，信件主旨 為 value
 */
public interface Command
{
	/**
	 * The URI host picks the command. The query parameters carry its arguments.
	 */
	public void execute(MuseWebViewController webView, Uri uri);
}
