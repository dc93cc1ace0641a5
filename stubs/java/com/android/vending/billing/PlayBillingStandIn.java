/*
 * Stand-in for the Play Store's billing service (a billing service that can't be had here). It
 * answers unpaid: nothing is owned and a buy ends user-canceled (1), unless a test's own call
 * grants the next buy of a product (grantPurchase) or sets its price (setPrice). A granted buy
 * makes the product owned until it is consumed; its result, the intent the Play Store's purchase
 * screen would answer with, is taken with takeBuyResult.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> granted = new HashSet<>();
    /** Owned purchases: token to purchase JSON. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private int orders;
    private Intent buyResult;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void grantPurchase(String sku) {
        granted.add(sku);
    }

    public synchronized void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public synchronized Intent takeBuyResult() {
        Intent result = buyResult;
        buyResult = null;
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here; Google Play's service also answers OK for "subs" where
        // subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String sku : skus == null ? new ArrayList<String>() : skus) {
            if (prices.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                        + JSONObject.quote(prices.get(sku)) + "}");
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        for (String purchase : owned.values()) {
            if (purchase.contains("\"productId\":" + JSONObject.quote(sku))) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        if (!granted.remove(sku)) {
            return response(USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, json);
        buyResult = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json));
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buyResult,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : data) {
            signatures.add(sign(json));
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * This is a Base64 SHA-256 digest of the JSON, not the RSA signature Google Play makes with
     * the app's key, so a check against the app's public key would not pass.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
