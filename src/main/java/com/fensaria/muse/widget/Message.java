/*
 * Loads a JSON object of text strings from an app asset file at construction and answers lookups
 * by key with a default the caller supplies. The constructor runs loadMessage, which reads the
 * whole asset through readStream and parses it. Any failure is logged and leaves m_bIsHaveMessage
 * false, after which getMessage returns the default. Subclasses can call loadMessage again to load
 * another file.
 */
package com.fensaria.muse.widget;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message
 *
 * 初始化Message，並讀取語系訊息
 * 介面取值在Message外從本物件取值
 *
 */
public class Message {

	private final String TAG; 
	private boolean m_bIsinitialize = false;
	/**
	 * True only while m_objMessage holds the object parsed by the last successful load. getMessage
	 * checks this flag before it reads m_objMessage.
	 */
	protected boolean m_bIsHaveMessage = false;
	private JSONObject m_objMessage = null;

	/**
	 * 將訊息檔讀取到m_objMessage
	 *
	 * @param _strTAG 呼叫者的TAG
	 * @param _strPath 讀取訊息檔的路徑
	 *
	 */
	public Message(String _strTAG, String _strPath) {
		TAG = _strTAG;
		loadMessage(_strPath);
		m_bIsinitialize = true;
		MuseInternal.getInstance().LogV(TAG, TAG+" 初始化完成");
	}

	/**
	 * 取值
	 *
	 * @param _strKey 欲取出的key
	 * @param _strDefaultMessage 讀取到的值為空時回傳此值
	 *
	 * @return 與參數的key搭配取出的值
	 *
	 */
	public String getMessage(String _strKey, String _strDefaultMessage) {
		String strRe = null;
		if (!m_bIsinitialize){
			MuseInternal.getInstance().LogE(TAG, TAG+" 尚未初始化 錯誤於["+TAG+" - getMessage]-"+new Exception().getStackTrace()[0].getLineNumber());
		}else{
			// A null or empty default makes the method return null, even when the key exists.
			if(MuseInternal.isNullOrEmpty(_strDefaultMessage)){
				MuseInternal.getInstance().LogE(TAG, "傳入預設訊息為空 錯誤於["+TAG+" - getMessage]-"+new Exception().getStackTrace()[0].getLineNumber());
			}else{
				// optString returns an empty string for a missing key, so a missing key and an
				// empty value both fall back to the default.
				if(m_bIsHaveMessage)strRe = m_objMessage.optString(_strKey);
				
				if (MuseInternal.isNullOrEmpty(strRe)||!m_bIsHaveMessage) {
					strRe = _strDefaultMessage;
				}	
			}
		}

		return strRe;
	}

	/**
	 * 訊息讀取主方法
	 *
	 * @param _strPath 訊息檔路徑
	 *
	 */
	protected void loadMessage(String _strPath) {		
		String strMessage;
		try {
			MuseInternal.getInstance().LogV(TAG, "載入語系位置:" + _strPath);
			// This needs a current activity. If there is none, or the asset is absent, the
			// exception lands in the catch below and no messages are used.
			strMessage = readStream(Muse.getCurrentActivity().getApplicationContext().getAssets().open(_strPath));

			if (MuseInternal.isNullOrEmpty(strMessage)) {
				MuseInternal.getInstance().LogW(TAG, "讀取訊息檔為空，路徑為" + _strPath + " 錯誤於["+TAG+" - loadMessage]-"+new Exception().getStackTrace()[0].getLineNumber());
				m_bIsHaveMessage = false;
			}else{
				try {
					m_objMessage = new JSONObject(strMessage);
					m_bIsHaveMessage = true;
				} catch (JSONException e) {
					// The rethrown JSON error is caught by the outer handler, so invalid JSON is
					// treated like a missing file.
					throw e;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MuseInternal.getInstance().LogW(TAG, "讀取檔案時發生例外" + e.toString() + "，路徑為" + _strPath + " 錯誤於["+TAG+" - loadMessage]-"+new Exception().getStackTrace()[0].getLineNumber());
			m_bIsHaveMessage = false;
		}
	}

	/**
	 * 讀取資料流
	 *
	 * @param inputStream 資料流
	 *
	 * @return inputStream的字串
	 *
	 */
	private String readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bo = null;
		try {

			bo = new ByteArrayOutputStream();

			// Copies one byte at a time until read returns -1 at the end of the stream.
			int i = inputStream.read();
			while (i != -1) {
				bo.write(i);
				i = inputStream.read();
			}

			// The bytes are decoded with the platform default charset.
			return bo.toString();
		} catch (IOException e) {
			throw e;
		} finally {
			if (bo != null)
				bo.close();
		}
	}
}
