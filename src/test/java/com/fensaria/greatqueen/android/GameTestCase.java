package com.fensaria.greatqueen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK keeps its state in statics, which outlive Robolectric's reset between tests: each test
 * starts from the values they had before the first test ran.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
	/**
	 * Every class whose non-final statics hold SDK state must be listed, or its state leaks from
	 * one test into the next.
	 */
	private static final Class<?>[] STATEFUL = {com.fensaria.muse.Muse.class,
			com.fensaria.muse.internal.MuseInternal.class, com.fensaria.muse.LoginActivity.class,
			com.fensaria.muse.ExpressCheckoutActivity.class, com.fensaria.muse.widget.WebUI.class,
			com.fensaria.muse.widget.Command_use_NewsWebView.class, com.fensaria.muse.widget.DeviceUniqueIDManager.class,
			com.fensaria.muse.internal.NewFacebookHelper.class, com.fensaria.muse.internal.GameCenterHelper.class,
			com.fensaria.muse.command.SendSmsCommand.class, android.support.v4.content.LocalBroadcastManager.class};
	private static Map<Field, Object> pristine;

	@Before
	public void resetSdk() throws Exception {
		ShadowLog.stream = System.out;
		// The snapshot is taken once, before any test has run, so every test starts from those
		// first values.
		if (pristine == null) {
			pristine = new LinkedHashMap<>();
			for (Class<?> type : STATEFUL) {
				for (Field field : type.getDeclaredFields()) {
					// Final fields are skipped, as reflection cannot set a static final.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						pristine.put(field, field.get(null));
					}
				}
			}
		}
		// Only references are put back: an object that a test changed in place keeps its changes.
		for (Map.Entry<Field, Object> entry : pristine.entrySet()) {
			entry.getKey().set(null, entry.getValue());
		}
		// Each test starts with no Facebook user logged in.
		LoginManager.getInstance().logOut();
	}

	/** The shown alert whose message is the given text. */
	protected static AlertDialog alertSaying(String message) {
		// Only shown alerts count; none matching is an assertion failure.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no alert says " + message);
	}

	/** Sets what MuseConfig.json gave the SDK, as another game's settings would. */
	protected static void setSetting(String field, Object value) throws Exception {
		Field setting = com.fensaria.muse.internal.MuseInternal.class.getDeclaredField(field);
		setting.setAccessible(true);
		setting.set(com.fensaria.muse.internal.MuseInternal.getInstance(), value);
	}

	/** Presses the alert's button as the user would. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling 50 ms runs the work the click posts, such as dismissing the alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** What the game logged: its initialize and login results. */
	protected static List<String> gameLog() {
		List<String> messages = new ArrayList<>();
		// Only the game's own tag is read, not the SDK's logs.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GreatQueen")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
