/*
 * Handles a return-to-game URI by its whole query: StartGame copies login values from the URI
 * fragment into the shared MuseInternal state before signalling game start, GetAward forwards to
 * Muse, and any other non-null query returns to the game.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import java.util.Map;

public class ToGameCommand implements Command{
	private static final String TAG = "ToGameCommand";

	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		Log.e(TAG+"-uri", ""+uri);

		String query = uri.getQuery();
		
		Log.e(TAG+"-uri.getQuery", ""+query);

		if( query == null ){
			Log.e(TAG, "Can't find query.");
		}
	    else if( query.equalsIgnoreCase("StartGame") ){
			// The fragment is read still encoded and split by CommandExecutor.parseParameter; each
			// key, e.g. sn or gn, is applied only when present, so absent keys keep their earlier
			// values.
			String fragment = uri.getEncodedFragment();
			Log.v(TAG, "fragment = " + fragment);
			if( fragment != null ){
				MuseInternal muse = MuseInternal.getInstance();
				Map<String, String> paramMap = CommandExecutor.parseParameter(fragment);
				
				String ExtraInfo = paramMap.get("ExtraInfo");
				if( ExtraInfo != null ){
					muse.setLoginExtraInfo( ExtraInfo );
				}

				String LCCode = paramMap.get("LCCode");
				if( LCCode != null ){
					muse.setLoginToken( LCCode );
				}
				
				String BtnNumber = paramMap.get("BtnNumber");
				
				if( !MuseInternal.isNullOrEmpty(BtnNumber) ){
					muse.setMenuBarBtnNum(Integer.valueOf(BtnNumber));			
				}
				
				String sn = paramMap.get("sn");
				if( sn != null ){
					muse.setServerNo( sn );
				}
				
				String gn = paramMap.get("gn");
				if( gn != null ){
					muse.setGroupNo( gn );
				}
				
			}
			// Runs even without a fragment, so the game starts with whatever login state was
			// already set.
			MuseInternal.onStartGame();
	    }else if( query.equalsIgnoreCase("GetAward") ){
	    	Muse.onGetAward();
	    }
	    else{
	    	MuseInternal.onBackToGame();
	    }

	}


}
