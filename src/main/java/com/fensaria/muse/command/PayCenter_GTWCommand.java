/*
 * Handles pay-center requests that arrive as URIs from a web view, and dispatches on the "type"
 * query parameter. A "Buy" request starts a Google Play in-app purchase through the MuseInternal
 * singleton, guarded by its shared billing flag. On success, the signed purchase record goes to
 * the pay-center page chosen by the current purchase type. Failures and cancellations show
 * localized alerts, notify the game through Muse.onCallback and, for any result other than
 * success, ask the server to delete the platform data. A "Ret" request reports the pay center's
 * final state to the game, and getIABErrorCode turns billing error messages into numeric codes
 * that pick the alert.
 */
package com.fensaria.muse.command;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseIABRecord;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Command_use_NewsWebView;
import com.fensaria.muse.widget.MuseWebViewController;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides TAG; purchase state such as the billing flag, purchase type and login
 * mode is read from and written to MuseInternal.
 */
public class PayCenter_GTWCommand implements Command {
	private static final String TAG = "IAB_" + PayCenter_GTWCommand.class.getSimpleName();

	@Override
	public void execute(MuseWebViewController webview, Uri uri) {

		MuseInternal.getInstance().LogE("PayCenter_GTWCommand-uri",""+uri);
		
		String type 			= uri.getQueryParameter("type");		
		
		// A missing type parameter makes this call throw NullPointerException; matching ignores
		// case, so "buy" also starts a purchase.
		if (type.equalsIgnoreCase("Buy")) {
					
			// A Buy that arrives while the billing flag is set is dropped and the flag is cleared,
			// so the request after it can proceed.
			if (MuseInternal.getInstance().getIsBilling()){
			
				String PlatformData = uri.getQueryParameter("PlatformData");
				Log.e(TAG, "Now is purchasing , so platformData :" + PlatformData + " is cancel ");
				
				MuseInternal.getInstance().setIsBilling(false);
				
			}else {

				if (MuseInternal.getInstance().getIsUseIAB() == 1){

					// The flag is set before funcBuy runs, so a second Buy that arrives during
					// this purchase takes the branch above; when getIsUseIAB is not 1 the user
					// only sees an alert.
					MuseInternal.getInstance().setIsBilling(true);
					funcBuy(webview,uri);
				}
				else
					Muse.alert(Muse.getMultiLanguageMessage("NOT_SUPPORT_IAB", "您所在的地區不支援 google play 服務"));				
			}		
			

		} else if (type.equalsIgnoreCase("Ret")) {

			funcRet(webview,uri);

		} else {
			Log.e(TAG, "Unknow type:" + type);
		}

	}
		
    /**
     * Takes ProductID as the SKU and PlatformData as the payload for the purchase. A missing SKU
     * ends the request after a log line, and a missing or empty PlatformData shows a timeout alert
     * instead of starting billing.
     */
    private void funcBuy(final MuseWebViewController webview,Uri uri){
    	
    	Log.e(TAG, "funcBuy");

		String sku     			= uri.getQueryParameter("ProductID");
		final String PlatformData = uri.getQueryParameter("PlatformData");
		uri.getQueryParameter("cb");
		
		if ( sku == null )
		{
			Log.e(TAG, "no product id");
			return;
		}
		else{

	    	MuseInternal.getInstance().LogE(TAG, "pruchase for product " + sku);
	    	MuseInternal.getInstance().LogE(TAG, "PlatformData:" + PlatformData);
	    		    				    	
			if (PlatformData == null || PlatformData.isEmpty())
			{
				myLogD("PlatformData is null");
				
				// When the alert is dismissed, only express checkout returns to the game; other
				// purchase types stay where they are.
				Muse.alert(Muse.getMultiLanguageMessage("PAYCENTER_ERROR_MSG", "您與伺服器的連線已逾時，請稍候再進行嘗試(9)"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (MuseInternal.getPurchaseType()) {
						case expressCheckout:
							MuseInternal.onBackToGame();
							break;
						default:
							break;
						}	
					}
				
				} );
			
			}else{
										
				//PurchaseIab
				MuseInternal.getInstance().purchaseIabItem(sku, PlatformData, new Muse.IPurchaseIabItemCallback() {
									
					@Override
					public void onComplete(CancelableResult cancelableResult, final Error e, final MuseIABRecord iabRecord) {
					
						// The result is switched on twice: this first switch only does cleanup,
						// deleting the server-side platform data for every result except success,
						// before the second switch decides what the user sees.
						switch (cancelableResult) {
						case success:
							Log.e("Buy", "Buy");
							break;
						default:
							Log.e(TAG, "purchase:"+iabRecord);
							
							
							//client付款失敗就應該自己del 
							delPlatformDataToService(PlatformData);
							break;
					
						}
						
						
						switch (cancelableResult) {
						case success :
							
							// Web views and activities are touched below, so the work is posted to
							// the Android UI thread.
							MuseInternal.postOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									Log.d(TAG, "purchaseIabItem success");
									
									String strSignedData;
									String strSignature;
									String strStartID;
									
									String strUserID;
									String strPlatformData;
									
									String PaycenterURL;

									
									String domainPrefix = "";
									
									if (MuseInternal.getInstance().getEnvironment() == 2)
										domainPrefix = "";
									
									String serverDomain = MuseInternal.getInstance().getServerDomain();

									if (MuseInternal.getInstance().getEnvironment() == 1)
										domainPrefix = "www";
									
									PaycenterURL = "https://" + MuseInternal.getInstance().getDomainPrefix() + "."
											+ MuseInternal.getInstance().getServerDomain() + "/Paycenter/IAB/";
									
									strSignedData = "strSignedData=" + iabRecord.getOriginalJson();
									strSignature = "&strSignature=" + iabRecord.getSignature();
									strStartID = "&strStartID=" + iabRecord.getOrderId();
														
									strUserID = "&strUserID=" + MuseInternal.getInstance().getMemberNo();
									
									strPlatformData = "&strPlatformData=" + iabRecord.getDeveloperPayload();

									// urlParam is a form body with the fields strSignedData,
									// strSignature, strStartID, strUserID and strPlatformData, in
									// that order; the start ID is the Play order ID and the
									// platform data is the developer payload from the record.
									String urlParam = strSignedData + strSignature + strStartID + strUserID + strPlatformData;
									
									Log.e("To Webpage group set Order form", "To Webpage group set Order form");
									MuseInternal.getInstance().LogE("To Webpage group set Order form1", " " + iabRecord.getOriginalJson());
									MuseInternal.getInstance().LogE("To Webpage group set Order form2", " " + iabRecord.getSignature());
									MuseInternal.getInstance().LogE("To Webpage group set Order form3", " " + iabRecord.getOrderId());
									MuseInternal.getInstance().LogE("To Webpage group set Order form4", " " + MuseInternal.getInstance().getMemberNo());
									MuseInternal.getInstance().LogE("To Webpage group set Order form5", " " + iabRecord.getDeveloperPayload());
									
									// Pay-center types open the page in the news web view in login
									// mode 1 and through openUrl otherwise; express checkout posts
									// into its own web view; unknown types are logged and handled
									// like the pay-center types.
									switch (MuseInternal.getPurchaseType()) {
								
									case openPayCenter:
									case openPayCenterByItemNumber:
										
										if(MuseInternal.getInstance().getLoginMode()==1){
											
											 LoginActivity.NEWSTypeWeb(Muse.getContext(), PaycenterURL, urlParam);

										}else{
											
											 LoginActivity.openUrl(Muse.getContext(), PaycenterURL, urlParam);

										}
									
										break;
									case expressCheckout:
										
										MuseInternal.getInstance().getExpressCheckoutWebView().postUrl(PaycenterURL, urlParam);
										break;
										
									default:
										Log.e(TAG, "[funcBuy] Unknow PurchaseType:"+MuseInternal.getPurchaseType());

										if(MuseInternal.getInstance().getLoginMode()==1){
											
											 LoginActivity.NEWSTypeWeb(Muse.getContext(), PaycenterURL, urlParam);

										}else{
											
											 LoginActivity.openUrl(Muse.getContext(), PaycenterURL, urlParam);

										}

										break;
									}
									
									
								}
							});


							break;
							
						// Each error alert appends the code from getIABErrorCode in parentheses.
						// When dismissed, it sends express checkout back to the game and fires
						// PurchaseFailed with the error text.
						case error :
							String sError = e.getMessage();
							MuseInternal.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
								}
							});
							
							// Code 3 comes from the exact message "3:Billing Unavailable" and gets
							// its own Play-store login hint.
							if ( getIABErrorCode(e.getMessage()) == 3  ){
										
			   					Muse.alert(Muse.getMultiLanguageMessage("BILLING_UNAVAILABLE", "系統無法連線到 GooglePlay，請確認您的 Play商店有進行登入，且保持較新的版本") + "(" + getIABErrorCode(e.getMessage()) + ")",

			   					new DialogInterface.OnClickListener() {
			   						@Override
			   						public void onClick(DialogInterface dialog, int which) {
			   							
										switch (MuseInternal.getPurchaseType()) {
										case expressCheckout:
											MuseInternal.onBackToGame();
											break;
										default:
											break;
										}			
			   							Muse.onCallback("PurchaseFailed", String.valueOf(e));				    
			   						}
			   					});
								
							}
					    	else{	// 顯示與伺服器通訊錯誤
					    		
				    			// Code 7 comes from "7:Item Already Owned" and asks the user to
				    			// restart before a new transaction.
				    			if ( getIABErrorCode(e.getMessage()) == 7  ) {
				    				
									Muse.alert(Muse.getMultiLanguageMessage("ITEM_ALREADY_OWNED", "您的上一筆交易尚未完成，請重新啟動遊戲後再進行新的交易") + "(" + getIABErrorCode(e.getMessage()) + ")",
									
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											switch (MuseInternal.getPurchaseType()) {
											case expressCheckout:
												MuseInternal.onBackToGame();
												break;
											default:
												break;
											}			
		   							
											Muse.onCallback("PurchaseFailed", String.valueOf(e));				    

										}
									});

									// This break leaves the whole result switch, so the generic
									// alert below is shown only for codes other than 3 and 7.
									break;
				    			}

								// Fallback for every other code, including 0 when the message
								// matched no known text.
								Muse.alert(Muse.getMultiLanguageMessage("PAYCENTER_ERROR_MSG", "您與伺服器的連線已逾時，請稍候再進行嘗試") + "(" + getIABErrorCode(e.getMessage()) + ")",
												
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
				    										   							
														switch (MuseInternal.getPurchaseType()) {
														case expressCheckout:
															MuseInternal.onBackToGame();
															break;
														default:
															break;
														}			
				   							
														Muse.onCallback("PurchaseFailed", String.valueOf(e));				    

													}
												});

					    	}
					    	
							break;

						case cancel :
							Muse.alert(Muse.getMultiLanguageMessage("PAYCENTER_CANCEL_MSG", "已取消儲值，請重新選擇項目\n"),
									
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Log.e(TAG, "on cancel type:" + MuseInternal.getPurchaseType());				   
											// Only openPayCenter reopens the pay center;
											// openPayCenterByItemNumber, expressCheckout and any
											// other type return to the game before
											// PurchaseCanceled is sent.
											switch (MuseInternal.getPurchaseType()) {
											case openPayCenter:
												MuseInternal.getInstance().reOpenPayCenter();
												break;
											default:
												MuseInternal.onBackToGame();
												break;
											}
											
											Muse.onCallback("PurchaseCanceled",null);
										}
									});

							
							break;
							
						default:
							break;
						}
					
					};					
				});// end purchaseIabItem				
				
			}
			
		}

    	
    }
            
	
	/**
	 * Reports the pay center's outcome: StartID and State are required, and OrderID is optional
	 * and passed to the game as is.
	 */
	public void funcRet (MuseWebViewController webview, Uri uri){

		final String StartID	= uri.getQueryParameter("StartID");		
		final String sState 	= uri.getQueryParameter("State");
		uri.getQueryParameter("cb");
		final String OrderID 	= uri.getQueryParameter("OrderID");
		
		if ((StartID == null) || (sState == null))
		{
			Log.e(TAG, "no id or state");
			return;
		}
		else
		{
			// Starting at 2 means a State that is not an integer, for example "abc", is reported
			// as a failure.
			int iState = 2;
			
			try{
				iState	= Integer.parseInt(sState);
			}catch (NumberFormatException e){
				Log.e(TAG, "invaid state : " + sState);
				e.printStackTrace();				
			}
							
			// States other than 0, 1 and 2 end here with no callback to the game.
			switch(iState)
			{
			case 0 :
				Log.d(TAG, "purchase "+StartID+" is canceled");
				Muse.onCallback("PayCenterCanceled", null);
				break;
			case 1 :
				Log.d(TAG, "purchase "+StartID+" success!");
				// The start ID goes to MuseInternal before the game receives the OrderID, which
				// may be null.
				MuseInternal.getInstance().onIGSIabSuccess(StartID);
				Muse.onCallback("PayCenter", OrderID);
				
				// The clean-web flag is 2 during the check and reset to 0 afterward; the news web
				// view is cleared only in login mode 1 while it is hidden.
				MuseInternal.getInstance().setNeedCleanWeb(2);
				  
				if (MuseInternal.getInstance().getNeedCleanWeb() == 2 && MuseInternal.getInstance().getLoginMode()==1 && !Command_use_NewsWebView.getInstance().isVisible()){
					Command_use_NewsWebView.getInstance().cleanWebView();
				}
				
				MuseInternal.getInstance().setNeedCleanWeb(0);
				
				break;
			case 2 :
				Log.d(TAG, "purchase "+StartID+" fail");
				Muse.onCallback("PayCenterFailled", OrderID);
				break;
			}
		}
	}



	
	private void delPlatformDataToService(String PlatformData) {		
		
		myLogD("delPlatformDataToService");
		
		// The delete endpoint lives on the paycenter.app host of the same server domain used for
		// the pay-center page.
		final String ServerURL = "https://paycenter.app." + MuseInternal.getInstance().getServerDomain() + "/GTWPlatform.svc/DelPlatformData";

		JSONObject json = new JSONObject();
		
		try {
			// The body is {"platformDataID": value}; if building it throws, the method returns and
			// nothing is posted.
			json.put("platformDataID", PlatformData);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		MuseInternal museInternal = MuseInternal.getInstance();
		
		// The outcome is only logged; there is no retry and no callback to the game.
		museInternal.postToService(ServerURL, json.toString(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				myLogD("delPlatformDataToService Success.");
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				myLogD("delPlatformDataToService Failed.");
			}
		});

	
	}
	
	// Maps an IAB error message to its response code; IabHelper messages map to -1000 - index
	public static int getIABErrorCode(String ErrorMessage){

		// Entries are "code:text" strings, so a message matches only when it equals a whole entry,
		// ignoring case; the index in iab_msgs equals the response code, so "7:Item Already Owned"
		// gives 7.
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
				
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"+
				"-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"+
				"-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"+
				"-1009:Subscriptions not available/-1010:Invalid consumption attempt/"+
		        "-1011:Timeout/-1012:Invalid state").split("/");
				

		
		String strError = ErrorMessage ;     
		// The loop keeps the last match, and a null ErrorMessage throws NullPointerException at
		// the first comparison.
		int iRe = 0;
		for (int i=0; i < iab_msgs.length; i++) {
		   if (strError.equalsIgnoreCase(iab_msgs[i])){ iRe=i;}
		}
		
		// The helper list is searched only when the first search left iRe at 0; for example,
		// "-1011:Timeout" sits at index 11 and yields -1000 - 11 = -1011.
		if(iRe==0){		
			for (int i=0; i < iabhelper_msgs.length; i++) {
				if (strError.equalsIgnoreCase(iabhelper_msgs[i])){ iRe=-1000-i;}
			}
		}		
		
		// A message that matches neither list returns 0.
		return iRe ;
    }	

	private void myLogD(String s){
		Log.d(TAG, s);
	}

	private void myLogE(String st, String s){
		Log.e(st, s);
	}

	    
}
