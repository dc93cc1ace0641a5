package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;

import com.fensaria.muse.Muse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void initializeReachesTheGameWithTheConfiguredSettings() throws Exception {
		GameHarness game = GameHarness.launch();
		assertEquals("onInitialize result:success, error:null", ShadowLog.getLogsForTag("GreatQueen").get(0).msg);
		assertEquals("onLogin result:success, error:null", ShadowLog.getLogsForTag("GreatQueen").get(1).msg);
		assertEquals(1001, Muse.getAppId());
	}
}
