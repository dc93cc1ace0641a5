/*
 * Checks the screens the SDK draws or opens: the menubar, web pages in its login, checkout and
 * news windows, the logo, alerts and localized texts. Each test launches the game and calls Muse.
 * It then either finds the resulting view by walking the view tree with find or reads the address
 * a WebView shows through the Device helpers. Addresses are mostly checked by prefix, so query
 * parameters after the checked part can vary.
 */
package com.fensaria.greatqueen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fensaria.muse.ExpressCheckoutActivity;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;

import org.junit.Test;

import platform.Device;
import platform.PostingWebView;

/** Jobs 15-17: the menubar, the pages the SDK opens, the logo, alerts and texts. */
public class PagesTest extends GameTestCase {
	/**
	 * Depth-first pre-order search: the view itself is tested first, then each child subtree in
	 * index order; the first match wins and null means none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition keeps views that are not groups from being
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theMenubarShowsItsButtonAndPage() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		FrameLayout layout = new FrameLayout(game);
		game.setContentView(layout);
		Muse.attachMenubar(layout);
		Menubar menubar = Muse.getMenubar();
		Muse.showMenubar();
		assertTrue(menubar.isVisible());
		Button button = find(layout, Button.class);
		StateListDrawable states = (StateListDrawable) button.getBackground();
		assertEquals(0x7f02007e, shadowOf(states.getCurrent()).getCreatedFromResId());
		WebView page = find(layout, WebView.class);
		// The menubar page's query starts with muse_extra_info=1; the parameters after it are not
		// checked.
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/lobby/Topnavbar4Game?muse_extra_info=1&"));

		Muse.setMenubarDraggable(false);
		Muse.openMenubar();
		// Opening completes later, so the test waits until the menubar reports itself opened.
		device.waitFor(menubar::isOpened);
		Muse.closeMenubar();
		Muse.hideMenubar();
		assertFalse(menubar.isVisible());
		Muse.attachMenubar(game);
		// Attached to an activity rather than a layout, the menubar lands in the window's decor
		// view.
		assertNotNull(find(game.getWindow().getDecorView(), Button.class));
	}

	@Test
	public void payCenterPagesOpenInTheLoginActivity() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		device.open(LoginActivity.class).finish();
		Muse.setLevelLimit("P30");
		Muse.openPayCenter();
		LoginActivity payCenter = device.open(LoginActivity.class);
		WebView page = Device.webView(payCenter);
		String url = Device.shownUrl(page);
		assertTrue(url, url.startsWith("http://v.muse2.app.qa.portal.example/PayCenter/Index?muse_extra_info=1&"));
		// The level limit set before opening appears as the PayCode parameter.
		assertTrue(url, url.contains("&PayCode=P30&"));
		assertTrue(MuseInternal.getLobbyMenuBarHeight() > 1);
		// The page sits just under the menubar, with a top margin of the menubar height minus one;
		// the height is asserted above one, so the margin is positive.
		assertEquals(MuseInternal.getLobbyMenuBarHeight() - 1, ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin);

		Muse.openPayCenterByItemNumber(5, 2);
		// Later pay center calls reuse the same LoginActivity page, which now shows the item path
		// /5/2.
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/Paycenter/PurchaseInGame/5/2?"));

		// The updator answers at once with session key LC9, which the pay site address carries as
		// its lc parameter.
		Muse.setSessionKeyUpdator("G1", callback -> callback.onComplete("LC9"));
		Muse.GTW_openPayCenter();
		assertTrue(Device.shownUrl(page).startsWith("https://www.staging.paysite.example/common/al.aspx?lc=LC9&re="));
		Muse.GTW_openPayCenterByItemNumber("https://www.staging.paysite.example/Bank/Item/7");
		assertTrue(Device.shownUrl(page).startsWith("https://www.staging.paysite.example/common/al.aspx?lc=LC9&re="));
	}

	@Test
	public void accountPagesOpenInTheNewsWindow() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		// LoginMode is written into MuseInternal's settings, and the account pages then open in
		// the game's own WebView.
		setSetting("LoginMode", 1);
		Muse.openUserData();
		WebView page = Device.webView(game);
		assertTrue(Device.shownUrl(page).startsWith("https://v.muse2.app.qa.portal.example/Setting/Personal?"));
		Muse.openBindingWeb();
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/Setting/Binding?"));
		Muse.openMoreGameWeb();
		assertTrue(Device.shownUrl(page).startsWith("http://v.muse2.app.qa.portal.example/Games/Index?"));
		Muse.openNoLoginPaycenter(42);
		assertTrue(Device.shownUrl(page).startsWith("https://paycenter.app.qa.portal.example/Website/Logon/2001/42/"));
	}

	@Test
	public void webActivitiesOpenUrlsWithGetAndPost() throws Exception {
		Device device = Device.usual();
		device.launchGame();
		device.open(LoginActivity.class).finish();
		// Started with no address, the page shows blank.
		device.app.startActivity(new Intent(device.app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		LoginActivity blank = device.open(LoginActivity.class);
		// An intent without an address leaves the WebView on about:blank.
		assertEquals("about:blank", Device.shownUrl(Device.webView(blank)));
		blank.finish();
		LoginActivity.openUrl(device.app, "http://v.muse2.app.qa.portal.example/Setting/Personal", "a=1");
		// lastPost joins the posted address and body with one space.
		assertEquals("http://v.muse2.app.qa.portal.example/Setting/Personal a=1",
				PostingWebView.lastPost(Device.webView(device.open(LoginActivity.class))));

		ExpressCheckoutActivity.openUrl(device.app, "http://v.muse2.app.qa.portal.example/Paycenter/PurchaseInGame/3");
		ExpressCheckoutActivity checkout = device.open(ExpressCheckoutActivity.class);
		assertTrue(Device.shownUrl(Device.webView(checkout)).startsWith(
				"http://v.muse2.app.qa.portal.example/Paycenter/PurchaseInGame/3?muse_extra_info=1"));
		ExpressCheckoutActivity.openUrl(device.app, "https://v.muse2.app.qa.portal.example/Paycenter/IAB/", "strSignedData=x");
		// This open reuses the checkout activity already shown, so the main looper is idled for
		// the post to reach its WebView.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("https://v.muse2.app.qa.portal.example/Paycenter/IAB/ strSignedData=x",
				PostingWebView.lastPost(Device.webView(checkout)));
	}

	@Test
	public void theLogoAlertsAndTexts() throws Exception {
		Device device = Device.usual();
		MainActivity game = device.launchGame();
		Muse.openIGSLogo(game);
		ImageView logo = find(game.getWindow().getDecorView(), ImageView.class);
		assertEquals(0x7f020082, shadowOf(logo.getBackground()).getCreatedFromResId());
		Muse.closeIGSLogo();

		Muse.alert("Hello");
		AlertDialog hello = alertSaying("Hello");
		press(hello, AlertDialog.BUTTON_POSITIVE);
		assertFalse(hello.isShowing());

		// Before any language is set, the English text is returned.
		assertEquals("OK", Muse.getMultiLanguageMessage("OK", "?"));
		Muse.setWebLanguages("tw");
		assertEquals("確定", Muse.getMultiLanguageMessage("OK", "?"));
		Muse.setWebLanguages("cn");
		assertEquals("确定", Muse.getMultiLanguageMessage("OK", "?"));
		assertEquals("简体中文", Muse.getMultiLanguageMessage("LANGUAGE_NAME", "?"));
		Muse.setWebLanguages("en");
		assertEquals("Quit the game?", Muse.getMultiLanguageMessage("END_GAME", "?"));
		// A key missing from the table returns the second argument.
		assertEquals("fallback", Muse.getMultiLanguageMessage("NO_SUCH_KEY", "fallback"));
	}
}
