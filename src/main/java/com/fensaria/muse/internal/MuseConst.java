package com.fensaria.muse.internal;

import android.graphics.Color;
import android.graphics.Point;

public class MuseConst {
	/**告警*/
	public static final String MUSE_INIT_UNFINISHED = "Error!!! call [%s] but Muse.Initialize unfinished!!!";
	
	/**url extra info*/
	public static final String URL_EXTRA_INFO = "muse_extra_info";
	
	/**開啟遮罩色碼*/
	public static final int MASK_COLOR = Color.argb(178,0,0,0);
	
	/**loading ring尺寸*/
	public static final Point LOADING_RING_SIZE = new Point(46,46);
	
	/**menubar button尺寸*/
	public static final Point MENUBAR_BTN_SIZE = new Point(87,90);
	
	/**web視窗尺寸*/
	public static final Point WEB_WINDOW_SIZE = new Point(960, 640);
	
	/**web視窗關閉按鈕尺寸*/
	public static final Point WEB_WINDOW_CLOSE_BTN_SIZE = new Point(76,76);
	
	/**PCS Key Of OJA*/
	public static final String PCS_KEY_OJA = "OJA";
	
	/**PCS Key Of Sol*/
	public static final String PCS_KEY_SOL = "SOL";	
	
	/**計數器*/
	public static final String PCS_URL = "http://stats.app.example/Counter/CounterService.asmx/AddCount";
}
