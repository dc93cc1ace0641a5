/*
 * Wraps HttpURLConnection so that one instance sends one GET, JSON PUT, JSON POST or form POST at
 * a time on a new worker thread, then passes the status code and body text to an
 * IHttpsUrlRequestCallback. Each request method checks the URL and callback, sets the bIsUse flag,
 * copies its arguments into instance fields and starts a thread. That thread opens the connection,
 * applies timeouts, the redirect setting, an optional custom SSLSocketFactory and headers, writes
 * any body, and reads the response. Errors collect in strErrorMessage and are sent as one error
 * callback from the finally block, which also clears the busy flag and closes the connection.
 * setSSLSocketFactory builds that factory from a certificate file in the current activity's
 * assets.
 */
package com.fensaria.muse.widget;

import android.support.annotation.Nullable;
import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Runs one HTTP request at a time on a worker thread and reports the result through
 * IHttpsUrlRequestCallback. bIsUse is the busy flag: a call made while it is true does not start a
 * request and gets an error callback instead. An instance can be reused once the previous request
 * has ended: the flag stays set until its body is read.
 */
public class HttpsURLConnect {

    /**
     * Tag for the android Log calls and for the MuseInternal log calls in this class.
     */
    private final String DEBUG_TAG = "Vigor.HttpsURLConnect";

    //==========================
    //Private
    private String strHttpUrl = null;
    /**
     * JSON body for PutJSON and PostJSON. It is stored on the instance so the worker thread can
     * read it after the caller's method has returned.
     */
    private JSONObject csstrPostData = null;
    /**
     * Raw form body for PostForm. It is written as given, so the caller must build the
     * key=value&key=value text itself.
     */
    private String costrPostData = null;

    private IHttpsUrlRequestCallback HttpsUrlRequestCallback = null; // 結果回呼
    private IHttpsUrlRequestCallback DuplicateHttpsUrlRequestCallback = null; // 元件使用中時 收到的 callback，回呼 錯誤 一次
    /**
     * Per-request objects are created and used by the worker thread. Each new request overwrites
     * them, and they keep pointing at the last request's objects after its finally block has run.
     */
    private URL csUrl = null;
    private HttpURLConnection csUrlConn = null;
    private Map<String, String> costrHeader = null;
    private StringBuilder strEncodeData = null;
    private OutputStream csOut;
    private BufferedReader csReader;

    //==========================
    private int nConnectTimeout = 5000; // HttpURLConnect 連線 問題
    /**
     * Read timeout in milliseconds, passed to setReadTimeout. The connect timeout above defaults
     * to 5000 ms. A read that stalls past this limit throws SocketTimeoutException.
     */
    private int nReadTimeout = 3000; // HttpURLConnect 連線 問題
    /**
     * Error text shared by the calling thread and the worker. Messages are appended with no
     * separator, and each path that reports an error replaces the buffer with a new one
     * afterwards.
     */
    private StringBuilder strErrorMessage = new StringBuilder();
    /**
     * Busy flag. The request methods set it to true before starting the worker, the worker's
     * finally block sets it back to false, and a call that arrives while it is true gets the "in
     * use" error instead of a new request.
     */
    private boolean bIsUse = false;
    /**
     * Read by Get, PutJSON and PostJSON when they open a connection. PostForm does not apply it,
     * so form posts keep the connection's own redirect default.
     */
    private boolean bIsInstanceFollowRedirects = false;
    private SSLSocketFactory csSSLSocketFactory = null;  // 自訂 SSL 憑證驗證，null 表示使用預設
    private boolean bIsSynchronize = false; // false 表示是 非同步連線

    /**
     * Only request state is initialised here. The timeouts keep their field defaults of 5000 ms to
     * connect and 3000 ms to read.
     */
    public HttpsURLConnect() {
        Reset();
    }

    /**
     * @param f_nConnectTimeout connect
     * @param f_nReadTimeout readTimeout
     */
    public HttpsURLConnect(int f_nConnectTimeout, int f_nReadTimeout) {
        // Reset does not touch the timeouts, so assigning them after Reset keeps the values passed
        // in.
        Reset();
        nConnectTimeout = f_nConnectTimeout;
        nReadTimeout = f_nReadTimeout;
    }

    /**
     * 重設 連線 狀態
     */
    public void Reset() {
        // Clears the per-request fields, the busy flag and the error buffer. It leaves the
        // timeouts, redirect setting, sync flag, SSL factory, costrPostData and
        // DuplicateHttpsUrlRequestCallback unchanged.
        strHttpUrl = null;
        csstrPostData = null;
        HttpsUrlRequestCallback = null;
        csUrl = null;
        csUrlConn = null;
        costrHeader = null;
        strEncodeData = null;
        bIsUse = false;
        strErrorMessage = new StringBuilder();
    }

    /**
     * Both checks always run, so both messages can end up in the buffer. For example, an empty URL
     * with a null callback appends both texts back to back and returns false. The caller then
     * reports the combined text.
     */
    private boolean checkParameter(String f_strHttpUrl, IHttpsUrlRequestCallback f_HttpUrlRequestCallback) {
        boolean bRe = true;
        if (MuseInternal.isNullOrEmpty(f_strHttpUrl)) {
            addErrorMessage("strHttpUrl 不得為空字串或者是 null");
            bRe = false;
        }

        if (f_HttpUrlRequestCallback == null ){
            addErrorMessage("IHttpUrlRequestCallback 不得為 null");
            bRe = false;
        }

        return bRe;
    }

    /**
     * Makes a GET request. The status code and body, or an error text, are delivered to the
     * callback. Result callbacks run on the worker thread; parameter and busy errors are reported
     * on the calling thread before this method returns.
     */
    public void Get(final String f_strHttpUrl, @Nullable final Map<String, String> f_costrHeader, final IHttpsUrlRequestCallback f_HttpsUrlRequestCallback) {

        if (checkParameter(f_strHttpUrl , f_HttpsUrlRequestCallback)) {
            // Only one request may run per instance. The check and the assignment below are on the
            // calling thread, while the worker thread clears the flag later in its finally block.
            if (!bIsUse) {
                bIsUse = true;
                strHttpUrl = f_strHttpUrl;
                HttpsUrlRequestCallback = f_HttpsUrlRequestCallback;
                costrHeader = f_costrHeader;

                // The worker reads strHttpUrl, costrHeader and the settings from the instance
                // fields when it runs, not from the parameters.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            csUrl = new URL(strHttpUrl);
                            if (!csUrl.getProtocol().equalsIgnoreCase("http") && !csUrl.getProtocol().equalsIgnoreCase("https")) {
                                throw new MalformedURLException();
                            }
                            // openConnection does not connect yet. That is why the method,
                            // timeouts, SSL factory and headers can still be set before
                            // getResponseCode below.
                            csUrlConn = (HttpURLConnection) csUrl.openConnection();
                            //GET http 連線方式
                            csUrlConn.setRequestMethod("GET");
                            csUrlConn.setReadTimeout(nReadTimeout);
                            csUrlConn.setConnectTimeout(nConnectTimeout);
                            csUrlConn.setInstanceFollowRedirects(bIsInstanceFollowRedirects);

                            // The custom factory applies only to https connections. Plain http
                            // URLs ignore it, and a null factory leaves the platform default trust
                            // in place.
                            if (csSSLSocketFactory != null && csUrlConn instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) csUrlConn).setSSLSocketFactory(csSSLSocketFactory);
                            }

                            // setRequestProperty replaces an earlier value for the same key, so a
                            // caller's header overrides anything set before it. A null or empty
                            // map adds no headers.
                            if (costrHeader != null && !costrHeader.isEmpty()) {
                                for (Map.Entry<String, String> entry : costrHeader.entrySet()) {
                                    //每次加入 Header
                                    csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                            }
                            //連線至 API
                            int responseCode = csUrlConn.getResponseCode();
                            Log.i(DEBUG_TAG,"Status code = "+responseCode);
                            // getErrorStream is non-null when the server answered with an error
                            // status. In that case the error body is read and still reported as
                            // success together with its status code, for example 404 with the
                            // server's error page.
                            InputStream is=null;
                            if(csUrlConn.getErrorStream() != null){
                                is = csUrlConn.getErrorStream();
                            }else{
                                is = csUrlConn.getInputStream();
                            }

                            csReader = null;
                            StringBuilder readerData = new StringBuilder();
                            String line;
                            // The body is decoded as UTF-8 whatever charset the response declares.
                            // readLine drops line breaks, so a body of "a", newline, "b" is
                            // delivered as "ab".
                            csReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                            // All lines are joined with no separators. For an empty body,
                            // readerData is an empty string.
                            while ((line = csReader.readLine()) != null) {
                                readerData.append(line);
                            }
                            // Success means a response body was read. Callers must inspect
                            // responseCode to tell a 200 from a 500.
                            HttpsUrlRequestCallback.onComplete(CancelableResult.success, responseCode, readerData.toString(), null);
                        } catch (SocketTimeoutException e) {
                            // SocketTimeoutException is a subclass of IOException, so this catch
                            // has to come before the IOException catch or it could never run.
                            addErrorMessage("發生 SocketTimeoutException : " + e.toString());
                            // A timeout is reported right away with responseCode 0 and the buffer
                            // cleared, which avoids a second callback for the same timeout.
                            HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                            strErrorMessage = new StringBuilder();
                        } catch (MalformedURLException e) {
                            // MalformedURLException is also an IOException and must come before
                            // that catch. This path covers both a bad URL string and the explicit
                            // scheme check above.
                            addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 協定");
                            e.printStackTrace();
                        } catch (IOException e) {
                            addErrorMessage("發生 IOException :" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            addErrorMessage("發生 Exception :" + e.toString());
                            e.printStackTrace();
                        }finally {
                            // bIsUse is cleared here only, once the request is over. Any message
                            // collected in the catch blocks is sent as one error callback, and then
                            // the buffer is cleared for the next request.
                            bIsUse = false;
                            // SocketTimeoutException 已在 catch 中回呼過
                            if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString()) && !strErrorMessage.toString().contains("SocketTimeoutException")) {
                                // Sends one error callback with whatever the catch blocks
                                // appended, always with responseCode 0 and a null body. The flag
                                // above is cleared before this call, so a new request can be
                                // started from inside the callback.
                                HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                                strErrorMessage = new StringBuilder();
                            }
                            // disconnect is called whether the request succeeded or not, and even
                            // when getResponseCode was never reached.
                            if (csUrlConn!=null){
                                csUrlConn.disconnect();
                            }
                            // csReader is still null if the error happened before the body was
                            // read, and in that case there is nothing to close.
                            if(csReader!=null){
                                try {
                                    csReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } // =========Thread====
                };
                // In asynchronous mode Get returns right away and the result arrives later on the
                // worker thread.
                thread.start();
                // In synchronous mode the calling thread waits for the worker, so the callback has
                // already run when Get returns. An interrupt only prints a stack trace and ends
                // the wait early.
                if (bIsSynchronize) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The rejected call is reported to its own callback, not to the running request's
                // callback. The running request continues unaffected.
                addErrorMessage("元件正在運行中，請等待上個結果後再使用");
                if (HttpsUrlRequestCallback != null) {
                    DuplicateHttpsUrlRequestCallback = f_HttpsUrlRequestCallback;
                    DuplicateHttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                }else{
                    // This branch is reached only when HttpsUrlRequestCallback has been cleared,
                    // for example by Reset, while bIsUse was still true.
                    MuseInternal.getInstance().LogW("HttpsUrlConnect", "[GET] " + strErrorMessage.toString());
                }
                strErrorMessage = new StringBuilder();
            }
        } else {
            // Parameter errors are reported on the calling thread, with responseCode 0.
            if (f_HttpsUrlRequestCallback!=null) {
                f_HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                strErrorMessage = new StringBuilder();
            }else{
                MuseInternal.getInstance().LogE(DEBUG_TAG,"[Get]錯誤訊息 = " + strErrorMessage.toString());
            }
        }
    }

    /** 透過 HtttpURLConnection put json data 格式
     * 用此格式 透過 json 格式傳進來
     * @param f_strHttpUrl 連結位置
     * @param f_costrHeader 夾帶的 header 子典
     * @param f_costrPostData put json 格式
     */
    public void PutJSON(final String f_strHttpUrl, @Nullable final Map<String, String> f_costrHeader, JSONObject f_costrPostData,final IHttpsUrlRequestCallback f_HttpsUrlRequestCallback) {

        if (checkParameter(f_strHttpUrl , f_HttpsUrlRequestCallback)) {
            // Only PutJSON checks connectivity before starting. When there is no network it
            // reports an error right away and neither sets the busy flag nor starts a thread.
            if (!Muse.hasNetwork()){
                if (f_HttpsUrlRequestCallback!=null) {
                    addErrorMessage("連接"+f_strHttpUrl+"時，網路連線異常");
                    f_HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                    strErrorMessage = new StringBuilder();
                }else{
                    MuseInternal.getInstance().LogE(DEBUG_TAG,"錯誤訊息 = 連接"+f_strHttpUrl+"時，網路連線異常");
                }
            }
            else if (!bIsUse) {
                bIsUse = true;
                strHttpUrl = f_strHttpUrl;
                HttpsUrlRequestCallback = f_HttpsUrlRequestCallback;
                costrHeader = f_costrHeader;
                // A null JSONObject is accepted here; it fails later in the worker when the body
                // is written.
                csstrPostData = f_costrPostData;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {

                            csUrl = new URL(strHttpUrl);
                            if (!csUrl.getProtocol().equalsIgnoreCase("http") && !csUrl.getProtocol().equalsIgnoreCase("https")) {
                                throw new MalformedURLException();
                            }
                            csUrlConn = (HttpURLConnection) csUrl.openConnection();
                            csUrlConn.setReadTimeout(nReadTimeout);
                            csUrlConn.setConnectTimeout(nConnectTimeout);
                            // setDoOutput(true) is needed before getOutputStream can be called to
                            // write the request body.
                            csUrlConn.setDoOutput(true); // 允許 OutPut。 post 和 put 要使用這個
                            csUrlConn.setDoInput(true); //允許 Input
                            csUrlConn.setRequestMethod("PUT");
                            csUrlConn.setInstanceFollowRedirects(bIsInstanceFollowRedirects);
                            // 若要送 json 就必須自行定義這個格式為 json格式，若使用 x-www-formurlencoded 為form格式
                            csUrlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            //設定 header
                            if (csSSLSocketFactory != null && csUrlConn instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) csUrlConn).setSSLSocketFactory(csSSLSocketFactory);
                            }
                            // These headers are applied after the default JSON Content-Type, so a
                            // caller-supplied "Content-Type" entry replaces it.
                            if (costrHeader != null && !costrHeader.isEmpty()) {
                                for (Map.Entry<String, String> entry : costrHeader.entrySet()) {
                                    //每次加入 Header
                                    csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                            }
                            //------------------
                            //  輸出串流 送值
                            //------------------
                            csOut = csUrlConn.getOutputStream();
                            // getOutputStream opens the connection, so every request property must
                            // already be set at this point. A null csstrPostData throws
                            // NullPointerException here, and the generic catch turns it into an
                            // error callback.
                            csOut.write(csstrPostData.toString().getBytes("UTF-8"));
                            csOut.flush();
                            // The body stream is closed here, inside try. If the write throws, it
                            // is left for disconnect in the finally block to release.
                            csOut.close();

                            // 連線回傳 結果值
                            int responseCode = csUrlConn.getResponseCode();
                            // Logged through MuseInternal rather than android Log, unlike Get.
                            MuseInternal.getInstance().LogI(DEBUG_TAG, "PostJSON responseCode = " + responseCode);

                            InputStream is = null;
                            // As in Get, an error-status body is read from the error stream and
                            // reported as success with that status code.
                            if(csUrlConn.getErrorStream() != null){
                                is = csUrlConn.getErrorStream();
                            }else{
                                is = csUrlConn.getInputStream();
                            }
                            csReader = null;
                            StringBuilder readerData = new StringBuilder();
                            String line;
                            csReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                            while ((line = csReader.readLine()) != null) {
                                readerData.append(line);
                            }
                            MuseInternal.getInstance().LogI(DEBUG_TAG, "PutJSON data = " + readerData);
                            // Success callback on the worker thread. The body is decoded as UTF-8
                            // with line breaks removed.
                            HttpsUrlRequestCallback.onComplete(CancelableResult.success, responseCode, readerData.toString(), null);


                        } catch (MalformedURLException e) {
                            // Unlike the other catches, this one prints no stack trace. The
                            // message is still reported from the finally block.
                            addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 或者是 https:// 協議");
                        } catch (IOException e) {
                            addErrorMessage("發生 IOException :" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            addErrorMessage("發生 Exception :" + e.toString());
                            e.printStackTrace();
                        }finally {
                            // PutJSON has no special timeout catch, so a SocketTimeoutException
                            // falls into the IOException catch and is reported here like any other
                            // error.
                            bIsUse = false;
                            if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString())) {
                                HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                                strErrorMessage = new StringBuilder();
                            }
                            if(csUrlConn!=null){
                                csUrlConn.disconnect();
                            }
                            if(csReader!=null){
                                try {
                                    csReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                thread.start();
                if (bIsSynchronize) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Busy rejection. The message goes to the new caller's callback while the running
                // request continues.
                addErrorMessage("元件正在運行中，請等待上個結果後再使用");
                if (HttpsUrlRequestCallback != null) {
                    DuplicateHttpsUrlRequestCallback = f_HttpsUrlRequestCallback;
                    DuplicateHttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                }else{
                    HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                }
                strErrorMessage = new StringBuilder();
            }
        } else {
            // Parameter errors are reported on the calling thread. When the callback is null the
            // message is only logged and stays in the buffer.
            if (f_HttpsUrlRequestCallback!=null) {
                f_HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                strErrorMessage = new StringBuilder();
            }else{
                MuseInternal.getInstance().LogE(DEBUG_TAG,"[PutJSON]錯誤訊息 = " + strErrorMessage.toString());
            }

        }
    }
    /** 透過 HtttpURLConnection post json data 格式
     * 用此格式 透過 json 格式傳進來
     * @param f_strHttpUrl 連結位置
     * @param f_costrHeader 夾帶的 header 子典
     * @param f_costrPostData post json 格式
     */
    public void PostJSON(final String f_strHttpUrl, @Nullable final Map<String, String> f_costrHeader, JSONObject f_costrPostData,final IHttpsUrlRequestCallback f_HttpUrlRequestCallback) {

        // Same flow as PutJSON except for the POST method. There is no network pre-check, so an
        // offline device fails in the worker with an IOException, which is reported as an error
        // callback.
        if (checkParameter(f_strHttpUrl , f_HttpUrlRequestCallback)) {
            if (!bIsUse) {
                bIsUse = true;
                strHttpUrl = f_strHttpUrl;
                HttpsUrlRequestCallback = f_HttpUrlRequestCallback;
                costrHeader = f_costrHeader;
                // The body is kept in the shared field for the worker. A second call made while
                // busy does not overwrite it, because the busy branch is taken first.
                csstrPostData = f_costrPostData;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {

                            csUrl = new URL(strHttpUrl);
                            if (!csUrl.getProtocol().equalsIgnoreCase("http") && !csUrl.getProtocol().equalsIgnoreCase("https")) {
                                throw new MalformedURLException();
                            }
                            csUrlConn = (HttpURLConnection) csUrl.openConnection();
                            csUrlConn.setReadTimeout(nReadTimeout);
                            csUrlConn.setConnectTimeout(nConnectTimeout);
                            csUrlConn.setDoOutput(true); // 允許 OutPut。 post 和 put 要使用這個
                            csUrlConn.setDoInput(true); //允許 Input
                            csUrlConn.setRequestMethod("POST");
                            // The redirect setting is applied only to this connection. Changing it
                            // during a request affects only later requests.
                            csUrlConn.setInstanceFollowRedirects(bIsInstanceFollowRedirects);
                            // 若要送 json 就必須自行定義這個格式為 json格式，若使用 x-www-formurlencoded 為form格式
                            csUrlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            //設定 header
                            if (csSSLSocketFactory != null && csUrlConn instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) csUrlConn).setSSLSocketFactory(csSSLSocketFactory);
                            }
                            if (costrHeader != null && !costrHeader.isEmpty()) {
                                for (Map.Entry<String, String> entry : costrHeader.entrySet()) {
                                    //每次加入 Header
                                    csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                            }
                            //------------------
                            //  輸出串流 送值
                            //------------------
                            csOut = csUrlConn.getOutputStream();
                            // Written as UTF-8 to match the charset in the Content-Type header set
                            // above.
                            csOut.write(csstrPostData.toString().getBytes("UTF-8"));
                            csOut.flush();
                            csOut.close();

                            // 連線回傳 結果值
                            int responseCode = csUrlConn.getResponseCode();
                            MuseInternal.getInstance().LogI(DEBUG_TAG, "PostJSON responseCode = " + responseCode);

                            InputStream is = null;
                            if(csUrlConn.getErrorStream() != null){
                                is = csUrlConn.getErrorStream();
                            }else{
                                is = csUrlConn.getInputStream();
                            }
                            csReader = null;
                            StringBuilder readerData = new StringBuilder();
                            String line;
                            csReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                            while ((line = csReader.readLine()) != null) {
                                readerData.append(line);
                            }
                            MuseInternal.getInstance().LogI(DEBUG_TAG, "PostJSON data = " + readerData);
                            // Status codes of 400 and above still arrive here as success, carrying
                            // the error-stream body.
                            HttpsUrlRequestCallback.onComplete(CancelableResult.success, responseCode, readerData.toString(), null);


                        } catch (MalformedURLException e) {
                            addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 或者是 https:// 協議");
                        } catch (IOException e) {
                            addErrorMessage("發生 IOException :" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            addErrorMessage("發生 Exception :" + e.toString());
                            e.printStackTrace();
                        }finally {
                            // The busy flag is cleared before the error callback, as in Get.
                            bIsUse = false;
                            if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString())) {
                                HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                                strErrorMessage = new StringBuilder();
                            }
                            if(csUrlConn!=null){
                                csUrlConn.disconnect();
                            }
                            if(csReader!=null){
                                try {
                                    csReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                thread.start();
                if (bIsSynchronize) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // As in PutJSON, the rejected request's own callback receives the "in use"
                // message.
                addErrorMessage("元件正在運行中，請等待上個結果後再使用");
                if (HttpsUrlRequestCallback != null) {
                    DuplicateHttpsUrlRequestCallback = f_HttpUrlRequestCallback;
                    DuplicateHttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                }else{
                    HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                }
                strErrorMessage = new StringBuilder();
            }
        } else {
            // Reported on the calling thread with responseCode 0 and a null body.
            if (f_HttpUrlRequestCallback!=null) {
                f_HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                strErrorMessage = new StringBuilder();
            }else{
                MuseInternal.getInstance().LogE(DEBUG_TAG,"[PostJSON]錯誤訊息 = " + strErrorMessage.toString());
            }

        }
    }

    /** 透過 HtttpURLConnection post form 格式
     * Post 還是用 form 格式! 所以傳 f_strPostData key=value& 格式上來
     * @param f_strHttpUrl link url
     * @param f_strPostData key = value
     */
    public void PostForm(final String f_strHttpUrl, @Nullable final Map<String, String> f_costrHeader, String f_strPostData,
                         final IHttpsUrlRequestCallback f_HttpUrlRequestCallback) {

        // The form body goes out as-is. This method sets no Content-Type and no redirect setting,
        // so both come from the connection's defaults unless the caller passes a "Content-Type"
        // header.
        if (checkParameter(f_strHttpUrl , f_HttpUrlRequestCallback)) {
            if (!bIsUse) {
                bIsUse = true;
                strHttpUrl = f_strHttpUrl;
                HttpsUrlRequestCallback = f_HttpUrlRequestCallback;
                costrHeader = f_costrHeader;
                // The string is stored for the worker. A null value throws NullPointerException at
                // the write below and becomes an error callback.
                costrPostData = f_strPostData;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {

                            csUrl = new URL(strHttpUrl);
                            if (!csUrl.getProtocol().equalsIgnoreCase("http") && !csUrl.getProtocol().equalsIgnoreCase("https")) {
                                throw new MalformedURLException();
                            }
                            csUrlConn = (HttpURLConnection) csUrl.openConnection();
                            csUrlConn.setReadTimeout(nReadTimeout);
                            csUrlConn.setConnectTimeout(nConnectTimeout);
                            csUrlConn.setDoOutput(true); // 允許 OutPut。 post 和 put 要使用這個
                            csUrlConn.setDoInput(true); //允許 Input
                            // POST with setDoOutput(true) lets getOutputStream below send the form
                            // body.
                            csUrlConn.setRequestMethod("POST");

                            if (csSSLSocketFactory != null && csUrlConn instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) csUrlConn).setSSLSocketFactory(csSSLSocketFactory);
                            }

                            if (costrHeader != null && !costrHeader.isEmpty()) {
                                for (Map.Entry<String, String> entry : costrHeader.entrySet()) {
                                    //每次加入 Header
                                    csUrlConn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                            }

                            //------------------
                            //  輸出串流 送值
                            //------------------
                            csOut = csUrlConn.getOutputStream();
                            // getBytes() with no argument encodes with the platform default
                            // charset, unlike the JSON methods, which name UTF-8 explicitly.
                            csOut.write(costrPostData.getBytes());
                            // The stream is only flushed here. It is closed in the finally block,
                            // after the response has been read.
                            csOut.flush();

                            // 連線回傳 結果值
                            int responseCode = csUrlConn.getResponseCode();

                            InputStream is = null;
                            if(csUrlConn.getErrorStream() != null){
                                is = csUrlConn.getErrorStream();
                            }else{
                                is = csUrlConn.getInputStream();
                            }
                            csReader = null;
                            StringBuilder readerData = new StringBuilder();
                            String line;
                            csReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                            while ((line = csReader.readLine()) != null) {
                                readerData.append(line);
                            }
                            HttpsUrlRequestCallback.onComplete(CancelableResult.success, responseCode, readerData.toString(), null);


                        } catch (MalformedURLException e) {
                            addErrorMessage("MalformedURLException : strHttpUrl 必須是要有 http:// 或者是 https:// 協議");
                        } catch (IOException e) {
                            addErrorMessage("發生 IOException :" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            addErrorMessage("發生 Exception :" + e.toString());
                            e.printStackTrace();
                        }finally {
                            bIsUse = false;
                            if (!MuseInternal.isNullOrEmpty(strErrorMessage.toString())) {
                                HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                                strErrorMessage = new StringBuilder();
                            }
                            if(csUrlConn!=null){
                                csUrlConn.disconnect();
                            }
                            if(csReader!=null){
                                try {
                                    csReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // csOut is an instance field, so on a later request it may still point
                            // to an earlier, already closed stream if this request failed before
                            // getOutputStream.
                            if(csOut!=null){
                                try {
                                    csOut.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                thread.start();
                if (bIsSynchronize) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The busy rejection is reported only while the error buffer is empty. If error
                // text is still pending, this call gets no callback at all.
                if (MuseInternal.isNullOrEmpty(strErrorMessage.toString())) {
                    addErrorMessage("元件正在運行中，請等待上個結果後再使用");
                    if (HttpsUrlRequestCallback != null) {
                        DuplicateHttpsUrlRequestCallback = f_HttpUrlRequestCallback;
                        DuplicateHttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                    } else {
                        HttpsUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                    }
                    strErrorMessage = new StringBuilder();
                }
            }
        } else {
            // Parameter errors go to the given callback if there is one; otherwise they are logged
            // with the [PostForm] prefix.
            if (f_HttpUrlRequestCallback!=null) {
                f_HttpUrlRequestCallback.onComplete(CancelableResult.error, 0, null, strErrorMessage.toString());
                strErrorMessage = new StringBuilder();
            }else{
                MuseInternal.getInstance().LogE(DEBUG_TAG,"[PostForm]錯誤訊息 = " + strErrorMessage.toString());
            }

        }
    }

    /**
     * Appends with no separator or newline. Two messages come out as one run-on string, for
     * example an empty URL plus a null callback.
     */
    private void addErrorMessage(String _strMessage) {
        strErrorMessage.append(_strMessage);
    }

    /**
     * 設定 屬性
     * get  con inputStream 設定 Timeout
     */
    public void setReadTimeout(int _nTimeout) {
        // In milliseconds. It is read when a worker opens its connection, so it applies to
        // requests started afterwards.
        nReadTimeout = _nTimeout;
    }

    public int getReadTimeout() {
        return nReadTimeout;
    }

    /**
     * 設定 屬性
     * open  con open connection. 設定 Timeout
     */
    public void setConnectTimeout(int _nTimeout) {
        // In milliseconds, applied when a connection is opened. A connect attempt that takes
        // longer than this throws SocketTimeoutException.
        nConnectTimeout = _nTimeout;
    }

    public int getConnectTimeout() {
        return nConnectTimeout;
    }

    /**
     * 設定 自動 轉跳...(auto redicrect)
     *
     * @param _bSet
     */
    public void setInstanceFollowRedirects(boolean _bSet) {
        // Used by Get, PutJSON and PostJSON. PostForm ignores it.
        bIsInstanceFollowRedirects = _bSet;
    }

    /**
     * 設定 執行緒 方式
     * true:同步方式; false:異步方式
     *
     * @param f_bSwitch
     */
    public void setConnectSynchronize(boolean f_bSwitch) {
        // When true, each request method joins its worker thread, so the calling thread blocks
        // until the callback has run.
        bIsSynchronize = f_bSwitch;
    }
    /**
     * 設定 需要 使用到的 ssl 憑證，做 單向SSL 驗證
     * @param f_strSSLPath asset 底下 的 cer 檔
     */
    public void setSSLSocketFactory(String f_strSSLPath){
        // A null or empty path leaves any existing factory unchanged. Reset does not clear the
        // factory either, so once it is set it stays for all later https requests.
        if(!MuseInternal.isNullOrEmpty(f_strSSLPath)){
            creatSSLCertificate(f_strSSLPath);
        }

    }

    /**
     * Builds a trust store holding only the certificate from the asset file, then a TLS
     * SSLSocketFactory that trusts that certificate. On any exception the stack trace is printed
     * and csSSLSocketFactory keeps its previous value.
     */
    private void creatSSLCertificate(String f_strSSLPath) {
        Log.i(DEBUG_TAG, "creatSSLCertificate");

        try {
            // The asset must hold an X.509 certificate, in PEM or DER form, which
            // CertificateFactory can parse.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            //--------------------------------------------
            //1. 获取证书
            //--------------------------------------------
            InputStream caInput = new BufferedInputStream(Muse.getCurrentActivity().getAssets().open(f_strSSLPath));
            // The asset is opened through the current activity. The stream is closed in the inner
            // finally block whether parsing succeeds or fails.
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            //--------------------------------------------
            //2. 查找可选 密钥存储区域(KeyStore)实例类型
            //--------------------------------------------
            String keyStoreType = KeyStore.getDefaultType();
            Log.i("keyStoreType","keyStoreType = " +keyStoreType);
            // The default keystore type is used; it is logged above.
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            //--------------------------------------------
            //3. 生成一个 KeyStore 实例
            //--------------------------------------------
            keyStore.load(null, null);
            // The alias "ca" is only a key within this in-memory store.
            keyStore.setCertificateEntry("ca", ca);
            //--------------------------------------------
            //获得默认的信任管理的相关信息
            //--------------------------------------------
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            //--------------------------------------------
            // 4.TrustManagerFactory 是用于生成 trustManager 的
            //--------------------------------------------
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // 初始化信任 key
            tmf.init(keyStore);

            //---------------------------------------------------------
            //5.创建 TLS 类型的 SSLContext 对象， that uses our TrustManager
            //---------------------------------------------------------
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is sent, so only the server is
            // verified. A null SecureRandom uses the default source.
            context.init(null, tmf.getTrustManagers(), null);
            // 从上述 SSLContext 中得到 SSLSocketFactory 对象
            csSSLSocketFactory = context.getSocketFactory();
        } catch (CertificateException e) {
            // Each failure is only printed. The caller is not told, and requests fall back to the
            // factory that was set before, or to the platform default if none was.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 透過 IHttpsUrlRequestCallback
     * 取到 Get 或 Post 後回傳的 HttpResponseCode與轉化成字串的資料
     */
    public interface IHttpsUrlRequestCallback {
        /**
         * if the request completed, result is success and pResult holds the response body, whatever the HTTP response code.
         * if error occurred, pResult is null, and errMsg will contain detailed error information.
         *
         * @param result 結果
         * @param responseCode HTTP response code
         * @param pResult 取得的字串
         * @param errMsg 錯誤訊息
         */
        void onComplete(CancelableResult result, int responseCode, String pResult, @Nullable String errMsg);
    }

}
