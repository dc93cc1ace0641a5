/*
 * Exercises the Facebook-backed SDK calls against a simulated login screen and fake Graph and game
 * servers. facebookScreen plays the login activity's reply, and into turns each callback outcome
 * into a string. earlierUser logs a user in and out, so later calls under another login can find
 * that user as a friend or lookup target. Each test launches the game, triggers a call that needs
 * Facebook and answers the login screen. It then waits for callbacks and checks their values,
 * server request bodies or stored preferences.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.Social;
import com.fensaria.muse.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import platform.Device;

/** Jobs 11 and 12: Facebook and the social calls built on it. */
public class FacebookTest extends GameTestCase {
	/** Plays Facebook's login screen: the user logs in as name, or cancels when name is null. */
	private static void facebookScreen(Activity activity, String name) {
		// Idling first runs queued main-thread work, so the login activity has been started before
		// its intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginManager.LOGIN_ACTION, login.intent.getAction());
		// A null name answers RESULT_CANCELED and any other name RESULT_OK; the name extra becomes
		// the logged-in user's name in the result.
		shadowOf(activity).receiveResult(login.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra("name", name));
		// Idling again delivers the login outcome to the SDK callbacks queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user who logged in here before, and logged out: returns the user's Graph id. */
	private static String earlierUser(Device device, Activity game, String name) throws Exception {
		List<String> results = new ArrayList<>();
		MuseFacebook.Login(into(results));
		facebookScreen(game, name);
		device.waitFor(() -> results.size() == 1);
		MuseFacebook.logout();
		// The login result is a JSON object whose id field is the user's Graph id; it is read
		// after logout, which does not touch the stored string.
		return new JSONObject(results.get(0)).getString("id");
	}

	private static MuseFacebook.IFacebookHelperCallback into(List<String> results) {
		return new MuseFacebook.IFacebookHelperCallback() {
			@Override
			public void onSuccess(String value) {
				results.add(value);
			}

			@Override
			public void onCancel() {
				results.add("cancel");
			}

			@Override
			public void onError(int value, String errorMessage) {
				// Errors are recorded with their message only; the int code is dropped.
				results.add("error " + errorMessage);
			}
		};
	}

	@Test
	public void facebookLoginReachesItsCallbackWithTheToken() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		List<String> results = new ArrayList<>();
		MuseFacebook.Login(into(results));
		facebookScreen(game, "Alice");
		device.waitFor(() -> !results.isEmpty());
		assertEquals("Alice", new JSONObject(results.get(0)).getString("name"));
		assertEquals(36, MuseFacebook.getAccessToken().length());
		assertEquals("100200300400500", MuseFacebook.getApplicationId());

		MuseFacebook.Login(into(results));
		// No wait is needed here: the cancel callback runs during the looper idle inside
		// facebookScreen.
		facebookScreen(game, null);
		assertEquals("cancel", results.get(1));
	}

	@Test
	public void gameTowerFacebookLoginAndBinding() throws Exception {
		TimeZone deviceZone = TimeZone.getDefault();
		// The default zone is switched so that the check below can detect any change the SDK calls
		// make to it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		List<CancelableResult> results = new ArrayList<>();
		Muse.GTW_FacebookLogin(game, (result, error) -> results.add(result));
		facebookScreen(game, "Alice");
		device.waitFor(() -> results.size() == 1);
		// The uid the SDK sent in its FacebookLogin request is reused, so the explicit overloads
		// below act for the same user.
		String uid = new JSONObject(device.server.requests("/SSO.svc/FacebookLogin").get(0).body).getString("uid");
		Muse.GTW_FacebookLogin(game, "100200300400500", MuseFacebook.getAccessToken(), uid,
				(result, error) -> results.add(result));
		Muse.GTW_FacebookLoginBinding(game, (result, error) -> results.add(result));
		Muse.GTW_FacebookLoginBinding(game, "100200300400500", MuseFacebook.getAccessToken(), uid,
				(result, error) -> results.add(result));
		device.waitFor(() -> results.size() == 4);
		assertEquals(Arrays.asList(CancelableResult.success, CancelableResult.success, CancelableResult.success,
				CancelableResult.success), results);
		// Both binding calls, the one that logs in itself and the one given app id, token and uid,
		// each send one BindingAccount request.
		assertEquals(2, device.server.requests("/User.svc/BindingAccount_FacebookLogin").size());
		// The platform's calls leave the device's time zone as it is.
		assertEquals("Europe/Paris", TimeZone.getDefault().getID());
		TimeZone.setDefault(deviceZone);
	}

	@Test
	public void friendsAreImportedAndEventsLogged() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		// The earlier user ends logged out, so the import below opens the login screen again and
		// the new user's friend list holds the earlier one.
		earlierUser(device, game, "Bob");
		List<String> results = new ArrayList<>();
		Muse.importFacebookFriends(game, (result, error) -> results.add(result.toString()));
		facebookScreen(game, "Alice");
		device.waitFor(() -> results.size() == 1);
		assertEquals("success", results.get(0));
		JSONArray list = new JSONObject(device.server.requests("/Chat.svc/ImportFBList").get(0).body).getJSONArray("FBLIST");
		assertEquals("Bob", list.getJSONObject(0).getString("name"));

		Muse.FBAppEvents("level_up");
		Muse.FBAppEvents("purchase", 30.0);
		Muse.FBAppEvents("spend", 5.0, "{\"item\":\"sword\"}");
		// App events are stored in the facebook-app-events preferences as a JSON array under
		// events, read as an empty array if absent.
		JSONArray events = new JSONArray(game.getSharedPreferences("facebook-app-events", Context.MODE_PRIVATE)
				.getString("events", "[]"));
		assertEquals(3, events.length());
		// The third event's parameters come from the JSON string passed as its last argument.
		assertEquals("sword", events.getJSONObject(2).getJSONObject("parameters").getString("item"));
	}

	@Test
	public void aPageLogsInThroughToFbLogin() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		LoginActivity login = device.open(LoginActivity.class);
		WebView page = Device.webView(login);
		// The SuccessWork address is URL-encoded in the link; after login succeeds, the page loads
		// the decoded address, which ends in /Done.
		Device.tap(page, "muse://ToFbLogin?cb=onFacebook&SuccessWork=http%3A%2F%2Fv.muse2.app.qa.portal.example%2FDone");
		facebookScreen(login, "Alice");
		device.waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("/Done"));

		// A service call that needs Facebook ends, its progress gone, when the user cancels.
		LoginManager.getInstance().logOut();
		Device.tap(page, "muse://ToService?dm=account.app&sc=SSO&fn=FacebookLogin#FBLOGIN=");
		facebookScreen(login, null);
		device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void museFacebookCalls() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		String bob = earlierUser(device, game, "Bob");
		List<String> results = new ArrayList<>();
		// The earlier user's id fills index 0, so later results line up with indices 1 onward.
		results.add(bob);
		MuseFacebook.getMe(game, (result, error, me) -> results.add(me.optString("name")));
		facebookScreen(game, "Alice");
		device.waitFor(() -> results.size() == 2);
		assertEquals("Alice", results.get(1));

		MuseFacebook.getFriends(game, (result, error, friends) -> results.add(friends.toString()));
		MuseFacebook.getUserPicture(game, bob, new Bundle(), (result, url, error) -> results.add(url));
		MuseFacebook.graphApi(game, HttpMethod.GET, "/" + bob, new Bundle(), into(results));
		MuseFacebook.graphApi(game, HttpMethod.GET, "/nobody", new Bundle(), into(results));
		// Four answers arrive here: friends at index 2, the picture URL at 3, the earlier user's
		// Graph object at 4 and the failing /nobody lookup at 5.
		device.waitFor(() -> results.size() == 6);
		assertTrue(results.get(2), results.get(2).contains("\"name\":\"Bob\""));
		assertEquals("https://graph.facebook.com/" + bob + "/picture", results.get(3));
		assertEquals(bob, new JSONObject(results.get(4)).getString("id"));
		assertTrue(results.get(5), results.get(5).startsWith("error "));
		assertEquals("https://graph.facebook.com/" + bob + "/picture?height=50&width=40",
				MuseFacebook.getProfilePictureUrl(bob, 40, 50));

		Bundle invite = new Bundle();
		invite.putString("message", "Come play");
		MuseFacebook.appRequestDialog(game, invite, (result, error, requestId, recipients) -> results.add(result + " " + recipients[0]));
		ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GameRequestDialog.REQUEST_ACTION, dialog.intent.getAction());
		assertEquals("Come play", dialog.intent.getStringExtra("message"));
		ArrayList<String> to = new ArrayList<>(Arrays.asList(bob));
		// The dialog's result lists recipients under the to extra; the callback receives them as
		// an array whose first entry is the earlier user's id.
		shadowOf(game).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", to));
		assertEquals("success " + bob, results.get(6));

		MuseFacebook.logout();
		assertNull(com.facebook.AccessToken.getCurrentAccessToken());
	}

	@Test
	public void socialUsersComeFromFacebook() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		earlierUser(device, game, "Bob");
		earlierUser(device, game, "Carol");
		List<String> results = new ArrayList<>();
		MuseFacebook.Login(into(results));
		facebookScreen(game, "Alice");
		device.waitFor(() -> results.size() == 1);
		results.clear();
		List<User> found = new ArrayList<>();
		Social.getCurrentUser((result, user) -> found.add(user));
		device.waitFor(() -> found.size() == 1);
		// The User id and name are private fields, read through the reflection helpers below.
		String me = String.valueOf(userId(found.get(0)));
		// With offset 1 and at most 5 entries, exactly one friend comes back: the second earlier
		// user, as the name list below shows.
		Social.getFriends(me, 1, 5, (result, friends, offset, num) -> found.addAll(friends));
		device.waitFor(() -> found.size() == 2);
		String carol = String.valueOf(userId(found.get(1)));
		Social.getUser(carol, (result, user) -> found.add(user));
		Social.getUsers(Arrays.asList(me, carol), (result, users) -> found.addAll(users));
		// An unknown id gives an error result with a null user.
		Social.getUser("nobody", (result, user) -> results.add(result + " " + user));
		device.waitFor(() -> found.size() == 5 && results.size() == 1);
		List<String> names = new ArrayList<>();
		for (User user : found) {
			names.add(userName(user));
		}
		// The order is: current user, the one friend, getUser's answer, then getUsers in the order
		// of its id list.
		assertEquals("[Alice, Carol, Carol, Alice, Carol]", names.toString());
		assertEquals("error null", results.get(0));
	}

	private static int userId(User user) throws Exception {
		java.lang.reflect.Field id = User.class.getDeclaredField("id");
		id.setAccessible(true);
		return id.getInt(user);
	}

	private static String userName(User user) throws Exception {
		java.lang.reflect.Field name = User.class.getDeclaredField("name");
		name.setAccessible(true);
		return (String) name.get(user);
	}
}
