/*
 * Chooses a language-specific message file and exposes a few metadata entries from it. The asset
 * path is muse/MultiLanguage/<folder>/<language>.json. The language comes from one static field
 * shared by all instances, first set from the device locale when the class loads. The constructor
 * hands that path to Message and, if the file loaded, caches the LANGUAGE_NAME, VERSION and
 * UPDATE_TIME entries. setLanguage can later switch the shared language and reload the table.
 */
package com.fensaria.muse.widget;

import android.util.Log;

import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

/**
 * MultiLanguageMessageManager
 *
 * 針對多語系進行讀取
 * 接手類別為Message
 *
 */
public class MultiLanguageMessageManager extends Message {

	private static final String TAG = "MultiLanguageMessageManager";
	private boolean m_bIsinitialize = false;
	private static final String m_strFilePath = "muse/MultiLanguage/";
	private static final String m_strFileType = ".json";
	private String m_strFolderName = "";
	/**
	 * Computed once when the class loads, so a current activity must exist by then. setLanguage
	 * changes it for every instance and for later constructions.
	 */
	private static String m_strLanguage = getSystemLanguage();
	
	private String m_strLanguageName = "";
	private String m_strMessageVersion = "";
	private String m_strMessageUpdateTime = "";	

	/**
	 * 多語系時，訊息路徑特定
	 *
	 * @param strFolderName 資料夾名稱
	 *
	 */
	public MultiLanguageMessageManager(String strFolderName) {
		super(TAG, m_strFilePath + strFolderName + "/" + m_strLanguage + m_strFileType);
		m_strFolderName = strFolderName;
		if(m_bIsHaveMessage){
			// Without a LANGUAGE_NAME entry, the locale code itself is used as the name.
			m_strLanguageName = getMessage("LANGUAGE_NAME", getSystemLanguage());
			m_strMessageVersion = getMessage("VERSION", "未知");
			m_strMessageUpdateTime = getMessage("UPDATE_TIME", "未知");
		}		
		m_bIsinitialize = true;
	}

	/**
	 * 取系統語系
	 *
	 * @return 系統語系
	 *
	 */
	public static String getSystemLanguage() {
		// Turns the locale string into file-name form: zh_TW becomes zh_tw and then zh-tw.
		String strRe = Muse.getCurrentActivity().getApplicationContext().getResources().getConfiguration().locale.toString().toLowerCase().replaceAll("_", "-");
		return strRe;
	}

	/**
	 * 取語系名稱
	 *
	 * @return 語系名稱
	 *
	 */
	public String getLanguage() {
		String strRe = null;
		if (!m_bIsinitialize){
			MuseInternal.getInstance().LogE(TAG, "MultiLanguageMessageManager 尚未初始化 錯誤於[MultiLanguageMessageManager - getLanguage]-"+new Exception().getStackTrace()[0].getLineNumber());
		}else{
			strRe = m_strLanguageName;
		}
		return strRe;
	}

	/**
	 * 設定語系
	 *
	 * @param _strLanguage 識別語系名稱
	 *
	 */
	public void setLanguage(String _strLanguage) {
		if (!m_bIsinitialize){
			MuseInternal.getInstance().LogE(TAG, "MultiLanguageMessageManager 尚未初始化 錯誤於[MultiLanguageMessageManager - setLanguage]-"+new Exception().getStackTrace()[0].getLineNumber());
		}else{
			// A null language throws NullPointerException here. The input is only lowercased, so
			// zh_TW becomes zh_tw rather than the hyphen form getSystemLanguage builds, and it
			// names a different file.
			_strLanguage = _strLanguage.toLowerCase();
			// If the language is unchanged, the file is not reloaded.
			if (!m_strLanguage.equals(_strLanguage)) {
				m_strLanguage = _strLanguage;
				// Only the message table is reloaded. The cached name, version and update time
				// keep the values read in the constructor.
				loadMessage(m_strFilePath + m_strFolderName + "/" + m_strLanguage + m_strFileType);
			}
			Log.v(TAG, "設定語系" + m_strLanguage);
		}
	}

	/**
	 * 取語系版本
	 *
	 * @return 回傳語系版本
	 *
	 */
	public String getMessageVersion() {
		String strRe = null;
		if (!m_bIsinitialize){
			MuseInternal.getInstance().LogE(TAG, "MultiLanguageMessageManager 尚未初始化 錯誤於[MultiLanguageMessageManager - getMessageVersion]-"+new Exception().getStackTrace()[0].getLineNumber());
		}else{
			strRe = m_strMessageVersion;
		}
		return strRe;
	}

	/**
	 * 取語系更新時間
	 *
	 * @return 回傳語系更新時間
	 *
	 */
	public String getMessageUpdateTime() {
		String strRe = null;
		if (!m_bIsinitialize){
			MuseInternal.getInstance().LogE(TAG, "MultiLanguageMessageManager 尚未初始化 錯誤於[MultiLanguageMessageManager - setLanguage]-"+new Exception().getStackTrace()[0].getLineNumber());
		}else{
			strRe = m_strMessageUpdateTime;
		}
		return strRe;
	}
}
