package com.fensaria.muse.internal;

/**
 * Holds the menu button position that was saved most recently.
 */
class INI {
	// Last position of the menu button
	public int lastMenuBtnX = 0;
	public int lastMenuBtnY = 0;

}
