/*
 * Turns a command URI into a POST to a service and acts on its JSON reply. execute builds the
 * target address from the s, dm, sc and fn query parameters. When the URI has a fragment, execute
 * fills a JSON body from the fragment's parameters, replacing some keys with values held by
 * MuseInternal. Values that must be fetched asynchronously (a session token, a Facebook profile)
 * are counted in a PendingTaskHandler that shares the same JSONObject and posts it once its count
 * falls to zero; otherwise the body is posted at once. ResponseHandler reads the reply, storing
 * tokens and loading follow-up pages.
 */
package com.fensaria.muse.command;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.DeviceUniqueIDManager;
import com.fensaria.muse.widget.MuseWebViewController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ToServiceCommand implements Command {
	private static final String TAG = "ToServiceCommand";
	
	public ToServiceCommand() {
	}

	@Override
	public void execute(final MuseWebViewController controller, Uri uri) {
		// Progress is shown first; ResponseHandler hides it again, or PendingTaskHandler does on a
		// failed lookup.
		controller.showProgress(true);

		// Only s=1 sets isSSL; a missing parameter or any other value leaves it false.
		boolean isSSL = false;
		String s = uri.getQueryParameter("s");
		if (s != null) {
			isSSL = s.equals("1");
		}
		
		// successWork is an address loaded after a reply with no EM error; null means nothing
		// extra is loaded.
		final String successWork = uri.getQueryParameter("SuccessWork");
		Log.v(TAG, "SuccessWork = " + successWork);
		String dm = uri.getQueryParameter("dm");
		String sc = uri.getQueryParameter("sc");
		String fn = uri.getQueryParameter("fn");
		String url = CommandExecutor.makeUrl(isSSL, dm, sc, fn);
		Log.v(TAG, "url = " + url);

		// Without a fragment the call is posted with no body at all, in the else branch below.
		String fragment = uri.getEncodedFragment();
		if (fragment != null) {
			Log.v(TAG, "fragment = " + fragment);

			final JSONObject json = new JSONObject();
			// The handler is built on the calling thread, so Android requires that thread to have
			// a Looper, and its messages are handled there; it shares json with the callbacks
			// below.
			final PendingTaskHandler handler = new PendingTaskHandler(controller, url, successWork);
			Map<String, String> map = CommandExecutor.parseParameter(fragment);
			Set<Map.Entry<String, String>> set = map.entrySet();
			Iterator<Map.Entry<String, String>> it = set.iterator();

			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				try {
					// S_TOKEN uses the cached token when it is non-empty; otherwise one pending
					// task is counted before the asynchronous fetch, so the post at the end waits
					// for the handler to see the result.
					if (key.equals("S_TOKEN")) {
						String sToken = MuseInternal.getInstance().getSToken();
						if (sToken.length() > 0) {
							json.put(key, sToken);
						}
						else {
							handler.incTaskCount();
							DeviceUniqueIDManager csDeviceUniqueIDManager = MuseInternal.getInstance().getDeviceUniqueIDManager();
							if (csDeviceUniqueIDManager != null) {
								// Both callbacks reach the shared json only through a queued
								// message, so the merge happens on the handler's thread.
								csDeviceUniqueIDManager.getSessionTokenAndDeviceID(new Muse.IGetSessionTokenCallback() {
									@Override
									public void onSuccess() {
										ParsingData data = new ParsingData(json);
										Message msg = handler.obtainMessage();
										msg.obj = data;
										data.success = true;
										data.addValue("S_TOKEN", MuseInternal.getInstance().getSToken());
										handler.sendMessage(msg);
									}

									@Override
									public void onError(String errorMessage) {
										if (errorMessage.contains("SocketTimeoutException"))
										{
											MuseInternal.getInstance().LogE(TAG, "取得 SToken 逾時");
										}
										else
										{
											MuseInternal.getInstance().LogE(TAG, "取得 SToken 發生錯誤：" + errorMessage);
										}
										sendFailure(handler, json);
									}
								});
							}
							else {
								// With no manager to ask, the call ends as a failed one.
								sendFailure(handler, json);
							}
						}
					}
					else if (key.equals("MEM_NO")) {
						String memberNo = MuseInternal.getInstance().getMemberNo();
						json.put(key, memberNo);
					}
					else if (key.equals("RD")) {
						String skey = MuseInternal.getInstance().getSKey();
						json.put(key, skey);
					}
					else if (key.equals("PHONEBOOK")) {
						// not sent
					}
					else if (key.equals("FBLOGIN")) {
						// FBLOGIN always adds a pending task. The profile id, access token, app id
						// and an empty ge are merged only when result is success; error (shown as
						// a toast) and any other result send a message with success false, which
						// stops the post.
						handler.incTaskCount();
						final Activity activity = controller.getActivity();
						MuseFacebook.getMe(activity, new MuseFacebook.IGetMeCallback() {
							@Override
							public void onComplete(final CancelableResult result, final Error error, final JSONObject user) {
								Log.v(TAG, "[FBLOGIN] complete");
								final ParsingData data = new ParsingData(json);
								Message msg = handler.obtainMessage();
								msg.obj = data;
								switch (result) {
								case success:
									data.addValue("uid", user.optString("id"));
									data.addValue("at", MuseFacebook.getAccessToken());
									data.addValue("appid", MuseFacebook.getApplicationId());
									data.addValue("ge", "");
									data.success = true;
									handler.sendMessage(msg);
									break;
								case error:
									Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
									handler.sendMessage(msg);
									break;
								default:
									handler.sendMessage(msg);
									break;
								}
							}
						});
					}
					else if (key.equals("FBLIST")) {
						// not sent
					}
					else if (key.equals("APPINFO")) {
						// APPINFO is not copied itself; it expands into the ad and av keys.
						json.put("ad", MuseInternal.getInstance().getAppId());
						json.put("av", MuseInternal.getInstance().getAppVersionName());
					}
					else if (key.equals("DEVICEINFO")) {
						// DEVICEINFO becomes dtz, dost, dosv, dip and dl; dtz has the form "id
						// (name) offset N", with " (Daylight)" appended when daylight time
						// applies.
						MuseInternal muse = MuseInternal.getInstance();
						StringBuilder target = new StringBuilder();
						target.append(muse.getTimeZoneId());
						target.append(" (");
						target.append(muse.getTimeZoneName());
						target.append(") offset ");
						target.append(muse.getTimeZoneOffset());
						target.append(muse.inDaylightTime() ? " (Daylight)" : "");
						json.put("dtz", target.toString());
						json.put("dost", MuseInternal.getOs());
						json.put("dosv", MuseInternal.getOsVersion());
						json.put("dip", muse.getIPAddress());
						json.put("dl", MuseInternal.getLocale());
					}
					else if (key.equals("sn")) {
						// sn is both stored as the server number and sent unchanged.
						MuseInternal.getInstance().setServerNo(entry.getValue());
						json.put(key, entry.getValue());
					}
					else {
						// Any other key is copied with its fragment value as a string.
						json.put(key, entry.getValue());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// With no pending task the body is already complete and is posted now; otherwise the
			// handler posts it when its count reaches zero.
			if (handler.hasTask() == false && !handler.errorOccured) {
				String postParams = json.toString();
				// the payload may carry session tokens, so only its size is logged
				Log.v(TAG, "json length = " + postParams.length());
				postToService(controller, url, postParams, successWork);
			}
		}
		else {
			postToService(controller, url, null, successWork);
		}
	}
	
	/** data.success stays false: the handler ends the call and hides the progress. */
	private void sendFailure(PendingTaskHandler handler, JSONObject json) {
		Message msg = handler.obtainMessage();
		msg.obj = new ParsingData(json);
		handler.sendMessage(msg);
	}

	/**
	 * Posts to url with an Accept-Language header taken from the library locale. A non-null
	 * postParams is sent as a UTF-8 application/json body; a null one gives a POST with no body.
	 * If the encoding is rejected, nothing is posted.
	 */
	public static void postToService(final MuseWebViewController controller, String url, String postParams, String successWork) {
		// Create an instance of AsyncHttpClient.
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", MuseInternal.getLocale());
		
		ResponseHandler responseHandler = new ResponseHandler(controller, successWork);
		
		if (postParams != null) {
			StringEntity se;
			try {
				se = new StringEntity(postParams, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			client.post(controller.getWebView().getContext(), url, se, "application/json", responseHandler);
		}
		else {
			client.post(url, responseHandler); 
		}
	}

	/**
	 * Counts the outstanding asynchronous lookups of one execute call. For example, a missing
	 * S_TOKEN plus FBLOGIN gives taskCount 2; the first success merges its values and leaves 1,
	 * and the second leaves 0 and triggers the post. A failed message sets errorOccured and hides
	 * progress; after that, each later message only lowers the count and nothing is posted.
	 */
	private static class PendingTaskHandler extends Handler
	{
		private MuseWebViewController controller;
		private String url;
		private String successWork;
		private int taskCount = 0;
		private boolean errorOccured = false;

		public PendingTaskHandler(MuseWebViewController controller, String url, String successWork)
		{
			this.controller = controller;
			this.url = url;
			this.successWork = successWork;
		}

		@Override
		public void handleMessage(Message msg) {
			ParsingData data = (ParsingData)msg.obj;
			Log.v(TAG, "[handleMessage] count = " + taskCount);
			if (errorOccured) {
				taskCount--;
			}
			else if (data.success) {
				Set<Map.Entry<String, Object>> set = data.values.entrySet();
				Iterator<Map.Entry<String, Object>> it = set.iterator();

				while(it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					try {
						data.target.put(entry.getKey(), entry.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
						// A failing put marks the whole call failed; the remaining values are
						// still tried, then progress is hidden and nothing is posted.
						errorOccured = true;
					}
				}

				if (errorOccured) {
					controller.showProgress(false);
					return;
				}

				// The count drops only on success, so the post fires once, after the last pending
				// lookup.
				if (--taskCount == 0) {
					String postParams = data.target.toString();
					// the payload may carry session tokens, so only its size is logged
					Log.v(TAG, "json length = " + postParams.length());
					ToServiceCommand.postToService(controller, url, postParams, successWork);
				}
			}
			else {
				errorOccured = true;
				controller.showProgress(false);
			}
		}

		public void incTaskCount() {
			taskCount++;
		}

		public boolean hasTask() {
			return taskCount > 0;
		}
	}

	/**
	 * Interprets the service's reply for the page that issued the command.
	 */
	private static class ResponseHandler extends AsyncHttpResponseHandler
	{
		private MuseWebViewController controller;
		private String successWork;

		ResponseHandler(MuseWebViewController ctrl, String sw)
		{
			controller = ctrl;
			successWork = sw;
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
		{
			// The body is decoded with the platform default charset, and only for logging.
			String strResponse = "";
			if(response != null && response.length > 0)
			{
				strResponse = new String(response);
			}
			// A Throwable is logged and shown as a toast; whatever the cause, progress is hidden
			// and Muse.onNetworkError is called.
			if(e != null)
			{
				Log.e(TAG, "statusCode:" + statusCode);
				Log.e(TAG, "request failure (" + e.getLocalizedMessage() + ") : " + strResponse);
				Toast.makeText(Muse.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			controller.showProgress(false);
			Muse.onNetworkError();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response)
		{
			String strResponse = "";
			
			if(response != null && response.length > 0)
			{
				strResponse = new String(response);
			}
			
			// the response may carry a login token, so only its size is logged
			Log.v(TAG, "request success : " + strResponse.length() + " chars");
			try {
				// A body that is not a JSON object, including an empty one, lands in the catch
				// below and is shown as a toast.
				JSONObject json = new JSONObject(strResponse);
				String em = json.optString("EM");
				// An empty or absent EM means success; otherwise EM itself is shown to the user.
				if (em.length() == 0) {
					// RD, when present, becomes the login token and AN the member number; absent
					// keys leave the stored values unchanged.
					String rd = json.optString("RD");
					if (rd.length() > 0) {
						MuseInternal.getInstance().setLoginToken(rd);
					}

					String an = json.optString("AN");
					if (an.length() > 0) {
						MuseInternal.getInstance().setMemberNo(an);
					}

					// WI picks a follow-up action: Logout logs out, GetAppDownloadInfo passes PN
					// on to MuseInternal, and StartGame or any other value does nothing here.
					String wi = json.optString("WI");
					if (wi.equals("StartGame")) {
					}
					else if (wi.equals("Logout")) {
						MuseInternal.getInstance().logout();
					}
					else if (wi.equals("GetAppDownloadInfo")) {
						String packageName = json.optString("PN");
						MuseInternal.getInstance().launchAppOrOpenAppWebPage(packageName, null);
					}

					// successWork is loaded before UA, so when both exist UA is the last page
					// requested.
					if (successWork != null) {//如果有定義successWork則呼叫successWork url
						controller.loadUrl(successWork);
					}

					String ua = json.optString("UA");
					// Returning after loading UA skips the showProgress(false) at the end of the
					// method.
					if (ua.length() > 0) {//如果有定義下一頁則開啟下一頁
						controller.loadUrl(ua);
						return;
					}
				}
				else {
					Toast.makeText(Muse.getContext(), em, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(Muse.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			
			controller.showProgress(false);
		}
	}

	/**
	 * Carries one lookup's result to PendingTaskHandler. Its values are merged into target only
	 * when success is true; success defaults to false, so a bare instance signals failure.
	 */
	private class ParsingData {
		public boolean success = false;
		public JSONObject target;
		public Map<String, Object> values = new HashMap<String, Object>();
		
		public ParsingData(JSONObject target) {
			this.target = target;
		}
		
		public void addValue(String key, Object value) {
			values.put(key, value);
		}
	}
}
