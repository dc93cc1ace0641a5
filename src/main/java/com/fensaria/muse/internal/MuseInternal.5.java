package com.fensaria.muse.internal;
import android.net.Uri;
import android.util.Log;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseEnum;
import com.fensaria.muse.PurchaseTypeEnum;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MuseInternal {
    private int ErrorCode;
    private boolean agree;
    private int appVersion;
    private IabHelper iabHelper;
    private int appId;
    private String ResultData;
    private String accountName;
    private String accountPassword;
    private String accountPasswordAgain;
    private String userName;
    private String userpassword;
    private String AN;
    private String WorkItem;
    private String FBUserID;
    private String FBAccessToken;
    private String FBAppID;
    private String EM;
    private String EM_inside_information;
    private String EM_Binding;
    private boolean NetworkStatus;
    private String Log_EventSource;
    private String Log_EventMessage;
    private String Log_Signature;
    private String Log_Timestamp;
    private int userIdentityType;
    private String serverDomain;
    private String s_token;
    private long deviceID;
    private String userId;
    private String wifiMac;
    private String imei;

    private void SettleBackground(final String host, final MuseIABRecord purchase, final String Key) {
        Log.e("MuseInternal", "SettleBackground");
        Thread thread = new Thread() {

            @Override
            public void run() {
                HttpURLConnection con = null;
                try {

                    String url = host + "/Common/Receive/GooglePlay/Settle.aspx";
                    LogV("SettleBackground url:", "url");
                    URL obj = new URL(url);
                    con = (HttpURLConnection) obj.openConnection();

                    con.setRequestMethod("POST");

                    String urlParameters = "f_strSignedData=" + purchase.getOriginalJson() + "&f_strSignature=" + purchase.getSignature() + "&f_strStartID=" + purchase.getOrderId() + "&f_strUserID=" + Key;
                    LogE("SettleBackground", " " + urlParameters);

                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    int responseCode = con.getResponseCode();
                    Log.i("SettleBackground Response Code: ", "no: " + responseCode);

                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine = in.readLine();
                        in.close();
                        Log.e("inputLine", "inputLine = " + inputLine);
                        final String[] UnVerifyInform = inputLine.split(",");
                        for (String tmp : UnVerifyInform) {
                            System.out.println(tmp);
                        }
                        final int result = Integer.valueOf(UnVerifyInform[0]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (result) {
                                    case 1:
                                        onIGSIabSuccess(purchase.getOrderId());
                                        Muse.onCallback("ExpressCheckOutComplete", purchase.getSku());
                                        break;
                                    case 2:
                                        Muse.onCallback("ExpressCheckOutFailed", purchase.getSku());
                                        Log.e("SettleBackground", "Failed");
                                        break;
                                    case 0:
                                        Muse.onCallback("ExpressCheckOutCanceled", purchase.getSku());
                                        Log.e("SettleBackground", "Canceled");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    String s = e.toString();
                    if (errorMessage == null) {
                        errorMessage = "null msg";
                    }
                    Log.e(s, errorMessage);
                }
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static PurchaseTypeEnum purchaseType = PurchaseTypeEnum.unknow;
    private static int gameId = 0;
    public static PurchaseTypeEnum getPurchaseType() {
        myLog("getPurchaseType:" + purchaseType);
        return purchaseType;
    }
    public static void setPurchaseType(PurchaseTypeEnum type) {
        myLog("setPurchaseType:" + type);
        purchaseType = type;
    }

    public void checkIabHistory(String key) {
        Log.i("MuseInternal", "checkIabHistory");
        LogD("MuseInternal", "checkIabHistory key:" + key);
        LogD("MuseInternal", "checkIabHistory getUserId():" + getUserID());

        iabHelper.checkPurchaseHistory(key, getUserID());
    }

    public void purchaseIabItem(final String sku, final Muse.IPurchaseIabItemCallback callback) {
        purchaseIabItem(sku, "", callback);
    }

    public void purchaseIabItem(final String sku, final String platformData, final Muse.IPurchaseIabItemCallback callback) {
        LogE("MuseInternal", "purchaseIabItem sku:" + sku + ", platformData:" + platformData);

        iabHelper.purchaseItem(sku, platformData, new IabHelper.IabPurchaseListener() {
            @Override
            public void onComplete(int response, MuseIABRecord iabRecord) {
                myLog("iabHelper.purchaseItem onComplete response:" + response);
                if (response == 0) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.success, null, iabRecord);
                    }
                }
                else if (response == -1005 ||
                        response == 1) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.cancel,
                                new Error(IabHelper.getResponseDesc(response)), null);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error,
                                new Error(IabHelper.getResponseDesc(response)), null);
                    }
                }

                getInstance().setIsBilling(false);
            }
        });
    }

    public void onIGSIabSuccess(final String key) {
        myLog("onIGSIabSuccess key:" + key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                myLog("purchase " + key + " success!");
                MuseIABRecord iabRecord = iabHelper.findIabRecordInTemp(key);
                if (iabRecord != null) {
                    iabHelper.deleteIabRecordInTemp(iabRecord);
                    setPurchaseType(PurchaseTypeEnum.unknow);

                    iabHelper.consume(iabRecord, new IabHelper.IabConsumeListener() {
                        @Override
                        public void onComplete(int response, MuseIABRecord iabRecord) {
                            switch (response) {
                                case 0:
                                    myLog("IAB");
                                    break;

                                default:
                                    Log.e("MuseInternal", "");
                                    break;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void writeFile(String fileName, String data) {
        myLog("writeFile fileName[" + fileName + "] data[" + data + "]");

        myLog("path : " + Muse.getCurrentActivity().getFilesDir());
        File dir = Muse.getCurrentActivity().getFilesDir();
        fileName = replaceDirPath(fileName);
        File outFile = new File(dir, fileName);
        writeToFile(outFile, data);
    }

    public String readFile(String fileName) {
        myLog("readFile fileName[" + fileName + "]");

        String output = null;
        File dir = Muse.getCurrentActivity().getFilesDir();
        fileName = replaceDirPath(fileName);
        File inFile = new File(dir, fileName);
        if (inFile.exists()) {
            output = readFromFile(inFile);
            Log.e("DATA", "DATA = " + output);
        }
        else {
            Log.d("MuseInternal", fileName + " Not exists.");
        }

        return output;
    }

    /**
     * Strips the app's files directory prefix from an absolute path, so it can be resolved relative to that directory.
     */
    private String replaceDirPath(String fileName) {
        File dir = Muse.getCurrentActivity().getFilesDir();
        String dirPath = dir.getPath() + '/';
        return fileName.indexOf(dirPath) == 0 ? fileName.replaceAll(dirPath, "") : fileName;
    }

    private void writeToFile(File fout, String data) {
        FileOutputStream osw = null;
        try {
            osw = new FileOutputStream(fout);
            osw.write(data.getBytes());
            osw.flush();
        }
        catch (Exception e) {
            ;
        }
        finally {
            try {
                osw.close();
            }
            catch (Exception e2) {}
        }
    }

    private String readFromFile(File fin) {
        StringBuilder data = new StringBuilder();
        BufferedReader reader = null;
        try {
            String line = "";

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fin), "utf-8"));

            while ((line = reader.readLine()) != null) {
                data.append(line);
            }

        } catch (Exception e) {
            ;
        } finally {
            try {
                reader.close();
            }
            catch (Exception e2) {}
        }

        return data.toString();
    }

    public boolean hasFile(String fileName) {
        File dir = Muse.getCurrentActivity().getFilesDir();

        fileName = replaceDirPath(fileName);

        File inFile = new File(dir, fileName);
        return inFile.exists();
    }

    public JSONObject getFileInformation(String fileName) {
        JSONObject result = null;
        String Name = replaceDirPath(fileName);
        boolean Exists = false;
        boolean IsReadOnly = false;
        String DirectoryName = "";
        long Length = 0;

        File dir = Muse.getCurrentActivity().getFilesDir();
        File file = new File(dir, Name);
        if (file.exists()) {
            Exists = true;
            Name = file.getName();
            Length = file.length();
            if (file.canWrite()) {
                IsReadOnly = false;
            }
            else {
                IsReadOnly = true;
            }
            DirectoryName = file.getParent();
        }

        try {
            result = new JSONObject();
            result.put("Name", Name);
            result.put("IsReadOnly", IsReadOnly ? 1 : 0);
            result.put("Exists", Exists ? 1 : 0);
            result.put("DirectoryName", DirectoryName);
            result.put("Length", Length);

            myLog("result = " + result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MuseInternal", "could not get file infomations. fileName:" + replaceDirPath(fileName));
            result = null;
        }

        return result;
    }

    public static void postCounterSevice(String keyword, String msg) {
        AsyncHttpClient myClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("gameName", "MuseSDKA");
        params.put("enableResponse", "true");
        String temp = getPackageName() + "_" + keyword + "_" + msg;
        params.put("counterName", temp);
        myClient.post("http://counter.example/Counter/CounterService.asmx/AddCount", params, null);
    }

    private static void myLog(String s) {
        Log.d("MuseInternal", s);
    }

    public String getFacebookSDKVersion() {
        String strVersion = null;
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            Class<?> sdkVersion = classLoader
                                .loadClass("com.facebook.FacebookSdkVersion");
            Field build = sdkVersion.getField("BUILD");
            strVersion = String.valueOf(build.get(null));
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return strVersion;
    }

    public boolean ConnectInternet()    {
        boolean bReturn = true;
        Log.v("MuseInternal","ConnectInternet");

        if(!hasNetwork())    {
            Log.e("ConnectInternet","ConnectInternet is not has Network");
            Muse.onNetworkError();
            Muse.doLoginDone(CancelableResult.error, new Error("no network"));
            bReturn = false;
        }    else    {
            Log.v("ConnectInternet","ConnectInternet is true");
        }
        return bReturn;
    }

    public void ConnectService(final String ServiceName,final String ServiceAddress) {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log_Timestamp = sdf.format(new Date());
        Thread thread = new Thread() {
            public void run() {
                String url = "http://account.app." + serverDomain + ServiceAddress;
                if(ServiceName.equals("ErrorLog")){
                    url = "http://log.app." + serverDomain + ServiceAddress;
                }
                LogI(ServiceName + "_url", "" + url);
                HttpPost httppost = new HttpPost(url);
                try {
                    JSONObject json = new JSONObject();
                    try {
                    	if(ServiceName.equals("DeviceUniqueCodeMapping")){
                    		json.put("gd", gameId);
                    		json.put("pt",2); 
                    		JSONObject  duc = new JSONObject();
                    		duc.put("MAC",wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
                    		duc.put("IMEI_MEID",imei);
                    		json.put("duc", duc);
                    	} else if(ServiceName.equals("IsLastLoginData")){
                    		json.put("S_TOKEN",s_token);
                            json.put("ad", appId);
                            json.put("av", appVersion);
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GuestLogin")){
                            json.put("S_TOKEN",s_token);
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_LoginRegister")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("an", accountName);
                    		json.put("ap", accountPassword);
                    		json.put("apa", accountPasswordAgain);
                    		json.put("ag", agree);
                    		json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_Login")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("p", userpassword);
                    		json.put("u", userName);
                    		json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("GTW_FacebookLogin")){
                    		json.put("S_TOKEN",s_token);
                    		json.put("appid", FBAppID);
                    		json.put("at", FBAccessToken);
                    		json.put("ge", "");
                            json.put("uid", FBUserID);
                            json = checkNeedAddCountryCode(json);
                    	} else if(ServiceName.equals("Portal_GetUserData")){
                    		json.put("member", AN);	
                    	} else if(ServiceName.equals("ServerLogout")){
                    		json.put("S_TOKEN",s_token);
                    	} else if(ServiceName.equals("CheckAppStatus")){
                            json.put("ad", appId);
                            json.put("av", appVersion);
                        } else if(ServiceName.equals("GTW_FacebookLoginBinding")){
                            json.put("S_TOKEN",s_token);
                            json.put("appid", FBAppID);
                            json.put("at", FBAccessToken);
                            json.put("ge", "");
                            json.put("uid", FBUserID);
                        } else if(ServiceName.equals("ErrorLog")){
                        	json.put("device", MuseInternal.getDeviceModel());
                        	json.put("clientIP", getIPAddress());
                        	json.put("bundleId", getAppName());
                        	json.put("osType", "Android");
                        	json.put("sdkVersion", "4.1.23");
                        	json.put("eventSource", Log_EventSource);
                        	json.put("eventMessage", Log_EventMessage);
                        } else {
                    		Log.e("ConnectService","ConnectService Error: no match ServiceName");
                    	}
                    } catch (JSONException e1) {
                    	Log.e(ServiceName,"JSONException error1");
                        e1.printStackTrace();
                    }
                    LogE("ServiceName", "put JSON");
                    // Only the keys are logged; the values may hold passwords and tokens.
                    LogE(ServiceName, "put json keys="+json.names());
                    httppost.addHeader("Content-Type", "application/json");
                    httppost.addHeader("X-Timestamp",Log_Timestamp);
                    httppost.addHeader("X-Authentication", "sdk:"+ Log_Signature);
                    final StringEntity se = new StringEntity(json.toString(), "UTF8");
                    httppost.setEntity(se);
                    DefaultHttpClient httpClient = new DefaultHttpClient(); 
                    httpClient.getParams().setParameter("http.connection.timeout", 10000);
                    httpClient.getParams().setParameter("http.socket.timeout", 10000);
                    if (! hasNetwork()) {
                        NetworkStatus = false;
                        LogE(ServiceName,"Internet connection exception");
                        Muse.onNetworkError();
                        return;
                     }

                    HttpResponse res = httpClient.execute(httppost);
                    LogV(ServiceName,ServiceName+"test10");
                    if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                       Log.v("HttpResponse_res","200");
                    	final String JsonReturn = EntityUtils.toString(res.getEntity());
                        LogE(ServiceName,"JsonReturn = " + JsonReturn);
                        JSONObject obj = null;
                        try {
                        	if(ServiceName.equalsIgnoreCase("Portal_GetUserData")){
                        		obj = new JSONObject(JsonReturn);
                        		userId = obj.optString("UD");
                        		userIdentityType = obj.optInt("IdentityType");
                        	} else if(ServiceName.equals("DeviceUniqueCodeMapping")){
                        		obj = new JSONObject(JsonReturn);
                        		s_token = obj.optString("ST");
                        		deviceID = obj.optLong("DD");
                        		if(s_token != null){
                        			LogE("DeviceUniqueCodeMapping", "s_token =" + s_token);
                        		} else {
                        			Log.e("DeviceUniqueCodeMapping", "s_token is null");
                        		}
                        	} else if(ServiceName.equals("ErrorLog")){
                        		Log.e("ToSDKLogService","Save Error Log is correct");
                        	} else {
                        		obj = new JSONObject(JsonReturn);
                        		ResultData = obj.optString("RD");
                        		AN = obj.optString("AN");
                        		WorkItem = obj.optString("WI");
                        		setMemberNo(AN);
                        		Uri uri = Uri.parse(obj.optString("UA"));
                        		LogE("MuseInternal", "UA=" + uri);
                        		EM_Binding = obj.optString("EM");
                                ErrorCode = obj.optInt("ErrorCode");

                                if (ErrorCode == MuseEnum.SERVICE_ERRORCODE.NO_CORRESPONDING_ERROR_CODE) {
                                    EM_inside_information = uri.getQueryParameter("em");
                                    EM = uri.getQueryParameter("em");
                                }
                                else if (ErrorCode == 0) {
                                    EM = "";
                                }
                                else {
                                    EM_inside_information = uri.getQueryParameter("em");
                                    EM = getMultiLanguageMessage(Integer.toString(ErrorCode),
                                            "發生錯誤(" + ErrorCode + ")");
                                }
                        	}
                            Log.e(ServiceName, "Service connect complete");
                        } catch (JSONException e2) {
                            Log.e(ServiceName,"JSONException error2");
                            e2.printStackTrace();
                        }
                    } else {	
                    	Log.e("HttpResponse_res  is not OK",  "HttpResponse_res="+  res.getStatusLine().getStatusCode());
                    }
                } catch (IOException e) {
                	Log.e(ServiceName,"IOException error");
                     e.printStackTrace();
                 }
                Log.v(ServiceName, "run end");
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
