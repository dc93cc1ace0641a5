/*
 * Starts an in-app billing purchase for the ProductID query value and reacts to its callback. On
 * success it asks for a fresh session key on the UI thread and, if one comes back, opens the bank
 * settle page with the signed purchase data posted to it. On error it turns the message into a
 * code with getIABErrorCode and shows an alert. On cancel it shows an alert and then reopens the
 * pay center.
 */
package com.fensaria.muse.command;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.PurchaseTypeEnum;
import com.fensaria.muse.internal.MuseIABRecord;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

public class IabCommand implements Command {
	private static final String TAG = "IabCommand";
	@Override
	public void execute(MuseWebViewController controller, Uri uri) {
		
		MuseInternal.getInstance().LogE("IabCommand-Uri", ""+uri);
		final String sku = uri.getQueryParameter("ProductID");
		// A missing ProductID only logs, so no purchase starts and the page gets no reply.
		if (sku == null) {
			Log.e(TAG, "no product id");
		} else {
			Log.d(TAG, "pruchase for product " + sku);
			MuseInternal.getInstance().purchaseIabItem(sku,
					new Muse.IPurchaseIabItemCallback() {
						@Override
						public void onComplete(CancelableResult result, final Error error, final MuseIABRecord iabRecord) {
							switch (result) {
							case success:
								MuseInternal.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MuseInternal.postOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Log.d(TAG, "purchase success, request new session key...");
												Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {

													@Override
													public void onComplete(String sessionKey) {
														// An empty key is the failure signal here. It is
														// only logged, with no alert and no PurchaseFailed
														// callback, and nothing is posted.
														if (sessionKey.equals("")) {
															Log.e(TAG, "update session key failed");
														} else {
															Log.d(TAG, "session updated, post result to server");
															String urlHead = "http://";
															// Environment 2 switches the scheme to https, and
															// environment 1 replaces the server domain with a
															// fixed one. So environment 2 with domain d gives
															// the https scheme, host bank.d and the Settle.aspx
															// path.
															if (MuseInternal.getInstance().getEnvironment() == 2)
																urlHead = "https://";
															
															String domain = MuseInternal.getInstance().getServerDomain();
															if (MuseInternal.getInstance().getEnvironment() == 1)
																domain = "dev.example";
															
															String url = urlHead + "bank."+ domain +"/Bank/GooglePlay/Settle.aspx";        		
															// The values are joined as they are into one form
															// body, in the order signed data, signature, order
															// id, session key. The record comes from the
															// purchase callback and the key from the session
															// update.
															String postData = "f_strSignedData=" + iabRecord.getOriginalJson() + "&f_strSignature=" + iabRecord.getSignature() + "&f_strStartID=" + iabRecord.getOrderId() + "&f_strUserID=" + sessionKey;
															LoginActivity.openUrl(Muse.getContext(), url, postData);
														}
														
													}
												});
											}
										});
										
																			
									}
								});
								
								break;

							case error:
								// 3: Billing Unavailable, 7: Item Already Owned
								if (getIABErrorCode(error.getMessage()) == 3) {
									String alertMessage = Muse.getMultiLanguageMessage("BILLING_UNAVAILABLE", "系統無法連線到 GooglePlay，請確認您的 Play商店有進行登入，且保持較新的版本");
									Muse.alert(alertMessage+"("+getIABErrorCode(error.getMessage())+")", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// On dismissal only the expressCheckout purchase type
											// goes back to the game first. Every type then reports
											// PurchaseFailed with the error's string form.
											switch (MuseInternal.getPurchaseType()) {
											case expressCheckout:
												MuseInternal.onBackToGame();
												break;
											default:
												break;
											}
											
											Muse.onCallback("PurchaseFailed", "" + error);
										}
									});
								} else if (getIABErrorCode(error.getMessage()) == 7){
									String alertMessage = Muse.getMultiLanguageMessage("BILLING_UNAVAILABLE", "系統無法連線到 GooglePlay，請確認您的 Play商店有進行登入，且保持較新的版本");
									Muse.alert(alertMessage+"("+getIABErrorCode(error.getMessage())+")", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (MuseInternal.getPurchaseType()) {
											case expressCheckout:
												MuseInternal.onBackToGame();
												break;
											default:
												break;
											}
											
											Muse.onCallback("PurchaseFailed", "" + error);
										}
									});
								} else{
									String alertMessage = Muse.getMultiLanguageMessage("PAYCENTER_ERROR_MSG", "您與伺服器的連線已逾時，請稍候再進行嘗試");
									Muse.alert(alertMessage+"("+getIABErrorCode(error.getMessage())+")", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (MuseInternal.getPurchaseType()) {
											case expressCheckout:
												MuseInternal.onBackToGame();
												break;
											default:
												break;
											}
											
											Muse.onCallback("PurchaseFailed", "" + error);
										}
									});
								}	
							
							break;
							case cancel:
								// A cancel reports nothing to the game; dismissing the alert
								// reopens the pay center.
								String alertMessage = Muse.getMultiLanguageMessage("PAYCENTER_CANCEL_MSG", "已取消儲值，請重新選擇項目\n");
								Muse.alert(alertMessage,new DialogInterface.OnClickListener() {
										
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Muse.GTW_openPayCenter();	
								}
								});
							break;
						default:
								break;
							}
						}
					});
		}
	}
	
	/**
	 * Returns a billing code for a message that equals, ignoring case, a whole entry such as
	 * 3:Billing Unavailable. The code is the entry's index in the list, and an unmatched message
	 * yields 0. The message must not be null.
	 */
	public static int getIABErrorCode(String ErrorMessage) {
		String[] iab_msgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		int i;
		int nRe=0;
		for (i = 0; i < iab_msgs.length; i++) {
			if (ErrorMessage.equalsIgnoreCase(iab_msgs[i])) {
				nRe=i;
			}
				
		}
		// The helper list is searched only when the first list gave 0, and its index i becomes
		// -1000 - i, so -1011:Timeout at index 11 returns -1011.
		if(nRe==0){
			String[] iabhelper_msgs = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Timeout/-1012:Invalid state".split("/");
			for (i = 0; i < iabhelper_msgs.length; i++) {
				if (ErrorMessage.equalsIgnoreCase(iabhelper_msgs[i])) {
					nRe= -1000 - i;
				}
			}
		}
		return nRe;
	};
	
}
