package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import platform.Device;

public class StartupTest extends GameTestCase {
	@Test
	public void theGameInitializesLogsInAndShowsTheLoginPage() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		assertEquals("onInitialize result:success, error:null", ShadowLog.getLogsForTag("GreatQueen").get(0).msg);
		assertEquals("onLogin result:success, error:null", ShadowLog.getLogsForTag("GreatQueen").get(1).msg);
		assertEquals(1001, Muse.getAppId());
		LoginActivity login = device.open(LoginActivity.class);
		String page = Device.shownUrl(Device.webView(login));
		assertTrue(page, page.startsWith("http://v.muse2.app.qa.portal.example?muse_extra_info=1&"));
		assertTrue(page, page.contains("&GameId=2001&AppId=1001&"));
	}
}
