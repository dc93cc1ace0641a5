package com.fensaria.muse.internal;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.MuseWebViewController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MuseInternal {

	private DeviceUniqueIDManager csDeviceUniqueCodeMapping;
	public MuseWebViewController museWebViewController;
	private String m_strCountryCode;
	private String m_strAdvertisingId;
	private int isUseIAB = 0;
	private int isUseFacebook = 0;

	private Command_use_NewsWebView Command_use_newsWebView;

	/**
	 * Only environments 0, 1 and 2 map to a file name; any other value returns an empty string.
	 */
	private String getFileName() {
		String strRe = "";
		switch (Muse.getEnvironment()) {
			case 0: // 開發環境
				strRe = "Develop_DeviceUniqueID.json";
				break;
			case 1: // 測試環境
				strRe = "Test_DeviceUniqueID.json";
				break;
			case 2: // 正式環境(LIVE)
				strRe = "DeviceUniqueID.json";
				break;
		}
		return strRe;
	}

	/**
	 * Returns null only when external storage is not mounted; otherwise any read result that
	 * isNullOrEmpty accepts becomes "".
	 */
	private String readFromDeviceStorage(String _strFilename) {
		String strRe = null;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			MuseInternal.getInstance().LogW("MuseInternal",
					"無法取得DeviceStroage 於[MuseInternal - DeviceUniqueIDManager]-"
							+ new Exception().getStackTrace()[0].getLineNumber());
		} else {
			String root = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			File csFile = new File(root + File.separator + ".igs.vigor/"
					+ _strFilename);
			// A missing file is only logged; reading still goes ahead and ends as "" through the
			// check below.
			if (!csFile.exists()) {
				MuseInternal.getInstance().LogD("MuseInternal",
						"檔案不存在[MuseInternal - readFromDeviceStorage]-"
								+ new Exception().getStackTrace()[0].getLineNumber());
			}

			strRe = readFromFile(csFile);

			if (MuseInternal.isNullOrEmpty(strRe)) {
				strRe = "";
			}
		}

		return strRe;
	}

	/**
	 * Only the exact value 1 enables IAB features; 0 or any other value logs a warning naming the
	 * caller and returns false.
	 */
	public boolean CheckIsUseIAB(String f_functionName) {
		if (isUseIAB != 1) {
			LogW("MuseInternal",
					"欲使用 google-play-service 功能請將 GooglePlayIAB 參數設為 1 ("
							+ f_functionName + ")");
			return false;
		}
		return true;
	}

	public int getIsUseIAB() {
		return isUseIAB;
	}

	public int getIsUseFacebook() {
		return isUseFacebook;
	}

	public void setMuseWebViewController(MuseWebViewController controller) {
		museWebViewController = controller;
	}

	/**
	 * The message must match a whole entry, code prefix included, ignoring case, e.g. "1:User
	 * Canceled" gives 1. Unmatched text gives 0, the same as OK, and a null message throws.
	 */
	public static int getIABErrorCode(String ErrorMessage) {
		int nRe = 0;

		String iab_msg = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned";
		String iabhelper_msg = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Timeout/-1012:Invalid state";

		String[] iab_msgs = iab_msg.split("/");

		// Entries are listed in code order, so the index equals the billing response code.
		for (int i = 0; i < iab_msgs.length; i++) {
			if (ErrorMessage.equalsIgnoreCase(iab_msgs[i])) {
				nRe = i;
			}
		}

		// The helper list is searched only when the first list gave 0.
		if (nRe == 0) {
			String[] iabhelper_msgs = iabhelper_msg.split("/");
			for (int i = 0; i < iabhelper_msgs.length; i++) {
				if (ErrorMessage.equalsIgnoreCase(iabhelper_msgs[i])) {
					// Helper entries run from -1000 downward, so index 3 ("-1003:Purchase
					// signature verification failed") gives -1000 - 3 = -1003.
					nRe = -1000 - i;
				}
			}
		}

		return nRe;
	}

	// 供 google PlayService Check google-play-service 是否存在
	// 若不存在則回傳 false
	public boolean IsClassExist(String f_strClassName) {
		boolean re_value = false;

		try {
			Class.forName(f_strClassName);
			re_value = true;

		} catch (ClassNotFoundException e1) {
			re_value = false;
		}

		return re_value;
	}

	public Command_use_NewsWebView getExpressCheckoutWebView() {
		return Command_use_newsWebView;
	}

	public void setCountryCode(String f_strCountryCode) {
		this.m_strCountryCode = f_strCountryCode;
	}

	public String getCountryCode() {
		return this.m_strCountryCode;
	}

	/**
	 * Changes and returns the same object; the key is added only when a country code has been set
	 * and is not empty.
	 */
	public JSONObject checkNeedAddCountryCode(JSONObject f_objData) {
		if (!isNullOrEmpty(this.m_strCountryCode)) {
			try {
				f_objData.put("CountryCode", this.m_strCountryCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return f_objData;
	}

	public DeviceUniqueIDManager getDeviceUniqueIDManager() {
		return csDeviceUniqueCodeMapping;
	}

	public void setAdvertisingId(String f_strAdvertisingId) {
		this.m_strAdvertisingId = f_strAdvertisingId;
	}

	public interface SendSmsCallback {
		public void onComplete(SimpleResult result);
	}

	/**
	 * Each send is tagged with its own time value, so this receiver reacts only to the broadcast
	 * carrying that value and ignores all others.
	 */
	private class SmsResultReceiver extends BroadcastReceiver {
		private long time;
		private SendSmsCallback callback;

		SmsResultReceiver(long time, SendSmsCallback callback) {
			this.time = time;
			this.callback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			long intentTime = intent.getLongExtra("time", -1);

			myLog("SmsResultReceiver time : " + time);
			myLog("intent time : " + intentTime);

			if (intentTime == this.time) {
				// Unregisters only on a matching broadcast; unrelated broadcasts leave it
				// registered for its own result.
				getContext().unregisterReceiver(this);

				// Any result code not listed below is reported as an error.
				SimpleResult result = SimpleResult.error;

				switch (getResultCode()) {
					case Activity.RESULT_OK:

						Log.v("MuseInternal", "SMS sent");

						// On success the message is also written to the sent-SMS provider, using
						// the address and body carried in the intent.
						ContentValues values = new ContentValues();
						values.put("address", intent.getStringExtra("address"));
						values.put("body", intent.getStringExtra("body"));

						context.getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);

						result = SimpleResult.success;

						break;

					case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:

						Log.e("MuseInternal", "SMS sent failed, generic failure");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:

						Log.e("MuseInternal", "SMS sent failed, no service");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:

						Log.e("MuseInternal", "SMS sent failed, null PDU");

						break;

					case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:

						Log.e("MuseInternal", "SMS sent failed, radio off");

						break;
				}

				// The global "SmsSent" callback always fires, with "1" or "0", before the optional
				// per-send callback.
				Muse.onCallback("SmsSent", result == SimpleResult.success ? "1" : "0");

				if (callback != null) {
					callback.onComplete(result);
				}
			}
		}
	}

	/**
	 * Builds a trust store holding only the certificate read from the app asset at the given path;
	 * every failure is printed and results in null.
	 */
	private SSLSocketFactory creatSSLCertificate(String f_strSSLPath) {

		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			InputStream caInput = new BufferedInputStream(Muse
					.getCurrentActivity().getAssets().open(f_strSSLPath));
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			Log.i("keyStoreType", "keyStoreType = " + keyStoreType);

			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null arguments starts an empty key store, so the asset certificate is
			// its only entry.
			keyStore.load(null, null);

			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			return new SSLSocketFactory(keyStore);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public interface CheckAppStatusCallback {
		public void onComplete(SimpleResult result, int code, String method, int res);
	}

	public interface RequestSTokenCallback {
		public void onComplete(String sToken);
	}

	/**
	 * Forwards every broadcast it receives to the listener, ignoring the intent contents; a null
	 * listener makes it a no-op.
	 */
	private class OnStartGameReceiver extends BroadcastReceiver {
		public Muse.IOnStartGameListener callback;

		OnStartGameReceiver(Muse.IOnStartGameListener callback) {
			this.callback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (callback != null) {
				callback.onStartGame();
			}
		}
	}
}
