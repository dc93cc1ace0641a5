/*
 * Launches the game on a simulated Device whose server records each request, then drives logins,
 * registration, binding and the game callbacks through the static Muse API. Each test checks the
 * outcome through Muse getters, the game's log, the server's recorded requests or the page shown
 * in LoginActivity. Asynchronous calls are awaited with device.waitFor, while calls asserted right
 * after they return are expected to answer synchronously. resetSdk, setSetting and gameLog come
 * from GameTestCase.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.HttpURLConnect;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import platform.Device;

/** Jobs 6-10, 13 and 14: logins, accounts and the callbacks to the game. */
public class AccountsTest extends GameTestCase {
	@Test
	public void webLoginSavesTheDeviceIdsAndReusesThemNextTime() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		long deviceId = Muse.getDeviceID();
		// The device id is written both to the app's files and to external storage.
		assertTrue(new File(game.getFilesDir(), "Test_DeviceUniqueID.json").exists());
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), ".igs.vigor/Test_DeviceUniqueID.json").exists());

		resetSdk();
		ShadowLog.clear();
		// A second launch after resetSdk must reuse the saved id rather than make a new one.
		device.launchGame();
		// Index 1 expects the login line, which MainActivity logs after the initialize line.
		assertEquals("onLogin result:success, error:null", gameLog().get(1));
		assertEquals(deviceId, Muse.getDeviceID());
		// Exactly one session-token request is on record after both launches.
		assertEquals(1, device.server.requests("/session-token").size());
	}

	@Test
	public void deviceCodeMappingGivesASessionToken() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<CancelableResult> results = new ArrayList<>();
		// True means the call started; its result arrives later, so the test waits for the list to
		// fill.
		assertTrue(Muse.V4_DeviceUniqueCodeMapping((result, error) -> results.add(result)));
		device.waitFor(() -> !results.isEmpty());
		assertEquals(CancelableResult.success, results.get(0));
		assertEquals(1, device.server.requests("/User.svc/DeviceUniqueCodeMapping").size());
		assertTrue(device.server.requests("/User.svc/DeviceUniqueCodeMapping").get(0).secure);
	}

	/** The client the device-id lookups go through: a failed request frees it, and each caller hears back. */
	@Test
	public void theLookupClientAnswersEachCaller() throws Exception {
		Device device = Device.usual();
		// Connect and read timeouts of 5000 ms each.
		HttpURLConnect client = new HttpURLConnect(5000, 5000);
		List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Nothing listens on port 1 of the loopback address, so the first call must fail with
		// "error 0".
		client.Get("http://127.0.0.1:1/", null, (result, status, body, error) -> heard.add(result + " " + status));
		device.waitFor(() -> heard.size() == 1);
		// A success right after the failure shows the failed request left the client usable;
		// whitespace is stripped from the body before comparing.
		client.Get("https://account.app.qa.portal.example/api/myip", null,
				(result, status, body, error) -> heard.add(result + " " + status + " " + body.replaceAll("\\s", "")));
		device.waitFor(() -> heard.size() == 2);
		assertEquals("[error 0, success 200 {\"ipv4\":\"127.0.0.1\"}]", heard.toString());

		// Two posts are sent back to back; only the second's callback is expected to report error,
		// so the first's result is not asserted.
		client.PostForm("https://account.app.qa.portal.example/SDKClient/AddLog", null, null, null, (result, status, body, error) -> heard.add("first"));
		client.PostForm("https://account.app.qa.portal.example/SDKClient/AddLog", null, null, null, (result, status, body, error) -> heard.add("second " + result));
		device.waitFor(() -> heard.size() == 4);
		assertTrue(heard.toString(), heard.contains("second error"));
	}

	@Test
	public void startGameFromTheLoginPage() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> heard = new ArrayList<>();
		Muse.setOnStartGameListener(() -> heard.add("start"));
		// Set twice with the same action; the later assertion of a single "start" shows the second
		// call replaces the first listener rather than adding one.
		Muse.setOnStartGameListener(() -> heard.add("start"));
		Muse.setOnGetAwardListener(() -> heard.add("award"));
		LoginActivity login = device.open(LoginActivity.class);
		WebView page = Device.webView(login);

		assertTrue(Device.tap(page, "muse://ToGame?GetAward"));
		// The fragment carries the login token, extra info, server number and server group, read
		// back below; BtnNumber is not checked.
		assertTrue(Device.tap(page, "muse://ToGame?StartGame#LCCode=LC123&ExtraInfo=vip&BtnNumber=4&sn=2&gn=7"));
		device.waitFor(() -> heard.size() == 2);
		assertEquals("[award, start]", heard.toString());
		assertEquals("LC123", Muse.getLoginToken());
		assertEquals("vip", Muse.getLoginExtraInfo());
		assertEquals("2", Muse.getServerNo());
		assertEquals("7", Muse.getServerGroupNo());
		assertTrue(login.isFinishing());
	}

	@Test
	public void otherToGameLinksGoBackToTheGame() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		LoginActivity login = device.open(LoginActivity.class);
		Device.tap(Device.webView(login), "muse://ToGame?Back");
		assertTrue(login.isFinishing());
	}

	@Test
	public void gameNativeLogin() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		// LoginMode 1 enables native login; nativeLoginChecksItsModeAndArguments shows GuestLogin
		// failing without it.
		setSetting("LoginMode", 1);

		assertFalse(Muse.V4_IsLastLoginData());
		assertTrue(Muse.GTW_LoginRegister("alice", "secret", "secret", true));
		assertNotNull(Muse.getResultData());
		assertFalse(Muse.GTW_Login("alice", "wrong"));
		// A failed login leaves its message for getErrorMessage.
		assertEquals("Wrong account or password", Muse.getErrorMessage());
		assertTrue(Muse.GTW_Login("alice", "secret"));
		assertTrue(Muse.GuestLogin());
		assertTrue(Muse.V4_IsLastLoginData());
		assertTrue(Muse.Portal_GetUserData());
		assertEquals(1, Muse.getUserIdentityType());
		// The user id is "U" followed by the member number.
		assertEquals("U" + MuseInternal.getInstance().getMemberNo(), Muse.getUserID());
		assertTrue(Muse.ServerLogout());
		// Logging out of the server clears the result data that registration set.
		assertNull(Muse.getResultData());
	}

	@Test
	public void anExpiredSessionIsRenewedAndTheLoginRetried() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		setSetting("LoginMode", 1);
		String oldToken = MuseInternal.getInstance().getSToken();
		// The first GuestLogin now fails on the expired session, so one session-token request and
		// a second GuestLogin must follow, leaving a new token.
		device.server.expireSessions();
		assertTrue(Muse.GuestLogin());
		assertEquals(2, device.server.requests("/SSO.svc/GuestLogin").size());
		assertEquals(1, device.server.requests("/session-token").size());
		assertFalse(oldToken.equals(MuseInternal.getInstance().getSToken()));
	}

	@Test
	public void nativeLoginChecksItsModeAndArguments() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		assertFalse(Muse.GuestLogin());
		setSetting("LoginMode", 1);
		// An empty account is rejected before any /SSO.svc/ request is sent.
		assertFalse(Muse.GTW_Login("", "secret"));
		assertTrue(device.server.requests("/SSO.svc/").isEmpty());
		// Mismatched passwords fail locally with their own message.
		assertFalse(Muse.GTW_LoginRegister("bob", "a", "b", true));
		assertEquals("The passwords do not match", Muse.getErrorMessage());
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> results = new ArrayList<>();
		Muse.Register(MuseEnum.REGISTER_TYPE.GAMETOWER, "carol", "pw1", "pw1", true, false,
				(result, userId, error) -> results.add(result + ":" + userId));
		device.waitFor(() -> results.size() == 1);
		Muse.Login(MuseEnum.LOGIN_TYPE.GAMETOWER, "carol", "pw1", (result, userId, error) -> results.add(result + ":" + userId));
		Muse.Login(MuseEnum.LOGIN_TYPE.GAMETOWER, "carol", "nope",
				(result, userId, error) -> results.add(result + ":" + error.getMessage()));
		// The two logins run concurrently, so only their presence is checked, not their order.
		device.waitFor(() -> results.size() == 3);
		assertEquals("SUCCESS:null", results.get(0));
		assertTrue(results.toString(), results.contains("SUCCESS:100001"));
		assertTrue(results.toString(), results.contains("FAIL:Wrong account or password"));
	}

	@Test
	public void bindAGameTowerAccount() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> results = new ArrayList<>();
		// Binding an account that does not exist yet fails; the upgrade call with a confirmation
		// and mail creates it, and binding then succeeds.
		Muse.BindingGametower("dave", "pw", (result, error) -> results.add("bind " + result + (error == null ? "" : ":" + error.getMessage())));
		device.waitFor(() -> results.size() == 1);
		Muse.BindingGametower("dave", "pw", "pw", "dave@mail.example", true, (result, error) -> results.add("upgrade " + result));
		device.waitFor(() -> results.size() == 2);
		Muse.BindingGametower("dave", "pw", (result, error) -> results.add("bind " + result));
		device.waitFor(() -> results.size() == 3);
		// No wait follows, so the mismatched-password failure must be reported before the call
		// returns.
		Muse.BindingGametower("erin", "pw", "px", "erin@mail.example", true,
				(result, error) -> results.add("upgrade " + result + ":" + error.getMessage()));
		assertEquals("[bind FAIL:Wrong account or password, upgrade SUCCESS, bind SUCCESS, "
				+ "upgrade FAIL:綁定GameTower失敗，密碼與驗證密碼不相同]", results.toString());
	}

	@Test
	public void playerEnteredPostsStartGameAndShowsOnPages() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		// The first two arguments are the group and server numbers, checked as gn and sn in the
		// posted body.
		Muse.PlayerEntered("7", "2", 4242L, "Queen");
		device.waitFor(() -> !device.server.requests("/SSO.svc/StartGame").isEmpty());
		JSONObject startGame = new JSONObject(device.server.requests("/SSO.svc/StartGame").get(0).body);
		assertTrue(device.server.requests("/SSO.svc/StartGame").get(0).secure);
		assertEquals("7", startGame.getString("gn"));
		assertEquals("2", startGame.getString("sn"));
		String page = Device.shownUrl(Device.webView(device.open(LoginActivity.class)));
		// The player id passed in appears as PUID in the login page's URL.
		assertTrue(page, page.contains("&PUID=4242&"));
	}

	@Test
	public void theGameHearsLogoutAndItsCallbacks() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> heard = new ArrayList<>();
		// The listener must call onComplete for requestGameLogout's own callback to run.
		Muse.setOnRequestGameLogoutListener(callback -> {
			heard.add("logout asked");
			callback.onComplete();
		});
		Muse.requestGameLogout(() -> heard.add("logout done"));
		Muse.setSessionKeyUpdator("G1", callback -> callback.onComplete("key-1"));
		Muse.updateSessionKey(key -> heard.add("session key " + key));
		Muse.setOnCallbackListener((msg, data) -> heard.add(msg + "=" + data));
		Muse.onCallback("Hello", "1");
		Muse.setOnNetworkErrorListener(() -> heard.add("network error"));
		Muse.onNetworkError();
		// Asserted without waiting, so every callback here runs synchronously and in call order.
		assertEquals("[logout asked, logout done, session key key-1, Hello=1, network error]", heard.toString());

		Muse.gameLoginDone();
		assertTrue(MuseInternal.getInstance().isGameStarted());
		// With a userId setting in place, the next login page opens on the lobby with
		// muse_extra_info=1.
		setSetting("userId", "U1");
		Muse.gameLogoutDone();
		assertFalse(MuseInternal.getInstance().isGameStarted());
		String page = Device.shownUrl(Device.webView(device.open(LoginActivity.class)));
		assertTrue(page, page.startsWith("http://v.muse2.app.qa.portal.example/Lobby/Index?muse_extra_info=1"));
	}
}
