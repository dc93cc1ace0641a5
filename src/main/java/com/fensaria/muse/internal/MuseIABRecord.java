/*
 * Purchase subtype with an identical constructor, adding no state or behavior.
 */
package com.fensaria.muse.internal;

import org.json.JSONException;

public class MuseIABRecord extends Purchase {
	public MuseIABRecord(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		super(itemType, jsonPurchaseInfo, signature);
	}
}
