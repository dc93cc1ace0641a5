/*
 * Looks up the user's purchased in-app items and sends each one to a payment server, consuming a
 * purchase only after the server confirms it. run checks that the helper, key and id are present,
 * then consumePurchasedItem queries the purchases and, for each record, calls
 * insertIabRecordInTemp and then resendIabRecordToIGS. The resend builds a URL and a JSON body
 * from the record and the MuseInternal settings and posts it asynchronously. In the success
 * callback, a reply whose first field is "1" deletes the temp record and consumes the purchase.
 */
package com.fensaria.muse.internal;

import android.os.RemoteException;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryCheckerTask implements Runnable
{	
    private static final String TAG = "PurchaseHistoryChecker";
	
	private IabHelper iabHelper;
	private String key;
	private String id;
	
	/**
	 * Package-private; the three arguments are only checked later in run, so null values are
	 * accepted here.
	 */
	PurchaseHistoryCheckerTask(IabHelper helper, String key, String id)
	{
		iabHelper = helper;
		this.key = key;
		this.id = id;
	}
	
	public void run()
	{
		// A null helper is logged as an error, while a null key or id is only a debug message; in
		// either case nothing is queried or posted.
		if(iabHelper == null)
        {
        	Log.e(TAG, "IAB helper is null");
        }
		else if(key == null || id == null)
		{
			Log.d(TAG, "session key or user id is null");
		}
		else
		{
			MuseInternal.getInstance().LogD(TAG, "check purchase history for user " + id);
    		consumePurchasedItem();
		}
    }
	
	private void consumePurchasedItem()
    {
    	Log.d(TAG, "consumePurchasedItem");
		try {
			ArrayList<MuseIABRecord> purchasedItems = new ArrayList<MuseIABRecord>();
			// queryPurchasedItems fills the supplied list; any response code other than 0 skips
			// the whole loop, so nothing is resent.
			int responseCode = iabHelper.queryPurchasedItems(purchasedItems, MuseInternal.getInstance().getContext());
            if(responseCode != 0)
                Log.e(TAG, "query purchased items failed");
            else
            {
            	for(int i = 0; i < purchasedItems.size(); i++)
            	{
            		MuseIABRecord iabRecord = purchasedItems.get(i);
            		// The record is inserted into the temp store before the post and deleted only
            		// in the success callback, so a post that fails or gets a reply other than "1"
            		// leaves it there and unconsumed.
            		iabHelper.insertIabRecordInTemp(iabRecord);
            		resendIabRecordToIGS(key, id, iabRecord);
            	}
            }
		} catch (RemoteException e) {
			// If an exception is thrown inside the loop, the remaining records are skipped in this
			// run.
			Log.e(TAG, "remote exception while query purchased items");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e(TAG, "json exception while query purchased items");
			e.printStackTrace();
		}
    }
	
	private void resendIabRecordToIGS_Test(String key, String id, final MuseIABRecord iabRecord)
	{
		Log.d(TAG, "resendIabRecordToIGS");
        
        iabHelper.deleteIabRecordInTemp(iabRecord);
        iabHelper.consume(iabRecord, null);
	}

    private void resendIabRecordToIGS(String key, String id, final MuseIABRecord iabRecord)
    {
    	Log.d(TAG, "resendIabRecordToIGS");
    	String url = null;
    	String bankUrlHead = "http://";
    	String urlTail = "/Paycenter/IABBackground";
    	String serverDomain = MuseInternal.getInstance().getServerDomain();

        // Environment 1 replaces the domain with a fixed host and environment 2 switches the bank
        // URL to HTTPS; both affect only the mode-1 URL, since the default URL below reads
        // getServerDomain directly and always uses http.
        if(MuseInternal.getInstance().getEnvironment() == 1){
            serverDomain = "staging.example";
        }

        if(MuseInternal.getInstance().getEnvironment() == 2){
            bankUrlHead = "https://";
        }

        int mode = MuseInternal.getInstance().getBackgroundMode();
        url = "http://"+MuseInternal.getInstance().getDomainPrefix()+"."+MuseInternal.getInstance().getServerDomain()+urlTail;//default url
        if(mode == 1){
            url = bankUrlHead+"bank."+serverDomain+"/common/receive/GooglePlay/Settle.aspx";
        }
        Log.e("resend_url","url = "+url);
    	final String purchaseData, signature, orderId, developerPayload;
    	
    	orderId = iabRecord.getOrderId();
		purchaseData = iabRecord.getOriginalJson();
		signature = iabRecord.getSignature();
		developerPayload = iabRecord.getDeveloperPayload();
        JSONObject costrData = new JSONObject();
        try {
            // Mode 1 sends the same five values under keys with an f_ prefix; in both modes the
            // user id field carries the session key, not id.
            if(mode == 1){
                costrData.put("f_strSignedData", purchaseData);
                costrData.put("f_strSignature", signature);
                costrData.put("f_strStartID", orderId);
                costrData.put("f_strUserID", key);
                costrData.put("f_strPlatformData", developerPayload);
            }else{
                costrData.put("strSignedData", purchaseData);
                costrData.put("strSignature", signature);
                costrData.put("strStartID", orderId);
                costrData.put("strUserID", key);
                costrData.put("strPlatformData", developerPayload);
            }
        } catch (JSONException e) {
            // A failed put leaves the fields added so far, and the check below still posts them if
            // at least one was added.
            e.printStackTrace();
        }
        MuseInternal.getInstance().LogE("resendIabRecordToIGS","backgroundMode = "+mode);
        MuseInternal.getInstance().LogE("resendIabRecordToIGS 1"," "+purchaseData);
        MuseInternal.getInstance().LogE("resendIabRecordToIGS 2"," "+signature);
        MuseInternal.getInstance().LogE("resendIabRecordToIGS 3"," "+orderId);
        MuseInternal.getInstance().LogE("resendIabRecordToIGS 4"," "+(key != null ? "***" : null));
        MuseInternal.getInstance().LogE("resendIabRecordToIGS 5"," "+developerPayload);
        // JSONObject.put with a null value stores nothing, so if every record value is null the
        // body is empty and no request is made.
        if(costrData != null && costrData.length() != 0){
            MuseInternal.getInstance().postToService(url, costrData.toString(),new AsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                        {
                            // called when response HTTP status is "200 OK"
                            if(responseBody!=null&&responseBody.length>0){
                                String strResponse = new String(responseBody);
                                // The reply is read as comma-separated fields and only the first
                                // is checked, so "1,..." counts as accepted; an empty or null body
                                // is ignored.
                                String[] result = strResponse.split(",");
                                MuseInternal.getInstance().LogI("resendIabRecordToIGS","resendIabRecordToIGS - strResponse = "+strResponse);
                                if(result[0].equals("1"))
                                {
                                    // Delete runs before consume; consume is given no listener, so
                                    // its outcome is not reported back here.
                                    iabHelper.deleteIabRecordInTemp(iabRecord);
                                    iabHelper.consume(iabRecord, null);	// Consume resent record
                                }
                                else
                                {
                                	Log.e(TAG, "resendIabRecordToIGS Failed, result[0] = " + result[0]);									
                                }
                            }
                        	
                        }
                    
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                        {
                        	// No retry happens here, and the record is neither deleted nor
                        	// consumed.
                        	MuseInternal.getInstance().LogE("resendIabRecordToIGS","resendIabRecordToIGS Failure");
                        	MuseInternal.getInstance().LogE("resendIabRecordToIGS","resendIabRecordToIGS - Throwable =" + error);
                        }
                    });	  
        }
    }
}
