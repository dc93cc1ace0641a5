/*
 * Reads two device identifiers, the Wi-Fi MAC address and the IMEI, through system services of the
 * game activity. Each getter does this only when MuseInternal.g_nUseDeviceInfo is 1. Otherwise
 * each getter returns an empty string and touches no service.
 */
package com.fensaria.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

public class DeviceInfo {
	//------------------------------
	// Private values
	//------------------------------

	private static String TAG = "DeviceInfo";

	//------------------------------
	// Public methods
	//------------------------------

	/**
	 * 取得wifi的mac address
	 * @return mac address，無法取得時為空字串；MainActivity 為空時為 null
	 */
	public static String getWifiMacAddress() {
		String macAddress = "";

		if (MuseInternal.g_nUseDeviceInfo == 1)
		{
			// From here a missing game activity returns null, while every other failed read ends
			// as an empty string.
			macAddress = null;
			WifiManager csWifiManager = null;
			WifiInfo csWifiInfo = null;

			Activity csMainActivity = Muse.getGameActivity();
			if (csMainActivity == null)
			{
				Log.e(TAG, "[getWifiMacAddress] MainActivity 為空");
			}
			else
			{
				try
				{
					csWifiManager = (WifiManager)csMainActivity.getSystemService(Context.WIFI_SERVICE);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				boolean bIsWifiState = true;

				if (csWifiManager != null)
				{
					// Wi-Fi is switched on just long enough to read the connection info, and the
					// original state is restored afterwards.
					bIsWifiState = csWifiManager.isWifiEnabled();	// 取得 wifi 裝置狀態
					if (bIsWifiState == false)
						csWifiManager.setWifiEnabled(true); // 設定 wifi 裝置狀態
					csWifiInfo = csWifiManager.getConnectionInfo(); // 取得 wifi 連線資訊 (SSID等等)
					if (csWifiInfo != null)
					{
						macAddress = csWifiInfo.getMacAddress();
					}
					
					csWifiManager.setWifiEnabled(bIsWifiState);	// 復原原來的 wifi 裝置狀態
				}
				
				// Null, empty and the placeholder 02:00:00:00:00:00 that newer Android versions
				// report in place of the real address are all turned into an empty string.
				if (macAddress == null || macAddress.equals("") || macAddress.equals("02:00:00:00:00:00"))	// 無法取得時回傳空字串
				{
					Log.i(TAG, "無法取得wifi MAC Address");
					macAddress = "";
				}
			}
		}

		return macAddress;
	}
	
	/**
	 * 取得 imei
	 * @return imei
	 */
	public static String getImei() {
		String imei = "";

		if (MuseInternal.g_nUseDeviceInfo == 1)
		{
			TelephonyManager csTmanager = null;
			Activity csMainActivity = Muse.getGameActivity();
	
			if (csMainActivity == null)
			{
				Log.e(TAG, "[getImei] MainActivity 為空");
			}
			else
			{
				// A failed service lookup is swallowed here, which leaves the manager null and the
				// result an empty string.
				try
				{
					csTmanager = (TelephonyManager) csMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
				}
				catch(Exception e){
				}
				
				if (csTmanager != null)
				{
					// Whatever getDeviceId returns is passed back unchanged, with no empty-string
					// normalization as in getWifiMacAddress.
					imei = csTmanager.getDeviceId();
				}
			}
		}
		
		return imei;
	}

}
