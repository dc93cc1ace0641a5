/*
 * Runs HTTP GET, JSON POST and URL-encoded form POST requests, each on a newly started background
 * thread, and reports the outcome through an IHttpUrlRequestCallback. Each public request method
 * first validates its arguments, then takes a busy flag, so one instance carries at most one
 * request started through these methods at a time; a call made while busy is rejected at once. The
 * worker thread opens the connection, sends the body, reads the whole response as text and
 * delivers it. Errors collect in a shared message builder, and the finally block turns them into
 * one error callback. Timeouts and the redirect setting live in fields that outlast Reset.
 */
package com.fensaria.muse.widget;

import android.support.annotation.Nullable;
import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.internal.MuseInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * URL connection
 */
@SuppressWarnings("SpellCheckingInspection")
public class HttpURLConnect
{
	private final String DEBUG_TAG = "HttpURLConnect";
	private String strHttpUrl = null;
	private JSONObject csstrPostData = null;
	private Map<String, String> costrPostData = null;
	/**
	 * Callback of the request in flight; the worker's finally block reads this field, and busy
	 * rejections go through DuplicateHttpUrlRequestCallback so this one is not replaced.
	 */
	private IHttpUrlRequestCallback HttpUrlRequestCallback = null;
	private IHttpUrlRequestCallback DuplicateHttpUrlRequestCallback = null;
	private URL csUrl = null;
	private HttpURLConnection csUrlConn = null;
	private Map<String, String> costrHeader = null;
	private OutputStream csOut;
	private StringBuilder strEncodeData = null;
	private BufferedReader csReader;
	/**
	 * Milliseconds, passed straight to HttpURLConnection; 0 means no timeout there, and a negative
	 * value makes the setter throw inside the worker, which ends in an error callback.
	 */
	private int nConnectTimeout = 5000;
	private int nReadTimeout = 3000;
	/**
	 * Messages from validation, rejection and worker failures are appended here and delivered as
	 * one Error; every delivering path replaces the builder afterwards so the next request starts
	 * empty.
	 */
	private StringBuilder strErrorMessage = new StringBuilder();
	/**
	 * Set by a request method before its thread starts and cleared in the worker's finally block;
	 * while true, further request calls are rejected.
	 */
	private boolean bIsUse = false;
	/**
	 * Applied to every later request through HttpURLConnection.setInstanceFollowRedirects, so with
	 * false a 3xx response is returned to the callback as is.
	 */
	private boolean bIsInstanceFollowRedirects = false;

	public HttpURLConnect()
	{
		Reset();
	}

	/**
	 * Reset runs first, so the timeouts given here are not overwritten; it never touches timeouts
	 * anyway.
	 */
	public HttpURLConnect(int f_nConnectTimeout, int f_nReadTimeout)
	{
		Reset();
		nConnectTimeout = f_nConnectTimeout;
		nReadTimeout = f_nReadTimeout;
	}

	/**
	 * Clears request state and the busy flag but keeps both timeouts and the redirect setting, so
	 * configuration survives between uses.
	 */
	public void Reset()
	{
		strHttpUrl = null;
		csstrPostData = null;
		HttpUrlRequestCallback = null;
		csUrl = null;
		csUrlConn = null;
		costrHeader = null;
		strEncodeData = null;
		bIsUse = false;
		strErrorMessage = new StringBuilder();
	}

	/**
	 * Both checks always run, so an empty URL together with a null callback appends two messages,
	 * concatenated with no separator, and returns false.
	 */
	private boolean checkParameter(String f_strHttpUrl, IHttpUrlRequestCallback f_HttpUrlRequestCallback)
	{
		boolean bRe = true;
		if (MuseInternal.isNullOrEmpty(f_strHttpUrl))
		{
			addErrorMessage("strHttpUrl 不得為空字串或者是 null");
			bRe = false;
		}
		if (f_HttpUrlRequestCallback == null)
		{
			addErrorMessage("IHttpUrlRequestCallback 不得為 null");
			bRe = false;
		}
		return bRe;
	}

	/** Call back of URL request */
	public interface IHttpUrlRequestCallback
	{
		/**
		 * 回傳訊息
		 *
		 * @param f_nResult 回傳處理成功或失敗
		 * @param f_nStatusCode 回應訊息的狀態碼
		 * @param f_strResult 回傳資訊
		 * @param f_csError 失敗時的錯誤資訊
		 */
		void onComplete(CancelableResult f_nResult, int f_nStatusCode, String f_strResult, Error f_csError);
	}

	/**
	 * Validation failures and busy rejections call back synchronously on the caller's thread;
	 * every other callback arrives on the worker thread, so UI work in it needs its own hand-off.
	 */
	public void Get(String f_strHttpUrl, @Nullable Map<String, String> f_costrHeader, IHttpUrlRequestCallback f_HttpUrlRequestCallback)
	{
		if (checkParameter(f_strHttpUrl, f_HttpUrlRequestCallback))
		{
			if (!bIsUse)
			{
				bIsUse = true;
				strHttpUrl = f_strHttpUrl;
				HttpUrlRequestCallback = f_HttpUrlRequestCallback;
				costrHeader = f_costrHeader;
				// The worker reads the shared fields, not the arguments, so later changes to those
				// fields before it runs can affect this request.
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							csUrl = new URL(strHttpUrl);

							// new URL already throws for a missing or unknown protocol; this check
							// also rejects known non-HTTP schemes such as ftp, which
							// HttpURLConnection could not handle and the cast would fail on.
							if (csUrl.getProtocol().equalsIgnoreCase("http") || csUrl.getProtocol().equalsIgnoreCase("https"))
							{
								csUrlConn = (HttpURLConnection) csUrl.openConnection();
								csUrlConn.setRequestMethod("GET");
								csUrlConn.setReadTimeout(nReadTimeout);
								csUrlConn.setConnectTimeout(nConnectTimeout);
								csUrlConn.setInstanceFollowRedirects(bIsInstanceFollowRedirects);
								// Headers must be set before getResponseCode connects, since
								// HttpURLConnection refuses request properties once connected.
								if (costrHeader != null && !costrHeader.isEmpty())
								{
									for (Map.Entry<String, String> entry : costrHeader.entrySet())
										csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
								}

								// Connects, sends the request and blocks until the status line
								// arrives or a timeout raises an IOException.
								int responseCode = csUrlConn.getResponseCode();
								Log.i(DEBUG_TAG, "Status code = " + responseCode);
								csReader = null;

								InputStream is;
								// getErrorStream is non-null when the server answered with an
								// error status, so a 404 still reaches the callback as
								// CancelableResult.success with status 404 and the error body as
								// text.
								if (csUrlConn.getErrorStream() != null)
								{
									Log.e(DEBUG_TAG, "getErrorStream");
									is = csUrlConn.getErrorStream();
								}
								else
								{
									Log.e(DEBUG_TAG, "getInputStream");
									is = csUrlConn.getInputStream();
								}

								csReader = null;
								StringBuilder data = new StringBuilder();
								csReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								String line;
								// Lines are joined with their line breaks dropped, as in PostJSON
								while ((line = csReader.readLine()) != null)
								{
									data.append(line);
								}
								HttpUrlRequestCallback.onComplete(CancelableResult.success, responseCode, data.toString(), null);
							}
							else
							{
								// Thrown by hand so a non-HTTP scheme takes the same catch and
								// message as an unparsable URL.
								throw new MalformedURLException();
							}
						}
						catch (MalformedURLException e)
						{
							addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 協定");
							e.printStackTrace();
						}
						catch (IOException e)
						{
							addErrorMessage("發生 IOException :" + e.toString());
							e.printStackTrace();
						}
						catch (Exception e)
						{
							addErrorMessage("發生 Exception :" + e.toString());
							e.printStackTrace();
						}
						finally
						{
							// Runs after both success and failure, so the connection is released
							// even when the callback itself throws; such an exception is caught by
							// the generic handler and then also reported as an error.
							if (csUrlConn != null)
								csUrlConn.disconnect();

							if (csReader != null)
							{
								try
								{
									csReader.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							// The busy flag is cleared only once the connection and reader are
							// released, before the error callback, so that callback can use the
							// instance again.
							bIsUse = false;
							if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString()))
							{
								HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
								strErrorMessage = new StringBuilder();
							}

						}

					}
				};
				thread.start();
			}
			else
			{
				// The rejection goes to the new caller's callback, not the in-flight one, and the
				// message is cleared right away so it never leaks into the running request's error
				// report.
				addErrorMessage("元件正在運行中，請等待上個結果後再使用");
				if (HttpUrlRequestCallback != null)
				{
					DuplicateHttpUrlRequestCallback = f_HttpUrlRequestCallback;
					DuplicateHttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				}
				else
				{
					HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				}

				strErrorMessage = new StringBuilder();
			}
		}
		else
		{
			// With no callback the collected messages can only be logged, and the builder is left
			// as it is.
			if (f_HttpUrlRequestCallback != null)
			{
				f_HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				strErrorMessage = new StringBuilder();
			}
			else
			{
				MuseInternal.getInstance().LogE(DEBUG_TAG, "錯誤訊息 = " + strErrorMessage.toString());
			}
		}
	}

	/** Post JSON to web service and get JSON data */
	public void PostJSON(String f_strHttpUrl, @Nullable Map<String, String> f_costrHeader, JSONObject f_costrPostData, IHttpUrlRequestCallback f_HttpUrlRequestCallback)
	{
		// Same flow as Get, but with a JSON body written before the response is read.
		if (checkParameter(f_strHttpUrl, f_HttpUrlRequestCallback))
		{
			if (!bIsUse)
			{
				bIsUse = true;
				strHttpUrl = f_strHttpUrl;
				HttpUrlRequestCallback = f_HttpUrlRequestCallback;
				costrHeader = f_costrHeader;
				csstrPostData = f_costrPostData;
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							csUrl = new URL(strHttpUrl);

							if (csUrl.getProtocol().equalsIgnoreCase("http") || csUrl.getProtocol().equalsIgnoreCase("https"))
							{
								csUrlConn = (HttpURLConnection) csUrl.openConnection();
								csUrlConn.setReadTimeout(nReadTimeout);
								csUrlConn.setConnectTimeout(nConnectTimeout);
								csUrlConn.setDoOutput(true);
								csUrlConn.setDoInput(true);
								csUrlConn.setRequestMethod("POST");
								csUrlConn.setInstanceFollowRedirects(bIsInstanceFollowRedirects);
								// Set before the caller's headers, so a Content-Type entry in the
								// header map replaces this default.
								csUrlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
								if (costrHeader != null && !costrHeader.isEmpty())
								{
									for (Map.Entry<String, String> entry : costrHeader.entrySet())
										csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
								}

								// getOutputStream connects, which is why every header is applied
								// above it; the stream is closed before getResponseCode so the
								// whole body is sent first.
								csOut = csUrlConn.getOutputStream();
								// A null JSONObject throws NullPointerException here, which the
								// generic catch turns into an error callback with status 0.
								csOut.write(csstrPostData.toString().getBytes("UTF-8"));
								csOut.flush();
								csOut.close();

								// The status is logged and then passed unchanged to the success
								// callback, whether the body came from the normal stream or the
								// error stream.
								int responseCode = csUrlConn.getResponseCode();
								MuseInternal.getInstance().LogI(DEBUG_TAG, "PostJSON responseCode = " + responseCode);

								InputStream is;
								if (csUrlConn.getErrorStream() != null)
								{
									Log.e(DEBUG_TAG, "getErrorStream");
									is = csUrlConn.getErrorStream();
								}
								else
								{
									Log.e(DEBUG_TAG, "getInputStream");
									is = csUrlConn.getInputStream();
								}

								csReader = null;
								StringBuilder data = new StringBuilder();
								csReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								String line;
								while ((line = csReader.readLine()) != null)
								{
									data.append(line);
								}
								MuseInternal.getInstance().LogI(DEBUG_TAG, "PostJSON data = " + data);
								HttpUrlRequestCallback.onComplete(CancelableResult.success, responseCode, data.toString(), null);
							}
							else
							{
								throw new MalformedURLException();
							}
						}
						catch (MalformedURLException e)
						{
							addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 或者是 https:// 協議");
						}
						catch (IOException e)
						{
							addErrorMessage("發生 IOException :" + e.toString());
							e.printStackTrace();
						}
						catch (Exception e)
						{
							addErrorMessage("發生 Exception :" + e.toString());
							e.printStackTrace();
						}
						finally
						{
							if (csUrlConn != null)
								csUrlConn.disconnect();

							if (csReader != null)
							{
								try
								{
									csReader.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							bIsUse = false;
							if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString()))
							{
								HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
								strErrorMessage = new StringBuilder();
							}
						}
					}
				};
				thread.start();
			}
			else
			{
				addErrorMessage("元件正在運行中，請等待上個結果後再使用");
				if (HttpUrlRequestCallback != null)
				{
					DuplicateHttpUrlRequestCallback = f_HttpUrlRequestCallback;
					DuplicateHttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				}
				else
				{
					HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				}

				strErrorMessage = new StringBuilder();
			}
		}
		else
		{
			if (f_HttpUrlRequestCallback != null)
			{
				f_HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				strErrorMessage = new StringBuilder();
			}
			else
			{
				Log.e(DEBUG_TAG, "錯誤訊息 = " + strErrorMessage.toString());
			}
		}
	}

	/** Post map data to web service and get JSON data */
	public void PostForm(String f_strHttpUrl, String f_strConnectTtpe, @Nullable Map<String, String> f_costrHeader, Map<String, String> f_costrPostData, IHttpUrlRequestCallback f_HttpUrlRequestCallback)
	{
		// Encodes the map as application/x-www-form-urlencoded text and posts it; unlike PostJSON
		// it sets no Content-Type itself, so one must come from the header map if the server needs
		// it.
		if (checkParameter(f_strHttpUrl, f_HttpUrlRequestCallback))
		{
			if (!bIsUse)
			{
				bIsUse = true;
				strHttpUrl = f_strHttpUrl;
				HttpUrlRequestCallback = f_HttpUrlRequestCallback;
				costrHeader = f_costrHeader;
				costrPostData = f_costrPostData;
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// Marks the first pair so an & goes only between pairs, never before
							// the first one.
							boolean First = true;
							strEncodeData = new StringBuilder();

							csUrl = new URL(strHttpUrl);

							if (csUrl.getProtocol().equalsIgnoreCase("http") || csUrl.getProtocol().equalsIgnoreCase("https"))
							{
								csUrlConn = (HttpURLConnection) csUrl.openConnection();
								csUrlConn.setReadTimeout(nReadTimeout);
								csUrlConn.setConnectTimeout(nConnectTimeout);
								csUrlConn.setDoOutput(true);
								csUrlConn.setDoInput(true);
								csUrlConn.setRequestMethod("POST");

								if (costrHeader != null && !costrHeader.isEmpty())
								{
									for (Map.Entry<String, String> entry : costrHeader.entrySet())
										csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
								}

								// For example {a="1 2", b="x&y"} becomes a=1+2&b=x%26y; a null or
								// empty map posts an empty body, and a null key or value throws
								// inside URLEncoder and is reported through the error callback.
								if (costrPostData != null && !costrPostData.isEmpty())
								{
									for (Map.Entry<String, String> entry : costrPostData.entrySet())
									{
										if (First)
										{
											First = false;
										}
										else
										{
											strEncodeData.append("&");
										}
										strEncodeData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
										strEncodeData.append("=");
										strEncodeData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
									}
								}

								// Headers above are applied before this call because it opens the
								// connection.
								csOut = csUrlConn.getOutputStream();
								// URLEncoder output is plain ASCII, so the default charset yields
								// the same bytes as UTF-8 here.
								csOut.write(strEncodeData.toString().getBytes());
								csOut.flush();

								int responseCode = csUrlConn.getResponseCode();

								InputStream is;
								if (csUrlConn.getErrorStream() != null)
								{
									Log.e(DEBUG_TAG, "getErrorStream");
									is = csUrlConn.getErrorStream();
								}
								else
								{
									Log.e(DEBUG_TAG, "getInputStream");
									is = csUrlConn.getInputStream();
								}

								csReader = null;
								StringBuilder data = new StringBuilder();
								csReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								String line;
								while ((line = csReader.readLine()) != null)
								{
									data.append(line);
								}
								Log.e(DEBUG_TAG, "data = " + data);
								HttpUrlRequestCallback.onComplete(CancelableResult.success, responseCode, data.toString(), null);
							}
							else
							{
								throw new MalformedURLException();
							}
						}
						catch (MalformedURLException e)
						{
							addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 或者是 https:// 協議");
						}
						catch (IOException e)
						{
							addErrorMessage("發生 IOException :" + e.toString());
							e.printStackTrace();
						}
						catch (Exception e)
						{
							addErrorMessage("發生 Exception :" + e.toString());
							e.printStackTrace();
						}
						finally
						{
							if (csUrlConn != null)
								csUrlConn.disconnect();

							if (csReader != null)
							{
								try
								{
									csReader.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}

							// Unlike PostJSON, the request stream is closed only here, after the
							// response has been read.
							if (csOut != null)
							{
								try
								{
									csOut.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							bIsUse = false;
							if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString()))
							{
								HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
								strErrorMessage = new StringBuilder();
							}
						}
					}
				};
				thread.start();
			}
			else
			{
				// In this busy branch a rejection is reported when no other error message is
				// pending.
				if (MuseInternal.isNullOrEmpty(strErrorMessage.toString()))
				{
					addErrorMessage("元件正在運行中，請等待上個結果後再使用");
					if (HttpUrlRequestCallback != null)
					{
						DuplicateHttpUrlRequestCallback = f_HttpUrlRequestCallback;
						DuplicateHttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
					}
					else
					{
						HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
					}

					strErrorMessage = new StringBuilder();
				}
			}
		}
		else
		{
			if (f_HttpUrlRequestCallback != null)
			{
				f_HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, new Error(strErrorMessage.toString()));
				strErrorMessage = new StringBuilder();
			}
			else
			{
				Log.e(DEBUG_TAG, "錯誤訊息 = " + strErrorMessage.toString());
			}
		}
	}

	/**
	 * 加入錯誤訊息
	 *
	 * @param _strMessage 錯誤字串
	 */
	private void addErrorMessage(String _strMessage)
	{
		// Appends with no separator, so several failures in one request arrive as one run-on
		// message.
		strErrorMessage.append(_strMessage);
	}

	/** 設定讀取 timeout 時間 */
	public void setReadTimeout(int _nTimeout)
	{
		// Read by the worker when it configures the connection, so a change affects any request
		// whose worker has not yet reached that step.
		nReadTimeout = _nTimeout;
	}

	/** 取得讀取 timeout 時間 */
	public int getReadTimeout()
	{
		return nReadTimeout;
	}

	/** 設定連線 timeout 時間 */
	public void setConnectTimeout(int _nTimeout)
	{
		nConnectTimeout = _nTimeout;
	}

	/** 取得連線 timeout 時間 */
	public int getConnectTimeout()
	{
		return nConnectTimeout;
	}

	/** Set whether to use auto redirection when a server responds in feedback. The default value is false. */
	public void setInstanceFollowRedirects(boolean _bSet)
	{
		// Read by each worker as it opens its connection, so it affects requests started
		// afterwards.
		bIsInstanceFollowRedirects = _bSet;
	}

}
