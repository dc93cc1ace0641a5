/*
 * Drives in-app purchases end to end through Muse and the device's billing service. Each test
 * starts the game and uses device.billing to decide whether the next buy of a product is paid
 * (grantPurchase) and sets how the server settles it. It then checks what the game hears, what the
 * server receives, and whether the purchase was consumed. A buy that is not granted ends canceled
 * and shows the cancel alert. A granted buy stays owned until pay delivers the purchase screen's
 * result and a settle or verify step leads the game to consume it.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import platform.Device;
import platform.PostingWebView;

/** Job 19: purchases through Google Play billing (a stand-in that answers unpaid) and the platform. */
public class PaymentsTest extends GameTestCase {
	/**
	 * Each callback is stored as message=data, for example ExpressCheckOutComplete=gem_100, so a
	 * test can compare the list's toString in one assert.
	 */
	private List<String> heard = new ArrayList<>();

	private Device startGame() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		Muse.setOnCallbackListener((msg, data) -> heard.add(msg + "=" + data));
		// The updater answers at once with LC5, which later turns up as the user ID in the settle
		// body and in the GTW background resend.
		Muse.setSessionKeyUpdator("G1", callback -> callback.onComplete("LC5"));
		return device;
	}

	/** Plays the Play Store's purchase screen: the user pays for what the test granted. */
	private static void pay(Device device, Activity activity) {
		// The SDK launches the buy intent for a result, so its request code is read back from the
		// shadow and the result goes the way the purchase screen's would. takeBuyResult clears the
		// stored intent, so pay works once per granted buy.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Muse.onActivityResult(activity, requestCode, Activity.RESULT_OK, device.billing.takeBuyResult());
	}

	private static int owned(Device device) {
		// Counts purchases bought and not yet consumed; tests wait for 0 to know the game consumed
		// the purchase.
		return device.billing.getPurchases(3, device.app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	@Test
	public void initializeReportsIabFailWithoutBilling() throws Exception {
		Device device = Device.usual();
		// Binding to the Play billing component yields a null binder, so the game gets no billing
		// service and reports IAB_Fail.
		shadowOf(device.app).setComponentNameAndServiceForBindService(
				new ComponentName(IInAppBillingService.PLAY_STORE_PACKAGE, "InAppBillingService"), null);
		device.launchGame();
		assertEquals("onInitialize result:IAB_Fail, error:null", gameLog().get(0));
	}

	@Test
	public void expressCheckoutEndsUnpaid() throws Exception {
		startGame();
		// Nothing was granted, so the buy comes back canceled: the alert shows and the game hears
		// ExpressCheckOutCanceled.
		Muse.expressCheckoutProductId("gem_100");
		alertSaying("The purchase was canceled. Please choose an item again\n");
		assertEquals("[ExpressCheckOutCanceled=gem_100]", heard.toString());
	}

	@Test
	public void aPaidExpressCheckoutIsSettledAndConsumed() throws Exception {
		Device device = startGame();
		device.billing.grantPurchase("gem_100");
		device.server.setSettlement("1,settled");
		Muse.expressCheckoutProductId("gem_100");
		// The purchase is owned as soon as the buy intent is requested, before the user pays.
		assertEquals(1, owned(device));
		pay(device, device.game.get());
		// Consumption follows the server's settle answer set above, so it is awaited rather than
		// checked at once.
		device.waitFor(() -> owned(device) == 0);
		assertEquals("[ExpressCheckOutComplete=gem_100]", heard.toString());
		String settle = device.server.requests("/Common/Receive/GooglePlay/Settle.aspx").get(0).body;
		// GPA.0000-1 is the first order number the fresh billing service hands out.
		assertTrue(settle, settle.startsWith("f_strSignedData={\"orderId\":\"GPA.0000-1\""));
		assertTrue(settle, settle.endsWith("&f_strUserID=LC5"));
	}

	@Test
	public void payCenterBuyFromAPage() throws Exception {
		Device device = startGame();
		LoginActivity login = device.open(LoginActivity.class);
		WebView page = Device.webView(login);
		Device.tap(page, "muse://PayCenter_GTW?type=Buy&ProductID=gem_100&PlatformData=PD1");
		// Confirming the cancel alert makes the game delete the canceled buy's platform data, here
		// PD1.
		press(alertSaying("The purchase was canceled. Please choose an item again\n"), AlertDialog.BUTTON_POSITIVE);
		device.waitFor(() -> !device.server.requests("/GTWPlatform.svc/DelPlatformData").isEmpty());
		assertEquals("{\"platformDataID\":\"PD1\"}", device.server.requests("/GTWPlatform.svc/DelPlatformData").get(0).body);

		device.billing.grantPurchase("gem_100");
		Device.tap(page, "muse://PayCenter_GTW?type=Buy&ProductID=gem_100&PlatformData=PD2");
		pay(device, login);
		WebView result = Device.webView(device.open(LoginActivity.class));
		String post = PostingWebView.lastPost(result);
		assertTrue(post, post.startsWith("https://v.muse2.app.qa.portal.example/Paycenter/IAB/ strSignedData="));
		assertTrue(post, post.endsWith("&strPlatformData=PD2"));
		// The signed purchase JSON is flat, so the first '{' through the first '}' is the whole
		// object.
		String orderId = new JSONObject(post.substring(post.indexOf('{'), post.indexOf('}') + 1)).getString("orderId");

		// The page reports the order as returned with state 1, which leads the game to consume it
		// and raise PayCenter with the platform's order ID.
		Device.tap(result, "muse://PayCenter_GTW?type=Ret&StartID=" + orderId + "&State=1&OrderID=O77");
		device.waitFor(() -> owned(device) == 0);
		assertTrue(heard.toString(), heard.contains("PayCenter=O77"));
	}

	@Test
	public void iabCommandsBuyAndVerify() throws Exception {
		Device device = startGame();
		List<String> awards = new ArrayList<>();
		Muse.setOnGetAwardListener(() -> awards.add("award"));
		LoginActivity login = device.open(LoginActivity.class);
		WebView page = Device.webView(login);
		device.billing.grantPurchase("gem_5");
		Device.tap(page, "muse://Iab?ProductID=gem_5");
		pay(device, login);
		device.waitFor(() -> PostingWebView.lastPost(page) != null);
		String post = PostingWebView.lastPost(page);
		assertTrue(post, post.startsWith("http://bank.dev.example/Bank/GooglePlay/Settle.aspx f_strSignedData="));
		Device.tap(page, "muse://IabVerified?id=GPA.0000-1&state=1");
		// The IabVerified command for the same order ID is what leads to consumption and the award
		// callback.
		device.waitFor(() -> owned(device) == 0);
		assertEquals("[award]", awards.toString());

		Device.tap(page, "muse://Iab?ProductID=gem_5");
		// The grant was used up by the first buy, so the same command now ends canceled.
		alertSaying("The purchase was canceled. Please choose an item again\n");
	}

	@Test
	public void expressCheckoutByItemOpensItsPage() throws Exception {
		Device device = startGame();
		Muse.expressCheckout(12);
		assertTrue(Device.shownUrl(Device.webView(device.game.get()))
				.startsWith("http://v.muse2.app.qa.portal.example/Paycenter/PurchaseInGame/12?muse_extra_info=1"));
	}

	@Test
	public void productPricesComeFromGooglePlay() throws Exception {
		Device device = startGame();
		device.billing.setPrice("gem_100", "NT$30");
		assertEquals("NT$30", Muse.getIabProductPrice("gem_100"));
		// A product with no price known to Google Play gives an empty string, not null.
		assertEquals("", Muse.getIabProductPrice("gem_999"));
	}

	@Test
	public void ownedPurchasesAreResentAndConsumed() throws Exception {
		Device device = startGame();
		device.billing.grantPurchase("gem_100");
		// Asking for the buy intent directly leaves an owned purchase with payload PD9 that the
		// game never settled, which is what checkIABHistory resends.
		device.billing.getBuyIntent(3, device.app.getPackageName(), "gem_100", "inapp", "PD9");
		MuseInternal.getInstance().setMemberNo("100001");
		Muse.checkIABHistory();
		device.waitFor(() -> !device.server.requests("/Paycenter/IABBackground").isEmpty());
		JSONObject resent = new JSONObject(device.server.requests("/Paycenter/IABBackground").get(0).body);
		assertEquals("PD9", resent.getString("strPlatformData"));
		assertEquals("100001", resent.getString("strUserID"));
		// The purchase stays owned after this resend; it is consumed only once the settlement
		// below is set.
		assertEquals(1, owned(device));

		device.server.setSettlement("1");
		Muse.checkIABHistory_GTW();
		device.waitFor(() -> owned(device) == 0);
		// The GTW variant sends the session key LC5 as strUserID instead of the member number.
		assertEquals("LC5", new JSONObject(device.server.requests("/Paycenter/IABBackground").get(1).body).getString("strUserID"));
	}
}
