/*
 * Lets the web page read, write or inspect a named file through MuseInternal. Query m picks
 * exactly one mode from r, w and i, and fn names the file; read and information modes send a JSON
 * string back by calling the JavaScript function named in cb. Write mode needs the content in ct
 * and reports nothing back.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class FileCommand implements Command
{
    private static final String TAG = "FileCommand";
    @Override
    public void execute(MuseWebViewController webView, Uri uri)
    {
        String mode = uri.getQueryParameter("m");
        if(mode == null)
        {
            Log.e(TAG, "could not found mode in query, query = " + uri.getQuery());
            return;
        }
        
        String filename = uri.getQueryParameter("fn");
        if(filename == null)
        {
            Log.e(TAG, "could not found filename in query, query = " + uri.getQuery());
            return;
        }
        
        // Mode letters are found anywhere in m, so other characters are ignored; 'rb' still counts
        // as read.
        boolean read = mode.indexOf("r") == -1 ? false : true;
        boolean write = mode.indexOf("w") == -1 ? false : true;
        boolean information = mode.indexOf("i") == -1 ? false : true;
        
        // exactly one of r, w, i gives 2; none gives 0, more than one gives 3
        int modeCount = 0;
        
        modeCount += ((read || write) == false) ? 0 : 1;
        modeCount += ((read || information) == false) ? 0 : 1;
        modeCount += ((write || information) == false) ? 0 : 1;
        
        // For example 'rw' gives 3 and an empty or 'x' mode gives 0, both rejected before any file
        // access.
        if(modeCount <= 0 || modeCount > 2)
        {
            Log.e(TAG, "mode type doesn't support, query = " + uri.getQuery());
            return;
        }
        
        if(read == true)
        {
            String callback = uri.getQueryParameter("cb");
            if(callback == null)
            {
                Log.e(TAG, "could not found callback name in query, query = " + uri.getQuery());
                return;
            }
            
            String content = "";
            content = MuseInternal.getInstance().readFile(filename);
            // A null from readFile is sent as empty content, so the page gets Name and Content
            // either way.
            if(content == null)
                content = "";
            
            try 
            {
                JSONObject info = new JSONObject();
                info.put("Name", filename);
                info.put("Content", content);
                // The JSON text is escaped with escapeForScript because it is embedded inside a
                // single-quoted script literal.
                webView.executeJavascript(callback + "('" + MuseWebViewController.escapeForScript(info.toString()) + "')");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                Log.e(TAG, "could not get file infomations. fileName:" + filename);
                // On a JSON failure the page gets the string 'null' so its callback still runs.
                webView.executeJavascript(callback + "('null')");
            }
            
           
        }
        else if(write == true) 
        {
            String content = uri.getQueryParameter("ct");
            if(content == null)
            {
                Log.e(TAG, "could not found content in query, query = " + uri.getQuery());
                return;
            }
            
            // Write mode has no callback; the page gets no confirmation.
            MuseInternal.getInstance().writeFile(filename, content);
        }
        else if(information == true)
        {
            String callback = uri.getQueryParameter("cb");
            if(callback == null)
            {
                Log.e(TAG, "could not found callback name in query, query = " + uri.getQuery());
                return;
            }
            
            JSONObject info = MuseInternal.getInstance().getFileInformation(filename);
            // The information object comes from MuseInternal and is escaped the same way as in
            // read mode.
            webView.executeJavascript(callback + "('" + MuseWebViewController.escapeForScript(info.toString()) + "')");
        }
        else 
        {
            Log.e(TAG, "unknow mode.");
        }
        
    }
}
