/*
 * Dispatches muse URIs from the web view to registered Command handlers keyed by the URI host, and
 * offers two static helpers: one splits a query string into a decoded key-value map, the other
 * builds a service URL on the configured server domain. Handlers must be registered before execute
 * is called.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutor
{
	/**
	 * Host name to handler; registering the same key again replaces the earlier handler.
	 */
	private Map<String, Command> commands = new HashMap<String, Command>();
	
	public void execute(MuseWebViewController webView, Uri uri) throws UnsupportedCommandException
	{
		MuseInternal.getInstance().LogE("CommandExecutor-uri", uri + "");
		
		// Only the host selects the handler; path and query are left for the command to read. An
		// unknown host throws with the full URI.
		Command command = commands.get(uri.getHost());
		if(command != null)
			command.execute(webView, uri);
		else
			throw new UnsupportedCommandException(uri.toString()); 
	}
	
	public void register(String key, Command command)
	{
		commands.put(key, command);
	}
	
	public static Map<String, String> parseParameter(String parameterData)
	{
		Log.e("parseParameter", "parseParameter = " + parameterData);
		Map<String, String> map = new HashMap<String, String>();

		// Input without any '=' yields an empty map.
		if(parameterData.contains("=") == false)
			return map;
		
        if(parameterData == null || parameterData.length() == 0)
        {
            String[] parameters = parameterData.split("&");
            int length = parameters.length;
            for(int i = 0; i < length; i++)
            {
                String[] s = parameters[i].split("=");
                
                if(s.length == 2)
                	map.put(Uri.decode(s[0]), Uri.decode(s[1]));
                
                if(s.length == 1)
                	map.put(Uri.decode(s[0]), "");
            }
        }
        else
		{
        	/*
				如果 Value 有有空格的情形, String.split方法, 會出現第三個回數之後, 接在後面的字串
				例如 「ID=CP&Country=55&MerchantCode=XG&ItemNumber=square&Price=1  」的 Key-Value 會是:
				ID = CP
				Country = 55
				MerchantCode = XG
				ItemNumber = square
				Price = 1
				0 = 
				1 = 
				修改成不使用 String.split
				先用 indexOf 找 = 符號位置, 然後用 substring 依規則截取 Key 以及 Value
			*/
        	int nFind = 0;
        	int nParaLengh = 0;
        	String[] parameters = parameterData.split("&");
            int length = parameters.length;
            
            // Each piece splits at its first '=', so later '=' signs stay in the value: 'a=b=c'
            // gives a -> 'b=c', 'k=' gives k -> '', and a bare 'flag' gives flag -> ''; a repeated
            // key keeps the last value.
            for(int i = 0; i < length; i++)
            {           	
            	// key:沒有空格的字串
            	nFind = parameters[i].indexOf("=");
            	nParaLengh = parameters[i].length();
            	if(nFind < 0)
            	{
            		// 沒有 = 的參數, 整段當作 key
					map.put(Uri.decode(parameters[i]), "");
            	}
            	else if(nParaLengh - 1 - nFind > 0)
            	{
					map.put(Uri.decode(parameters[i].substring(0, nFind)), Uri.decode(parameters[i].substring(nFind + 1, nParaLengh)));
            	}
            	else
            	{
					map.put(Uri.decode(parameters[i].substring(0, nFind)), "");
            	}
            }
		}
        return map;
	}
	
	public static String makeUrl(boolean ssl, String service, String svc, String function)
	{
		StringBuilder url = new StringBuilder();
        url.append(ssl == true ? "https://" : "http://");
        if(service != null && !service.equals(""))
        	url.append(service).append(".");
        url.append(MuseInternal.getInstance().getServerDomain()).append("/");
        if(svc != null && !svc.equals(""))
        	url.append(svc).append(".svc/");
        if(function != null && !function.equals(""))
        	url.append(function);
        
        return url.toString();
	}
}
