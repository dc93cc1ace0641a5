package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.LoadingDialog;
import com.fensaria.muse.widget.NewsWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import platform.Device;

/** Job 18: the muse:// commands a page runs, handed to the web view's client as a page would. */
public class CommandsTest extends GameTestCase {
	private static String lastScript(WebView page) {
		// JavaScript callbacks reach the page as javascript: URLs, so the last loaded URL is the
		// last callback run.
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void loginPageCommands() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		// Installed so CheckIsAppInstall later answers 1.
		device.installApp("com.fensaria.poker");
		List<String> heard = new ArrayList<>();
		Muse.setOnCallbackListener((msg, data) -> heard.add(msg + "=" + data));
		WebView page = Device.webView(device.open(LoginActivity.class));

		assertTrue(Device.tap(page, "muse://Callback?c=Shop&p=open"));
		// The AppFlyer command reports its value to the game as AppFlyerInfo and then calls the
		// page function named by cb.
		assertTrue(Device.tap(page, "muse://AppFlyer?AppFlyer=install&cb=afDone"));
		assertEquals("[Shop=open, AppFlyerInfo=install]", heard.toString());
		assertEquals("javascript:afDone()", lastScript(page));

		Device.tap(page, "muse://Loading");
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Writes, reads and stats one file; the single quote in the content must come back escaped
		// as \' so the callback's JavaScript string stays closed.
		Device.tap(page, "muse://File?m=w&fn=save.txt&ct=it's");
		Device.tap(page, "muse://File?m=r&fn=save.txt&cb=onRead");
		assertEquals("javascript:onRead('{\"Name\":\"save.txt\",\"Content\":\"it\\'s\"}')", lastScript(page));
		Device.tap(page, "muse://File?m=i&fn=save.txt&cb=onInfo");
		assertTrue(lastScript(page), lastScript(page).startsWith("javascript:onInfo('{"));

		// Fields sent as 0 come back filled in: ad 1001, gd 2001 and a non-empty dip.
		Device.tap(page, "muse://JsonInfo?cb=onJson&j=" + android.net.Uri.encode("{\"ad\":0,\"gd\":0,\"dip\":0}"));
		String script = lastScript(page);
		// Strips "javascript:onJson('" from the front and the two characters "')" from the end,
		// leaving the JSON.
		JSONObject info = new JSONObject(script.substring("javascript:onJson('".length(), script.length() - 2));
		assertEquals(1001, info.getInt("ad"));
		assertEquals(2001, info.getInt("gd"));
		assertFalse(info.getString("dip").isEmpty());

		Device.tap(page, "muse://CheckIsAppInstall?pn=com.fensaria.poker&cb=onApp");
		assertEquals("javascript:onApp(1)", lastScript(page));
		Device.tap(page, "muse://OpenBrowser?url=" + android.net.Uri.encode("https://www.example.org/news"));
		assertEquals("https://www.example.org/news", shadowOf(device.app).getNextStartedActivity().getDataString());
		Device.tap(page, "muse://ToURL?http://v.muse2.app.qa.portal.example/Games/Index");
		// Platform pages get muse_extra_info=1 appended.
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/Games/Index?muse_extra_info=1"));
		// An unknown command is still consumed.
		assertTrue(Device.tap(page, "muse://NoSuchCommand?x=1"));

		// A site that only holds the domain's text in its name is not the platform's, and its pages
		// run no commands.
		Device.tap(page, "muse://ToURL?http://www.qa.portal.example.org/Games");
		// A page outside the platform's domain loads unchanged, without muse_extra_info.
		assertEquals("http://www.qa.portal.example.org/Games", Device.shownUrl(page));
		assertTrue(Device.tap(page, "muse://Callback?c=Shop&p=again"));
		// The Callback tap is consumed, but the game's listener hears nothing new.
		assertEquals("[Shop=open, AppFlyerInfo=install]", heard.toString());
	}

	@Test
	public void toServiceCallsThePlatformAndOpensTheNextPage() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		WebView page = Device.webView(device.open(LoginActivity.class));
		String token = MuseInternal.getInstance().getSToken();
		// Empty fragment fields are filled by the SDK before the request is sent, and the
		// SuccessWork page opens after the call succeeds.
		Device.tap(page, "muse://ToService?dm=account.app&sc=SSO&fn=GuestLogin&SuccessWork="
				+ android.net.Uri.encode("http://v.muse2.app.qa.portal.example/Lobby/Index") + "#S_TOKEN=&APPINFO=&DEVICEINFO=");
		device.waitFor(() -> lastScript(page).contains("/Lobby/Index"));
		JSONObject sent = new JSONObject(device.server.requests("/SSO.svc/GuestLogin").get(0).body);
		assertEquals(token, sent.getString("S_TOKEN"));
		assertEquals(1001, sent.getInt("ad"));
		assertFalse(sent.getString("dip").isEmpty());
		assertTrue(Muse.getLoginToken().startsWith("LC"));

		// With no session token and none to be had, the call ends and its progress goes away.
		MuseInternal.getInstance().setSToken("");
		// Reset so the server issues no new session token and earlier requests are forgotten.
		device.server.reset();
		Device.tap(page, "muse://ToService?dm=account.app&sc=SSO&fn=GuestLogin#S_TOKEN=");
		// The call must end by hiding its progress dialog without reaching GuestLogin.
		device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(device.server.requests("/SSO.svc/GuestLogin").isEmpty());
	}

	@Test
	public void menubarCommands() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		device.open(LoginActivity.class).finish();
		FrameLayout layout = new FrameLayout(game);
		game.setContentView(layout);
		// The menubar is attached to a fresh layout and shown once the game reports its login
		// done.
		Muse.attachMenubar(layout);
		Muse.gameLoginDone();
		WebView menu = Device.webView(game);
		Device.shownUrl(menu);
		List<String> heard = new ArrayList<>();
		Muse.setOnRequestGameLogoutListener(callback -> {
			heard.add("game logout");
			callback.onComplete();
		});

		// Inf sets the member number and user id from the p JSON's mn and ud.
		Device.tap(menu, "muse://ToMuseSDK?Command=Inf&p=" + android.net.Uri.encode("{\"mn\":\"100009\",\"ud\":\"U9\"}"));
		assertEquals("100009", MuseInternal.getInstance().getMemberNo());
		assertEquals("U9", Muse.getUserID());
		Device.tap(menu, "muse://ToMuseSDK?Command=WebbarSetting&p=" + android.net.Uri.encode("{\"btnNum\":\"3\"}") + "&cb=set");
		// The button count arrives as the string "3" and is stored as the number 3.
		assertEquals(3, MuseInternal.webBarBtnNum);
		assertEquals("javascript:set()", lastScript(menu));
		Device.tap(menu, "muse://ToMuseSDK?Command=OpenWebWindow&urls="
				+ android.net.Uri.encode("[\"http://v.muse2.app.qa.portal.example/News/1\"]"));
		assertTrue(Device.shownUrl(Device.webView(game)).length() > 0);

		Device.tap(menu, "muse://ToView?UrlAddress=" + android.net.Uri.encode("http://v.muse2.app.qa.portal.example/Setting/Personal"));
		assertTrue(Device.shownUrl(Device.webView(device.open(LoginActivity.class)))
				.startsWith("http://v.muse2.app.qa.portal.example/Setting/Personal?"));
		// MuseLogout needs the game activity as current to ask the game to log out.
		Muse.setCurrentActivity(game);
		Device.tap(menu, "muse://ToMuseSDK?Command=MuseLogout");
		assertEquals("[game logout]", heard.toString());
		// Logging out clears the session token.
		assertEquals("", MuseInternal.getInstance().getSToken());
	}

	@Test
	public void bankCommandsOpenThePayCenter() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		WebView page = Device.webView(device.open(LoginActivity.class));
		Device.tap(page, "muse://ToBank?OpenPayCenter");
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/PayCenter/Index?"));
		Device.tap(page, "muse://ToBankV2?type=PayCenter&cmd=openPayCenterByItemNumber&gameItemNumber=3&gameItemAmount=1");
		// Item number 3 and amount 1 become the path segments /3/1.
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/Paycenter/PurchaseInGame/3/1?"));
		Muse.setSessionKeyUpdator("G1", callback -> callback.onComplete("LC7"));
		Device.tap(page, "muse://ToBankV2?type=GTW&cmd=openGTW");
		// The GTW page gets the key from the session key updater as its lc parameter.
		assertTrue(Device.shownUrl(page).startsWith("https://www.staging.paysite.example/common/al.aspx?lc=LC7&"));
		// Commands missing type or cmd are still consumed.
		assertTrue(Device.tap(page, "muse://ToBankV2?cmd=openGTW"));
		assertTrue(Device.tap(page, "muse://ToBankV2?type=GTW"));
		assertTrue(Device.tap(page, "muse://ToBankV2?type=PayCenter"));
	}

	@Test
	public void appAndStoreCommandsLogTheGameOutFirst() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		device.installApp("com.fensaria.poker");
		List<String> heard = new ArrayList<>();
		Muse.setOnRequestGameLogoutListener(callback -> {
			heard.add("game logout");
			callback.onComplete();
		});
		WebView page = Device.webView(device.open(LoginActivity.class));
		Device.tap(page, "muse://ToApp?PN=com.fensaria.poker");
		assertEquals("com.fensaria.poker", shadowOf(device.app).getNextStartedActivity().getComponent().getPackageName());
		Device.tap(page, "muse://ToStore?UrlAddress=" + android.net.Uri.encode("market://details?id=com.fensaria.mahjong"));
		assertEquals("market://details?id=com.fensaria.mahjong", shadowOf(device.app).getNextStartedActivity().getDataString());
		// Each of the two commands asks the game to log out before leaving.
		assertEquals("[game logout, game logout]", heard.toString());
	}

	@Test
	public void sendSmsFromAPage() throws Exception {
		// SEND_SMS is granted here on top of the other two permissions.
		Device device = new Device(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.SEND_SMS);
		device.launchGame();
		WebView page = Device.webView(device.open(LoginActivity.class));
		Device.tap(page, "muse://SendSMS?n=0912345678&c=hi&s=" + android.net.Uri.encode("http://v.muse2.app.qa.portal.example/sms/ok")
				+ "&f=" + android.net.Uri.encode("http://v.muse2.app.qa.portal.example/sms/fail"));
		SmsManager sms = SmsManager.getDefault();
		// Firing the sent intent with RESULT_OK stands for a delivered message, so the page must
		// load the success URL s.
		shadowOf(sms).getLastSentTextMessageParams().getSentIntent()
				.send(device.app, Activity.RESULT_OK, null, (pending, intent, code, data, extras) -> { }, null);
		device.waitFor(() -> lastScript(page).contains("/sms/ok"));
	}
}
