/*
 * Drives the SDK's device-facing calls on a simulated phone and checks what Android and the fake
 * server see. Each test builds a usual device, launches the game and calls Muse. It then reads the
 * effect from Robolectric shadows (started activities, sent SMS, notifications, requested
 * permissions) or from callbacks gathered into a list. Results that arrive later are awaited with
 * device.waitFor before asserting. The order of each list is the order in which the callbacks
 * fired.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import platform.Device;

/** Jobs 20-25: other apps, SMS, contacts, push, permissions and GameCenter. */
public class DeviceTest extends GameTestCase {
	@Test
	public void otherAppsAreLaunchedOrLookedUp() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		// Only the poker package is installed, so the mahjong lookups below are the negative case.
		device.installApp("com.fensaria.poker");
		assertTrue(Muse.hasAppInstalled("com.fensaria.poker"));
		assertFalse(Muse.hasAppInstalled("com.fensaria.mahjong"));

		Muse.launchApp("com.fensaria.poker");
		assertEquals("com.fensaria.poker", shadowOf(device.app).getNextStartedActivity().getComponent().getPackageName());
		// The JSON string's fields become intent extras: {"room":"7"} arrives as the string extra
		// room with value 7.
		Muse.launchAppOrOpenStore("com.fensaria.poker", "{\"room\":\"7\"}");
		assertEquals("7", shadowOf(device.app).getNextStartedActivity().getStringExtra("room"));
		Muse.launchAppOrOpenStore("com.fensaria.mahjong", null);
		assertEquals("market://details?id=com.fensaria.mahjong", shadowOf(device.app).getNextStartedActivity().getDataString());
		Muse.openAppWebPage("https://play.google.com/store/apps/details?id=com.fensaria.mahjong");
		assertEquals(Intent.ACTION_VIEW, shadowOf(device.app).getNextStartedActivity().getAction());
	}

	@Test
	public void smsResultsReachTheGame() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> heard = new ArrayList<>();
		// Each callback is flattened to msg=data, so the final list shows message names and
		// payloads in arrival order.
		Muse.setOnCallbackListener((msg, data) -> heard.add(msg + "=" + data));
		// The second message is sent while the first one's result is still to come.
		List<ShadowSmsManager.TextSmsParams> sent = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Thread.sleep(2);
			Muse.sendSMS("0912345678", "hi", "/sms/ok", "/sms/fail");
			// The shadow keeps only the last sent message, so its params are captured right after
			// each send and their pending sent intents are fired later.
			sent.add(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
			assertEquals("0912345678", sent.get(i).getDestinationAddress());
		}
		// The first message reports success and the second a radio error, so each outcome path is
		// checked once.
		int[] radio = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE};
		for (int i = 0; i < 2; i++) {
			int heardBefore = heard.size();
			// Firing the captured sent intent with a result code plays the radio's report; the
			// empty OnFinished only fills the send signature.
			sent.get(i).getSentIntent().send(device.app, radio[i], null, (pending, intent, code, data, extras) -> { }, null);
			// Each report yields two callbacks, a SmsSent flag and then the path given to sendSMS,
			// so the wait is for two more entries.
			device.waitFor(() -> heard.size() == heardBefore + 2);
		}
		// RESULT_OK maps to SmsSent=1 followed by /sms/ok, and NO_SERVICE maps to SmsSent=0
		// followed by /sms/fail, in the order the reports were fired.
		assertEquals("[SmsSent=1, SendSmsSuccess=/sms/ok, SmsSent=0, SendSmsFailed=/sms/fail]", heard.toString());
	}

	@Test
	public void contactsWithPhoneNumbers() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
		contacts.setResults(new Object[][] {{"1", "Mei"}});
		RoboCursor phones = new RoboCursor();
		phones.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
		phones.setResults(new Object[][] {{"0912 345 678"}});
		shadowOf(device.app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
		// The contacts cursor supplies id and name; the phone cursor, served for the phone content
		// URI, supplies the number.
		shadowOf(device.app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
		List<String> found = new ArrayList<>();
		Muse.getContacts((result, error, list) -> found.add(result + " " + list));
		device.waitFor(() -> !found.isEmpty());
		// The number comes back normalised: "0912 345 678" loses its spaces and its leading 0 is
		// replaced by 886, giving 886912345678, paired with the contact's name.
		assertEquals("success [Pair{Mei 886912345678}]", found.get(0));
	}

	@Test
	public void pushRegistrationAndMessages() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		List<String> ids = new ArrayList<>();
		Muse.getPushNotificationId((result, error, id) -> ids.add(id));
		// Registration runs in a started service that the simulated device runs only when asked,
		// so the id callback cannot fire before this step.
		device.runStartedService();
		device.waitFor(() -> ids.size() == 1);
		assertTrue(ids.get(0), ids.get(0).startsWith("reg-300400500600-"));

		Muse.getPushNotificationId((result, error, id) -> ids.add(id));
		// The second request is asserted without waiting, so the id must be answered at once and
		// match the first registration.
		assertEquals(ids.get(0), ids.get(1));
		// Setting a member number is what sends the id to the server; the request body's Token
		// field must equal the registered id.
		com.fensaria.muse.internal.MuseInternal.getInstance().setMemberNo("100001");
		device.waitFor(() -> !device.server.requests("/Chat.svc/AddDeviceInfo").isEmpty());
		assertEquals(ids.get(0), new JSONObject(device.server.requests("/Chat.svc/AddDeviceInfo").get(0).body).getString("Token"));

		device.push("{\"message\":\"Your castle is ready\",\"title\":\"Great Queen\",\"sound\":false}");
		NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
		device.waitFor(() -> shadowOf(notifications).size() == 1);
		assertEquals("Your castle is ready", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void permissionsAreCheckedAndAsked() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		// On the usual device, SEND_SMS and READ_CONTACTS are not granted and READ_PHONE_STATE is;
		// the array form answers with strings in input order.
		assertFalse(Muse.checkPermissionAuthorize(Manifest.permission.SEND_SMS));
		assertArrayEquals(new String[] {"true", "false"}, Muse.checkPermissionAuthorize(
				new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS}));
		List<String> heard = new ArrayList<>();
		Muse.setPermissionAuthorizeListener((permission, code, granted) -> heard.add(permission + " " + granted));
		Muse.requestPermission(new String[] {Manifest.permission.READ_CONTACTS}, game, new int[] {9});
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		// Feeding a denied result with the same request code back through the activity triggers
		// the listener, which reports the permission with granted false.
		game.onRequestPermissionsResult(9, new String[] {Manifest.permission.READ_CONTACTS},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("[android.permission.READ_CONTACTS false]", heard.toString());
		LoginActivity login = device.open(LoginActivity.class);
		Muse.requestPermission(Manifest.permission.SEND_SMS, login, 8);
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void gameCenterAchievementsAndLeaderboards() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		List<String> heard = new ArrayList<>();
		assertFalse(Muse.isConnectGameCenter());
		// Before connecting, an achievement update fails at once with error.
		Muse.updateGameCenterAchievement("first_castle", (result, id) -> heard.add("early " + result));
		Muse.connectGameCenter((result, id) -> heard.add("connect " + result));
		device.waitFor(Muse::isConnectGameCenter);
		assertTrue(Muse.getGameCenterPlayerID().startsWith("player-"));
		Muse.updateGameCenterAchievement("first_castle", (result, id) -> heard.add("unlock " + result + " " + id));
		Muse.incrementGameCenterAchievement("ten_castles", 3, (result, id) -> heard.add("increment " + result));
		Muse.updateGameCenterLeaderboard("gold", 500, (result, id) -> heard.add("score " + result + " " + id));
		// Five entries: the early error, the connect reply, and one reply each for unlock,
		// increment and score, the last two of which carry their ids.
		device.waitFor(() -> heard.size() == 5);
		assertEquals("[early error, connect success, unlock success first_castle, increment success, score success gold]",
				heard.toString());
		Muse.showGameCenterAchievement(5);
		assertEquals(5, shadowOf(game).getNextStartedActivityForResult().requestCode);
		Muse.showGameCenterLeaderboard("gold", 6);
		assertEquals("gold", shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
		// A cancelled result for request 1001 is routed to the connect callback, which adds
		// connect cancel as the sixth entry.
		Muse.onActivityResult(game, 1001, Activity.RESULT_CANCELED, null);
		assertEquals("connect cancel", heard.get(5));
		// An unknown request code is not consumed, so onActivityResult returns false.
		assertFalse(Muse.onActivityResult(game, 4321, Activity.RESULT_OK, null));
		Muse.disconnectGameCenter();
		assertFalse(Muse.isConnectGameCenter());
	}
}
