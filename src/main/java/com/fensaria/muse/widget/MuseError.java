package com.fensaria.muse.widget;

/**
 * MuseError
 *
 * MuseError發生時資訊存放
 *
 */
public class MuseError{
	private String m_strMessage;
	private int m_nErrorCode;
	private Error m_csError;

	/**
	 * 初始化參數
	 *
	 * @param strMessage 要存的訊息
	 *
	 * @param nErrorCode 要存的代碼
	 *
	 * @param csError 要存的錯誤物件
	 *
	 */
	public MuseError(String strMessage, int nErrorCode, Error csError)
	{
		m_strMessage = strMessage;
		m_nErrorCode = nErrorCode;
		m_csError = csError;
	}

	/**
	 * 回傳錯誤訊息
	 *
	 * @return 錯誤訊息
	 *
	 */
	public String getMessage()
	{
		return m_strMessage;
	}

	/**
	 * 回傳錯誤代碼
	 *
	 * @return 錯誤代碼
	 *
	 */
	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	/**
	 * 回傳錯誤物件
	 *
	 * @return 錯誤物件
	 *
	 */
	public Error getError()
	{
		return m_csError;
	}

	/**
	 * 回傳字串
	 *
	 * @return 回傳字串
	 *
	 */
	@Override
	public String toString() {
		// Output reads Message:x, ErrorCode:5, Error:null when no Error object is given.
		String strRe = 
			      "Message:" 
			+ this.m_strMessage
			+", ErrorCode:" 
			+ this.m_nErrorCode
			+", Error:" 
			+ this.m_csError;

		return strRe;
	}
}
