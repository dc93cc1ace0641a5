/*
 * Answers a web page's query about which apps are installed on the device and reports back by
 * calling the JavaScript function named in cb. Query pn holds either one package name or a JSON
 * array of them; both pn and cb are required, and without either the command only logs. Lookups go
 * through MuseInternal.hasAppInstalled.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckIsAppInstalledCommand implements Command
{
    private static final String TAG = "CheckIsAppInstalledCommand";
    @Override
    public void execute(MuseWebViewController webView, Uri uri)
    {
        String packageName = uri.getQueryParameter("pn");
        if(packageName == null)
        {
            Log.e(TAG, "could not found package name in query, query = " + uri.getQuery());
            return;
        }
        
        String callback = uri.getQueryParameter("cb");
        if(callback == null)
        {
            Log.e(TAG, "could not found callback name in query, query = " + uri.getQuery());
            return;
        }
        
        // Input for package names, e.g.: ["com.example.app", "com.whatsapp", "com.facebook.katana"]
        if(packageName.startsWith("["))
        {
            try
            {
                // pn began with a bracket, so it is parsed as a JSON array; anything else goes to
                // the single-name branch below.
                JSONArray jsonArray = new JSONArray(packageName);
                JSONObject installedApps = new JSONObject();
                
                int number = jsonArray.length();
                for(int i = 0; i < number; ++i) 
                {
                    packageName = jsonArray.optString(i);
                    // Empty entries are skipped, and a name listed twice ends up as one key.
                    if(packageName.length() > 0)
                    {
                        boolean isAppInstalled = MuseInternal.getInstance().hasAppInstalled(packageName);
                        if(isAppInstalled == true)
                            installedApps.put(packageName, 1);
                        else
                            installedApps.put(packageName, 0);
                    }
                }
                // e.g.: {"com.example.app": 1, "com.whatsapp": 1}
                Log.v(TAG, "result = " + installedApps.toString());
                // The whole result object is passed as one single-quoted string argument.
                String cmd = callback + "('" + installedApps.toString() + "')";
                webView.executeJavascript(cmd);
            }
            catch(JSONException e)
            {
                // On a parse failure the callback is not called.
                e.printStackTrace();
                Log.e(TAG, "could not parse package names");                
            }
        }
        else 
        {
            boolean isAppInstalled = MuseInternal.getInstance().hasAppInstalled(packageName);
            int retVal = (isAppInstalled == true) ? 1 : 0;
            // The single form passes a bare number, e.g. cb(1) when installed and cb(0) otherwise.
            String cmd = callback + "(" + retVal + ")";
            webView.executeJavascript(cmd);
        }
    }
}
