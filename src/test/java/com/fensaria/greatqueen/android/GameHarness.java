package com.fensaria.greatqueen.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * Starts the game as a device would: the platform's servers (the stand-in), the Play Store's
 * billing service bound to the stand-in, the phone-state permission granted, then MainActivity.
 */
public final class GameHarness {
	public final PlatformServer server;
	public final PlayBillingStandIn billing;
	public final Application app;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	private GameHarness(boolean grantPhoneState) throws Exception {
		resetSdk();
		ShadowLog.stream = System.out;
		server = PlatformServer.start();
		app = RuntimeEnvironment.getApplication();
		billing = new PlayBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(IInAppBillingService.PLAY_STORE_PACKAGE, "BillingService"), billing);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (grantPhoneState) {
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** The game started, initialized and logged in (MainActivity logs both results). */
	public static GameHarness launch() throws Exception {
		GameHarness game = new GameHarness(true);
		game.controller = Robolectric.buildActivity(MainActivity.class).setup();
		game.activity = game.controller.get();
		game.waitFor(() -> ShadowLog.getLogsForTag("GreatQueen").size() > 1);
		return game;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** The SDK keeps its state in statics: start each test from a fresh SDK. */
	private static void resetSdk() throws Exception {
		for (Class<?> type : new Class<?>[] {com.fensaria.muse.Muse.class,
				com.fensaria.muse.internal.MuseInternal.class}) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
					field.setAccessible(true);
					field.set(null, field.getType().isPrimitive() ? field.get(null) : null);
				}
			}
		}
	}
}
