/*
 * Checks the game's start-up path through Muse. This covers initialization and login, waiting for
 * the phone-state permission, and the errors initialize reports. It also covers the upgrade
 * dialogs that the server's app status triggers, lifecycle events reaching the SDK and server, and
 * the launch arguments and properties read after start. Each test builds its own Device, usually
 * Device.usual(), and starts or launches the game before asserting on the game log, dialogs,
 * started intents or server requests.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.fensaria.deviceinfo.DeviceInfo;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.internal.MuseInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import platform.Device;

/** Jobs 1-5: start, upgrade notice, lifecycle, launch arguments, properties. */
public class StartupTest extends GameTestCase {
	@Test
	public void theGameInitializesLogsInAndShowsTheLoginPage() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		assertEquals("onInitialize result:success, error:null", gameLog().get(0));
		// Login is logged only after initialize succeeds, so the log's order is fixed.
		assertEquals("onLogin result:success, error:null", gameLog().get(1));
		String page = Device.shownUrl(Device.webView(device.open(LoginActivity.class)));
		assertTrue(page, page.startsWith("http://v.muse2.app.qa.portal.example?muse_extra_info=1&"));
		assertTrue(page, page.contains("&GameId=2001&AppId=1001&"));
	}

	@Test
	public void initializeWaitsForThePhoneStatePermission() throws Exception {
		// Only storage is granted, so the phone-state permission is still missing at start.
		Device device = new Device(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity game = device.startGame(new Intent());
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		// Initialization holds off until the permission result arrives.
		assertFalse(Muse.isInitialized());
		shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission is granted in the shadow first, then the result is delivered by hand,
		// since Robolectric records the request but does not answer it.
		game.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_PHONE_STATE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Waiting for more than one entry waits for the login line too, not only the initialize
		// line.
		device.waitFor(() -> gameLog().size() > 1);
		assertEquals("onInitialize result:success, error:null", gameLog().get(0));
	}

	@Test
	public void initializeReportsItsErrors() throws Exception {
		List<String> results = new ArrayList<>();
		Muse.initialize(null, (result, error) -> results.add(result + ":" + error.getMessage()));
		assertEquals("error:mainActivity can't be null", results.get(0));

		Device device = Device.usual();
		// No active network makes start-up report through the network-error listener, and the SDK
		// stays uninitialized.
		shadowOf(device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Muse.setOnNetworkErrorListener(() -> results.add("network error"));
		device.startGame(new Intent());
		assertEquals("network error", results.get(1));
		assertFalse(Muse.isInitialized());
	}

	@Test
	public void environmentsNameTheirServers() {
		assertEquals("dev.portal.example", MuseInternal.getServerDomainFromEnvironment(0));
		assertEquals("live.portal.example", MuseInternal.getServerDomainFromEnvironment(2));
		// An environment past the known ones gives null rather than a default domain.
		assertNull(MuseInternal.getServerDomainFromEnvironment(3));
	}

	@Test
	public void aNewVersionIsOfferedAndDownloaded() throws Exception {
		Device device = Device.usual();
		// With this app status and APK URL, the game offers an optional update once initialized.
		device.server.setAppStatus(2, "http://setting.app.qa.portal.example/files/greatqueen.apk", 2);
		device.startGame(new Intent());
		device.waitFor(() -> Muse.isInitialized());
		press(alertSaying("A new version is available. Update now?"), AlertDialog.BUTTON_POSITIVE);
		device.waitFor(() -> {
			try {
				// alertSaying fails with an AssertionError while no such alert is shown, so the
				// error counts as not yet and polling goes on.
				return alertSaying("Download finished, installing") != null;
			} catch (AssertionError notYet) {
				return false;
			}
		});
		press(alertSaying("Download finished, installing"), AlertDialog.BUTTON_POSITIVE);
		Intent install = shadowOf(device.app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK stays in the app's own storage; the installer may read it through the provider.
		assertEquals("content://com.fensaria.greatqueen.android.upgrade/upgrade/com.fensaria.greatqueen.android.apk",
				install.getDataString());
		// Without the read-grant flag, the installer could not open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The download lands under the cache directory's IGS folder, which the provider above maps
		// to the upgrade URI.
		assertTrue(new File(device.app.getCacheDir(), "IGS/com.fensaria.greatqueen.android.apk").length() > 0);
	}

	@Test
	public void aRequiredVersionOpensTheBrowser() throws Exception {
		Device device = Device.usual();
		device.server.setAppStatus(1, "https://play.google.com/store/apps/details?id=com.fensaria.greatqueen.android", 1);
		MainActivity game = device.startGame(new Intent());
		device.waitFor(() -> Muse.isInitialized());
		press(alertSaying("A new version is required. Opening the update page"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.fensaria.greatqueen.android",
				shadowOf(device.app).getNextStartedActivity().getDataString());
		// A required update leaves no way to keep playing: after opening the page, the game
		// activity finishes.
		assertTrue(game.isFinishing());
	}

	@Test
	public void theLifecycleReachesTheSdk() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		device.game.pause();
		JSONObject ini = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				new File(game.getFilesDir(), "ini.muse").toPath())));
		assertEquals(0, ini.getInt("lastMenuBtnX"));
		// The token is read before destroy because the CloseApp body is compared against it.
		String token = com.fensaria.muse.internal.MuseInternal.getInstance().getSToken();
		device.game.stop().destroy();
		device.waitFor(() -> !device.server.requests("/SSO.svc/CloseApp").isEmpty());
		assertEquals("{\"S_TOKEN\":\"" + token + "\"}", device.server.requests("/SSO.svc/CloseApp").get(0).body);
	}

	@Test
	public void launchArgumentsComeFromTheIntent() throws Exception {
		Device device = Device.usual();
		device.startGame(new Intent().putExtra("from", "push").putExtra("level", 3));
		assertEquals("push", new JSONObject(Muse.getArgs()).getString("from"));
		// Extras keep their types in the arguments JSON, so the int level reads back as 3.
		assertEquals(3, new JSONObject(Muse.getArgs()).getInt("level"));
	}

	@Test
	public void thePropertiesComeFromTheSettingsAndTheDevice() throws Exception {
		Device device = Device.usual();
		shadowOf(device.app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		device.launchGame();
		assertEquals("4.1.23", Muse.getMuseVersion());
		assertEquals(1, Muse.getEnvironment());
		assertEquals(0, Muse.getScreenOrientation());
		assertEquals(2001, Muse.getGameID());
		assertEquals("GreatQueen", new JSONObject(Muse.getSettings()).getString("purchaseWebPath"));
		assertEquals("1.0", Muse.getAppVersion());
		// Only checks that a device ID was derived, not its value.
		assertNotEquals(0, Muse.getDeviceID());
		assertEquals(device.app, Muse.getContext());
		assertTrue(Muse.hasNetwork());
		assertTrue(Muse.isInitialized());
		assertEquals("356938035643809", DeviceInfo.getImei());
		// The IMEI set on the telephony shadow is sent to the server's identifier endpoint at
		// launch.
		assertTrue(device.server.requests("/api/devices/identifier").get(0).body.contains("356938035643809"));
		// The country code is set after launch, and the login page opened afterwards carries it.
		Muse.setCountryCode("TW");
		String page = Device.shownUrl(Device.webView(device.open(LoginActivity.class)));
		assertTrue(page, page.endsWith("&CountryCode=TW&SNO=0"));
	}
}
