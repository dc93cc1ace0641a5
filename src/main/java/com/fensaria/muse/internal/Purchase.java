/*
 * Parses a Google Play purchase JSON once in the constructor, keeping the raw JSON and signature
 * beside the order id, product id, developer payload and token read from it; the getters only
 * return those values. Unparseable JSON makes the constructor throw JSONException.
 */
package com.fensaria.muse.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
	private String originalJson;
	private String signature;
	private String orderId;
	private String sku;
	private String developerPayload;
	private String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// optString yields "" for a missing key, so absent fields become empty strings, not null.
		orderId = json.optString("orderId");
		sku = json.optString("productId");
		developerPayload = json.optString("developerPayload");
		// Reads "token" first and falls back to "purchaseToken", then to "" when neither is
		// present.
		token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
}
