/*
 * Talks to Google Play's in-app billing service over a bound binder. The constructor binds and
 * reports setup once through finishSetup; purchaseItem starts the purchase screen on Muse's
 * current activity, and that activity must pass its results to onActivityResult, which parses the
 * bought record, stores it in the temp map by order id and calls the waiting listener. consume,
 * price and owned-purchase queries call the service directly and answer 3 when it is not
 * connected. checkPurchaseHistory runs a task on one shared background looper thread, and destroy
 * unbinds.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fensaria.muse.Muse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3): binds to the Play Store's billing service, buys through
 * the purchase screen on the current activity, and keeps bought records in a temp store until
 * they are consumed.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version argument of every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/** Request code of the purchase screen's result. */
	private static final int RC_PURCHASE = 20001;
	/**
	 * Key of the numeric result in the service's bundles and in the purchase screen's result
	 * intent.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Split on "/" and indexed by code, so entry n must describe code n.
	 */
	private static final String IAB_MSG = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned";
	/**
	 * Indexed by -1000 minus the code, so entry n must describe code -1000 - n.
	 */
	private static final String IABHELPER_MSG = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Timeout/-1012:Invalid state";

	public interface IabSetupListener {
		void onComplete(int responseCode);
	}

	public interface IabPurchaseListener {
		void onComplete(int response, MuseIABRecord iabRecord);
	}

	public interface IabConsumeListener {
		void onComplete(int response, MuseIABRecord iabRecord);
	}

	/**
	 * Static, so every helper shares one history thread; it is created on first use and never
	 * stopped here.
	 */
	private static HandlerThread historyThread;

	private final String packageName;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	private IabSetupListener setupListener;
	/**
	 * Holds the caller of the one purchase in flight; a second purchaseItem before the result
	 * arrives replaces the first caller, which then never hears back.
	 */
	private IabPurchaseListener purchaseListener;
	/** Bought records by order id, until they are consumed. */
	private final Map<String, MuseIABRecord> tempRecords = new LinkedHashMap<String, MuseIABRecord>();

	/**
	 * Setup is reported either later from onServiceConnected or, when binding fails, synchronously
	 * before the constructor returns, so the listener must not rely on the constructed helper
	 * being assigned yet.
	 */
	public IabHelper(Context context, IabSetupListener listener) {
		packageName = context.getPackageName();
		setupListener = listener;
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Defaults to 3 (Billing Unavailable) when the binder yields no service interface.
				int response = 3;
				if (service != null) {
					try {
						response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						// -1001 marks a remote failure while checking support, as in the helper's
						// message table.
						response = -1001;
					}
				}
				finishSetup(response);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the service makes later purchase, consume and query calls answer 3
				// until a reconnect.
				service = null;
			}
		};
		Intent intent = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.PLAY_STORE_PACKAGE);
		boolean bound;
		try {
			// Bound through the application context so the binding outlives any one activity;
			// destroy unbinds through the same context.
			bound = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			// Cleared so destroy does not try to unbind a connection that never bound.
			serviceConnection = null;
			finishSetup(3);
		}
	}

	/** The setup listener hears exactly once. */
	private void finishSetup(int response) {
		// Read and cleared before calling, so a later reconnect running onServiceConnected again
		// does not repeat the setup result.
		IabSetupListener listener = setupListener;
		setupListener = null;
		if (listener != null) {
			Log.v(TAG, "setup finished: " + getResponseDesc(response));
			listener.onComplete(response);
		}
	}

	public static String getResponseDesc(int code) {
		// Both tables are split on each call; nothing is cached.
		String[] iabMsgs = IAB_MSG.split("/");
		String[] iabHelperMsgs = IABHELPER_MSG.split("/");
		// For example code 7 returns "7:Item Already Owned".
		if (code >= 0 && code < iabMsgs.length) {
			return iabMsgs[code];
		}
		// For example -1005 gives index 5, "-1005:User cancelled"; a code in neither range, such
		// as 42, gives "42:Unknown".
		if (code <= -1000 && -1000 - code < iabHelperMsgs.length) {
			return iabHelperMsgs[-1000 - code];
		}
		return code + ":Unknown";
	}

	/** Starts the purchase screen on the current activity; the result comes to onActivityResult. */
	public void purchaseItem(String sku, String payload, IabPurchaseListener listener) {
		Activity activity = Muse.getCurrentActivity();
		if (service == null || activity == null) {
			// 3 when the service is not connected, otherwise -1012 because there is no activity to
			// start the screen from.
			listener.onComplete(service == null ? 3 : -1012, null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, payload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != 0) {
				listener.onComplete(response, null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so onActivityResult can find the caller.
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_PURCHASE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a stray later result with RC_PURCHASE does not reach a caller already
			// told -1004.
			purchaseListener = null;
			listener.onComplete(-1004, null);
		} catch (RemoteException e) {
			listener.onComplete(-1001, null);
		}
	}

	/** @return true when the result is the purchase screen's */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false so the caller can handle them itself.
		if (requestCode != RC_PURCHASE) {
			return false;
		}
		IabPurchaseListener listener = purchaseListener;
		// Taken and cleared first, so each purchase's listener hears at most once even if the
		// result is delivered twice.
		purchaseListener = null;
		if (listener == null) {
			return true;
		}
		if (data == null) {
			listener.onComplete(-1002, null);
			return true;
		}
		// A missing response extra counts as 0.
		int response = data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null) {
				listener.onComplete(-1008, null);
				return true;
			}
			try {
				MuseIABRecord record = new MuseIABRecord(ITEM_TYPE_INAPP, purchaseData, signature);
				// Stored before the listener runs so the listener can already look the record up
				// by order id.
				insertIabRecordInTemp(record);
				listener.onComplete(0, record);
			} catch (JSONException e) {
				listener.onComplete(-1002, null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(response, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onComplete(-1005, null);
		} else {
			listener.onComplete(-1006, null);
		}
		return true;
	}

	public void consume(MuseIABRecord record, IabConsumeListener listener) {
		int response;
		if (service == null) {
			response = 3;
		} else if (MuseInternal.isNullOrEmpty(record.getToken())) {
			response = -1007;
		} else {
			try {
				response = service.consumePurchase(API_VERSION, packageName, record.getToken());
			} catch (RemoteException e) {
				response = -1001;
			}
		}
		// The listener is optional; with none, the result is dropped.
		if (listener != null) {
			listener.onComplete(response, record);
		}
	}

	/** @return the product's price, or "" when Google Play gives none */
	public String GetIabProductPrice(String productId) throws RemoteException {
		if (service == null) {
			return "";
		}
		// Asks about this one product only.
		Bundle query = new Bundle();
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(productId);
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// Any non-zero response or a missing details list yields "", the same as no service.
		if (details.getInt(RESPONSE_CODE) != 0 || list == null) {
			return "";
		}
		for (String item : list) {
			try {
				JSONObject json = new JSONObject(item);
				if (productId.equals(json.optString("productId"))) {
					return json.optString("price");
				}
			} catch (JSONException e) {
				// A malformed entry is logged and skipped, and the search goes on.
				Log.e(TAG, "bad sku details: " + item);
			}
		}
		return "";
	}

	/** Adds the owned, unconsumed purchases to items. @return 0 when Google Play answered */
	public int queryPurchasedItems(ArrayList<MuseIABRecord> items, Context context) throws RemoteException, JSONException {
		if (service == null) {
			return 3;
		}
		// The first page is asked for with a null token; each answer may carry a token for the
		// next page.
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			// A failed page returns its code at once, leaving the earlier pages' records already
			// added to items.
			if (response != 0) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return -1002;
			}
			for (int i = 0; i < data.size(); i++) {
				// Data and signature lists are read pairwise by index.
				items.add(new MuseIABRecord(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!MuseInternal.isNullOrEmpty(continuationToken));
		return 0;
	}

	/**
	 * Resends the owned purchases to the platform, off the main thread: on a looper thread of its
	 * own, where the task's asynchronous HTTP answers arrive.
	 */
	public void checkPurchaseHistory(String key, String userId) {
		// Locked on the class so two helpers cannot each start a thread.
		synchronized (IabHelper.class) {
			if (historyThread == null) {
				historyThread = new HandlerThread("PurchaseHistoryChecker");
				historyThread.start();
			}
		}
		// Each call posts a new task; tasks run one at a time, in posting order, on the one
		// looper.
		new Handler(historyThread.getLooper()).post(new PurchaseHistoryCheckerTask(this, key, userId));
	}

	public MuseIABRecord findIabRecordInTemp(String orderId) {
		// Every access to the map locks it, so helpers and tasks on different threads see it in a
		// consistent state.
		synchronized (tempRecords) {
			return tempRecords.get(orderId);
		}
	}

	public void insertIabRecordInTemp(MuseIABRecord record) {
		synchronized (tempRecords) {
			// Keyed by order id, so a record with the same order id replaces the earlier one.
			tempRecords.put(record.getOrderId(), record);
		}
	}

	public void deleteIabRecordInTemp(MuseIABRecord record) {
		synchronized (tempRecords) {
			tempRecords.remove(record.getOrderId());
		}
	}

	public void destroy(Context context) {
		if (serviceConnection != null) {
			try {
				context.getApplicationContext().unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// Unbinding a connection the context does not hold is logged, not thrown.
				Log.w(TAG, "billing service was not bound");
			}
			serviceConnection = null;
		}
		// Cleared even when nothing was bound, so later calls answer 3.
		service = null;
	}
}
