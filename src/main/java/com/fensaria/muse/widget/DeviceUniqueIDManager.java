/*
 * Keeps a device identity made of three strings: a server-issued device ID and an app-storage
 * installation ID, saved as JSON in the app's private files directory, and a device-storage
 * installation ID, saved as JSON in a hidden folder on external storage. The constructor loads
 * both files and then picks one server call: fetch a session token, re-check stale or future-dated
 * records, or register or recover missing IDs. Each successful response overwrites the three
 * fields. It then rewrites both files through saveAllUniqueID with today's yyyyMMdd stamp and
 * reports through MuseInternal.doLoginComplete, with an empty string on success and error text
 * otherwise. Timeout retries in all four network methods share the nCount counter.
 */
package com.fensaria.muse.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the in-memory copies of the IDs and their date stamps. Network callbacks write
 * back into the same fields that the constructor filled from disk.
 */
public class DeviceUniqueIDManager {

  private static final String TAG = "DeviceUniqueIDManager";

  /**
   * The path ends with a separator, so writeToDeviceStorage and readFromDeviceStorage simply
   * append the file name to it.
   */
  private final String m_strFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
      + File.separator + ".igs.vigor/";

  /**
   * Static and shared by every instance. It is filled by the background thread started in getAdID,
   * and until that thread assigns it, requests carry its initial value.
   */
  public static String m_strAdvertisingId = "";

  /**
   * An empty value means "missing". CheckDeviceUniqueID and RequestDeviceUniqueID test it with
   * isNullOrEmpty.
   */
  private String m_strDeviceID = "";
  private String m_strAppStorageInstallationID = "";
  private String m_strDeviceStorageInstallationID = "";

  /**
   * The date fields hold yyyyMMdd stamps parsed to int. They are read from the saved JSON "date"
   * keys and compared in checkIdentifier.
   */
  private int m_nDeviceStorageInstallationIDDate;
  private int m_nAppStorageInstallationIDDate;
  private int m_nNowDate;

  private boolean m_bIsAllIdExist = false;
  /**
   * Set to false when external storage is not mounted, or by the second constructor. It gates
   * external reads and writes and changes which IDs RequestDeviceUniqueID counts as lost.
   */
  private boolean m_bDeviceStorage = true;
  private boolean m_bIsInitialize = false;
  private Activity m_mainActivity;
  /**
   * Timeout retry counter shared by every request method. A retry happens only while it is below
   * 2, and each constructor resets it to 0 at its end.
   */
  private int nCount = 0;

  /**
   * Needs Muse.getCurrentActivity() to return an activity, because the files directory and system
   * services are taken from it.
   */
  public DeviceUniqueIDManager() {
    Log.v(TAG, "[DeviceUniqueIDManager] 建構式開始");
    this.m_mainActivity = Muse.getCurrentActivity();

    String strMediaState = Environment.getExternalStorageState();
    // When external storage is not mounted, getDeviceStorageInstallationID skips its read and the
    // device-storage ID stays empty. CheckDeviceUniqueID then fails, and RequestDeviceUniqueID
    // uses its no-storage branch.
    if (!strMediaState.equals(Environment.MEDIA_MOUNTED)) {
      MuseInternal.getInstance().LogW(TAG,
          "無法取得DeviceStroage 於[DeviceUniqueIDManager - DeviceUniqueIDManager]-"
              + new Exception().getStackTrace()[0].getLineNumber());
      m_bDeviceStorage = false;
    }

    // Both reads must finish before CheckDeviceUniqueID, since it tests all three fields that they
    // fill.
    getInAppStorageID();
    getDeviceStorageInstallationID();

    if (CheckDeviceUniqueID()) {
      m_bIsAllIdExist = true;
      // 尚未有 DeviceId 時向伺服器取回 SessionToken 與 DeviceID
      if (MuseInternal.getInstance().getDeviceId() == 0) {
        // The session-token URL is built from the device-storage installation ID that was just
        // read from external storage.
        getSessionTokenAndDeviceID();
      } else {
        // 都有抓到的話呼叫 checkIdentifier()
        // 確認有無超過7天
        // checkIdentifier sends the lookup itself when the ids are too old.
        if (!checkIdentifier()) {
          // 未超過7天。回傳原本既有資訊
          MuseInternal.getInstance().doLoginComplete("");
        } else {
          MuseInternal.getInstance().LogI(TAG, "驗證 DeviceID 完整性");
        }
      }
      Log.v(TAG, "[DeviceUniqueIDManager] 全部都在");
    } else {
      // Reached when at least one of the three IDs is empty.
      RequestDeviceUniqueID();
    }

    // 初始化工作完成，設定變數值
    m_bIsInitialize = true;
    nCount = 0;
  }

  /**
   * Skips the external-storage read and the all-IDs-present shortcut, so it always goes through
   * RequestDeviceUniqueID. With true and saved app IDs, the device-storage ID is still empty, so
   * the lost-ID lookup runs. With no saved app IDs, all three are empty, so RequestDeviceID runs.
   */
  public DeviceUniqueIDManager(boolean _bIsUseDeviceStorage) {
    Log.v(TAG, "[DeviceUniqueIDManager] 建構式開始");
    this.m_mainActivity = Muse.getCurrentActivity();

    this.m_bDeviceStorage = _bIsUseDeviceStorage;
    getInAppStorageID();

    RequestDeviceUniqueID();

    // 初始化工作完成，設定變數值
    m_bIsInitialize = true;
    nCount = 0;
  }

  /**
   * @brief check Device Unique ID 檢查DeviceID是否存在
   * 
   * @param 無
   * @see 檢查DeviceID是否存在 <br>
   *      建構式判斷是否需要向 GameServer 請求 DeviceUniqueID
   * @return 是否存在
   */
  public boolean CheckDeviceUniqueID() {
    // True only when all three fields are non-empty. With device storage disabled, the third field
    // is never filled, so the result is false.
    boolean bRe = false;
    if ((!MuseInternal.isNullOrEmpty(m_strDeviceID))
        && (!MuseInternal.isNullOrEmpty(m_strAppStorageInstallationID))
        && (!MuseInternal.isNullOrEmpty(m_strDeviceStorageInstallationID))) {
      bRe = true;
    } else {
      bRe = false;
    }
    return bRe;
  }

  /**
   * @brief request Device Unique ID 向GameServer要求DeviceID
   * 
   * @param 無
   * @see 1. 偵測有無需要產生新的 DeviceUniqueID<br>
   *      2. 呼叫 ConnectServiceGetDeviceID() 向 GameServer 取得 DeviceUniqueID
   * @return none
   */
  public void RequestDeviceUniqueID() {
    // Example: with device storage, a saved device ID and app ID but no external file goes to
    // RequestLostDeviceUniqueID. With all three empty, fresh IDs are requested. Without device
    // storage, only the two app-side fields decide.
    if (m_bDeviceStorage) {// 有Device Storage
      if (MuseInternal.isNullOrEmpty(m_strDeviceID)
          && MuseInternal.isNullOrEmpty(m_strAppStorageInstallationID)
          && MuseInternal.isNullOrEmpty(m_strDeviceStorageInstallationID))// 資料全滅
      {
        RequestDeviceID();
      } else {// 資料遺失
        RequestLostDeviceUniqueID();
      }
    } else {// 無 Device Storage
      if (MuseInternal.isNullOrEmpty(m_strDeviceID)
          && MuseInternal.isNullOrEmpty(m_strAppStorageInstallationID))// 資料全滅
      {
        RequestDeviceID();
      } else {// 資料遺失
        RequestLostDeviceUniqueID();
      }
    }
  }

  /**
   * Uses caller-supplied installation IDs instead of generating new ones, then sends the same POST
   * as the private overload.
   */
  public void RequestDeviceID(String f_strDeviceStorageInstallationID,
      String f_strAppStorageInstallationID) {
    m_strDeviceStorageInstallationID = f_strDeviceStorageInstallationID;
    m_strAppStorageInstallationID = f_strAppStorageInstallationID;
    ConnectServiceGetDeviceID();
  }

  /**
   * @brief request Device ID 向GameServer要求DeviceID
   * 
   * @param 無
   * @see 產生新的 InstallationID 後向 GameServer 要求 DeviceID
   * @return none
   */
  private void RequestDeviceID() {
    // Two independent random UUIDs. The server response may return different values, which replace
    // these in the callback.
    m_strDeviceStorageInstallationID = UUID.randomUUID().toString();
    m_strAppStorageInstallationID = UUID.randomUUID().toString();
    ConnectServiceGetDeviceID();
  }

  /**
   * @brief connect Service Get DeviceID
   * 
   * @param 無
   * @see 透過本地端資訊向 GameServer 要求 DeviceID<br>
   *      並儲存GameServer傳回的資料到本地端
   * @return none
   */
  private void ConnectServiceGetDeviceID() {
    // The request body carries both installation IDs, the device info from getDeviceInfo, the game
    // ID and the advertising ID.
    JSONObject objDeviceId = new JSONObject();

    try {
      objDeviceId.put("deviceStorageInstallationID", m_strDeviceStorageInstallationID);
      objDeviceId.put("appStorageInstallationID", m_strAppStorageInstallationID);
      objDeviceId.put("deviceInfo", getDeviceInfo());
      objDeviceId.put("gameID", MuseInternal.getInstance().getGameID());
      objDeviceId.put("osType", 2);
      objDeviceId.put("advertisingID", m_strAdvertisingId);

      // The previous device ID is sent only when MuseInternal already holds a non-zero one.
      if (MuseInternal.getInstance().getDeviceId() != 0) {
        objDeviceId.put("oldDeviceID", MuseInternal.getInstance().getDeviceId());
      }
      MuseInternal.getInstance().LogV(TAG, objDeviceId.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The host part comes from the current environment through getServerDomainFromEnvironment.
    String strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(
        MuseInternal.getInstance().getEnvironment()) + "/api/devices/identifier";

    HttpURLConnect csHttpConnect = new HttpURLConnect(5000, 5000);
    csHttpConnect.PostJSON(strUrl, null, objDeviceId,
        new HttpURLConnect.IHttpUrlRequestCallback() {

          @Override
          public void onComplete(CancelableResult result, int nStatusCode, String strResultData,
              Error error) {
            switch (result) {
              case success:
                MuseInternal.getInstance().LogI(TAG,
                    "[ConnectServiceGetDeviceID] 回傳結果 : " + strResultData);
                // Only 2xx statuses are parsed. Any other status passes the response body to
                // doLoginComplete as the error text.
                if (nStatusCode >= 200 && nStatusCode < 300) {
                  JSONObject csResultData = MuseInternal.StringToJSON(strResultData);
                  if (csResultData != null) {
                    JSONObject csData = csResultData.optJSONObject("data");
                    // The session token and device ID are adopted only when MuseInternal has none
                    // yet; an existing pair is kept.
                    if (MuseInternal.getInstance().getDeviceId() == 0) {
                      MuseInternal.getInstance().setSToken(csData.optString("sessionToken"));
                      MuseInternal.getInstance().setDeviceId(csData.optLong("oldDeviceID"));
                    }

                    m_strDeviceStorageInstallationID =
                        csData.optString("deviceStorageInstallationID");
                    m_strAppStorageInstallationID = csData.optString("appStorageInstallationID");
                    m_strDeviceID = csData.optString("deviceID");

                    MuseInternal.getInstance().LogI(TAG,
                        "[ConnectServiceGetDeviceID] 取得DeviceId！！  DeviceID : " + m_strDeviceID
                            + "  AppStorageInstallationID : " + m_strAppStorageInstallationID
                            + "  DeviceStorageInstallationID : "
                            + m_strDeviceStorageInstallationID + " oldDeviceID : "
                            + csData.optLong("oldDeviceID"));

                    // Saving first means the files and MuseInternal's device unique ID are already
                    // updated when doLoginComplete runs.
                    saveAllUniqueID();
                    MuseInternal.getInstance().doLoginComplete("");
                  } else {
                    // On this path doLoginComplete is not called.
                    Log.e(TAG, "ConnectServiceGetDeviceID 回傳結果並非 json 格式");
                  }
                } else {
                  MuseInternal.getInstance().LogE(TAG, "nStatusCode = " + nStatusCode);
                  MuseInternal.getInstance().LogE(TAG, "錯誤訊息 = " + strResultData);
                  MuseInternal.getInstance().doLoginComplete(strResultData);
                }

                break;
              case error:
                // A timeout is detected by matching the error's string form. The retry re-sends
                // with the current field values.
                if (error.toString().contains("SocketTimeoutException")) {
                  Log.e(TAG, "ConnectServiceGetDeviceID_SocketTimeoutException");
                  // Example: nCount starts at 0. The first timeout raises it to 1 and retries, the
                  // second raises it to 2 and retries, and the third reports
                  // "SocketTimeoutException".
                  if (nCount < 2) {
                    nCount++;
                    ConnectServiceGetDeviceID();
                  } else {
                    MuseInternal.getInstance().doLoginComplete("SocketTimeoutException");
                  }
                } else {
                  MuseInternal.getInstance().LogE(TAG,
                      "ConnectServiceGetDeviceID Error= " + error.toString());
                  MuseInternal.getInstance().doLoginComplete(error.toString());
                }
                break;
              default:
                break;
            }
          }
        });
  }

  /**
   * @brief request Lost DeviceID 向GameServer要求LostDeviceID
   * 
   * @param 無
   * @see 1. 透過本地端資訊向 GameServer 要求要求 LostDeviceID<br>
   *      2. 儲存GameServer傳回的資料到本地端
   * @return none
   */
  private void RequestLostDeviceUniqueID() {
    // Same endpoint as the POST, but each ID goes in the query string. String values are escaped
    // with Uri.encode; the numeric game ID is appended as is.
    String strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(
        MuseInternal.getInstance().getEnvironment()) + "/api/devices/identifier?";
    String csUrl = strUrl;
    csUrl += "device=" + Uri.encode(m_strDeviceID);
    csUrl += "&app-storage-installation=" + Uri.encode(m_strAppStorageInstallationID);
    csUrl += "&device-storage-installation=" + Uri.encode(m_strDeviceStorageInstallationID);
    csUrl += "&game=" + MuseInternal.getInstance().getGameID();
    csUrl += "&advertising-identification=" + Uri.encode(m_strAdvertisingId);

    // As in the POST, the old device ID is added only when MuseInternal holds a non-zero one.
    if (MuseInternal.getInstance().getDeviceId() != 0) {
      csUrl += "&old-device=" + MuseInternal.getInstance().getDeviceId();
    }
    HttpURLConnect csHttpConnect = new HttpURLConnect(5000, 5000);
    csHttpConnect.Get(csUrl, null, new HttpURLConnect.IHttpUrlRequestCallback() {

      @Override
      public void onComplete(CancelableResult result, int nStatusCode, String strResultData,
          Error error) {
        switch (result) {
          case success:
            MuseInternal.getInstance().LogI(TAG,
                "[RequestLostDeviceUniqueID] 回傳結果 : " + strResultData);
            if (nStatusCode >= 200 && nStatusCode < 300) {
              JSONObject csResultData = MuseInternal.StringToJSON(strResultData);
              if (csResultData != null) {

                MuseInternal.getInstance().LogI(TAG,
                    "RequestLostDeviceUniqueID csResultData = " + csResultData);
                JSONObject csData = csResultData.optJSONObject("data");
                // The fields are replaced before the session check. The result is the same as the
                // other order, because the check reads MuseInternal, not these fields.
                m_strDeviceID = csData.optString("deviceID");
                m_strAppStorageInstallationID = csData.optString("appStorageInstallationID");
                m_strDeviceStorageInstallationID = csData.optString("deviceStorageInstallationID");

                if (MuseInternal.getInstance().getDeviceId() == 0) {
                  MuseInternal.getInstance().setSToken(csData.optString("sessionToken"));
                  MuseInternal.getInstance().setDeviceId(csData.optLong("oldDeviceID"));
                }

                MuseInternal.getInstance().LogI(TAG,
                    "[RequestLostDeviceUniqueID] 取得缺少DeviceUniqueID  DeviceID : "
                        + m_strDeviceID + "  AppStorageInstallationID : "
                        + m_strAppStorageInstallationID + "  DeviceStorageInstallationID : "
                        + m_strDeviceStorageInstallationID + " oldDeviceID : "
                        + csData.optLong("oldDeviceID"));

                // Persists the recovered IDs before signaling completion, the same order as
                // ConnectServiceGetDeviceID.
                saveAllUniqueID();
                MuseInternal.getInstance().doLoginComplete("");
              } else {
                Log.e(TAG, "RequestLostDeviceUniqueID 回傳結果並非 json 格式");
              }
            } else {
              MuseInternal.getInstance().LogE(TAG, "nStatusCode = " + nStatusCode);
              MuseInternal.getInstance().LogE(TAG, "錯誤訊息 = " + strResultData);
              MuseInternal.getInstance().doLoginComplete(strResultData);
            }
            break;
          case error:
            if (error.toString().contains("SocketTimeoutException")) {
              Log.e(TAG, "RequestLostDeviceUniqueID_SocketTimeoutException");
              if (nCount < 2) {
                nCount++;
                // The retry rebuilds the URL from the fields as they are now.
                RequestLostDeviceUniqueID();
              } else {
                MuseInternal.getInstance().doLoginComplete("SocketTimeoutException");
              }
            } else {
              MuseInternal.getInstance().LogE(TAG,
                  "requestLostDeviceUniqueID Error= " + error.toString());
              MuseInternal.getInstance().doLoginComplete(error.toString());
            }
            break;
          default:
            break;
        }

      }
    });
  }

  /**
   * @brief connect Service Get DeviceID 儲存所有 DeviceUniqueID
   * 
   * @param 無
   * @see 儲存所有 DeviceUniqueID (deviceID,AppStorageInstallationID,
   *      DeviceStorageInstallationID)到相對應Storage
   * @return none
   */
  private void saveAllUniqueID() {
    Log.v(TAG, "[saveAllInfoID]");
    // The two records split the IDs by store: the external file keeps only the device-storage ID,
    // and the private file keeps the device ID and app-storage ID. Each record also gets the same
    // date stamp.
    JSONObject objInfoApp = new JSONObject();
    JSONObject objInfoDevice = new JSONObject();

    try {
      // Stamping today means that on the next launch checkIdentifier sees both records as fresh.
      m_nNowDate = Integer.parseInt(getDate());

      objInfoDevice.put("deviceStorageInstallationID", m_strDeviceStorageInstallationID);
      objInfoDevice.put("date", m_nNowDate);

      objInfoApp.put("deviceID", m_strDeviceID);
      objInfoApp.put("appStorageInstallationID", m_strAppStorageInstallationID);
      objInfoApp.put("date", m_nNowDate);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The external copy is skipped when device storage is disabled, but the private copy below is
    // always written.
    if (m_bDeviceStorage) {// 寫入裝置外部存儲空間
      writeToDeviceStorage(getFileName(), objInfoDevice.toString());
    }

    // Publishes the device ID to MuseInternal before writing the private file, using the same file
    // name as the external copy.
    MuseInternal.getInstance().setDeviceUniqueID(m_strDeviceID);
    writeFile(getFileName(), objInfoApp.toString());// 寫入App內存儲空間
  }

  /**
   * @brief get Device Storage Installation ID 取得裝置外部存儲空間DeviceStorageInstallationID
   * 
   * @param 無
   * @see 透過預設檔案路徑(.igs.vigor/) 去取得裝置外部存儲空間 DeviceStorageInstallationID
   * @return none
   */
  private void getDeviceStorageInstallationID() {
    // When device storage is disabled, the field keeps whatever it held before, which is its
    // initial value during construction.
    if (m_bDeviceStorage) {
      String strDeviceUniqueID = readFromDeviceStorage(getFileName());

      if (!MuseInternal.isNullOrEmpty(strDeviceUniqueID)) {
        MuseInternal.getInstance().LogV(TAG,
            "[getDeviceStorageInstallationID] 取得phone內資訊 Json : " + strDeviceUniqueID);
        try {
          JSONObject objDeviceStorageInstallationID = new JSONObject(strDeviceUniqueID);
          m_strDeviceStorageInstallationID =
              objDeviceStorageInstallationID.optString("deviceStorageInstallationID");

          // optInt gives 0 when "date" is missing. Then today's number is at least 0 + 7, and
          // checkIdentifier starts a lookup.
          m_nDeviceStorageInstallationIDDate = objDeviceStorageInstallationID.optInt("date");

        } catch (JSONException e) {
          // A malformed file leaves the fields at their previous values, and only the stack trace
          // is printed.
          e.printStackTrace();
        }
      } else {
        m_strDeviceStorageInstallationID = "";
      }

      MuseInternal.getInstance().LogI(TAG,
          "[getDeviceStorageInstallationID] 取得DeviceStorageInstallationID : "
              + m_strDeviceStorageInstallationID);
    }
  }

  /**
   * @brief get App InAppStorage ID 取得App內部存儲空間主要ID
   * 
   * @param 無
   * @see 從App內部存儲空間的檔案取得 DeviceID 、 AppStorageInstallationID
   * @return none
   */
  private void getInAppStorageID() {
    // readFile returns an empty string when the file is absent or unreadable, which leads to the
    // else branch.
    String strDeviceUniqueID = readFile(getFileName());
    MuseInternal.getInstance().LogV(TAG, "[getInAppStorageID] 取得app內資訊 Json : " + strDeviceUniqueID);

    if (!MuseInternal.isNullOrEmpty(strDeviceUniqueID)) {
      try {
        JSONObject objInAppStorageID = new JSONObject(strDeviceUniqueID);
        m_strDeviceID = objInAppStorageID.optString("deviceID");
        // The device ID is published to MuseInternal as soon as it is read, before any server
        // check.
        MuseInternal.getInstance().setDeviceUniqueID(m_strDeviceID);
        m_strAppStorageInstallationID =
            objInAppStorageID.optString("appStorageInstallationID");

        // Missing "date" gives 0, which checkIdentifier treats as stale.
        m_nAppStorageInstallationIDDate = objInAppStorageID.optInt("date");

      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      m_strDeviceID = "";
      m_strAppStorageInstallationID = "";
    }

    MuseInternal.getInstance().LogV(TAG, "[getInAppStorageID] 取得DeviceID : " + m_strDeviceID
        + "  AppStorageInstallationID : " + m_strAppStorageInstallationID);
  }

  /**
   * @return device unique identifier (UUID) 取得DeviceUniqueID
   */
  public String getDeviceUniqueID() {
    // Returns an empty string when no device ID is known. Otherwise it publishes the ID to
    // MuseInternal again before returning it.
    String strRe = "";
    if (!MuseInternal.isNullOrEmpty(m_strDeviceID)) {
      strRe = m_strDeviceID;
      MuseInternal.getInstance().setDeviceUniqueID(m_strDeviceID);
    }
    return strRe;
  }

  /**
   * @brief get Device Information 取得本機裝置資料
   * @return device information(IMEI,MAC,IP)
   */
  @SuppressLint("NewApi")
  public JSONObject getDeviceInfo() {
    // Memory and storage sizes are converted from bytes to whole megabytes by integer division.
    // For example, 3221225472 bytes of RAM becomes "3072MB". Below JELLY_BEAN_MR2 the four size
    // strings stay empty.
    JSONObject objPhoneInfo = new JSONObject();

    ActivityManager.MemoryInfo csMemoryInfo = new ActivityManager.MemoryInfo();
    ActivityManager csActivityManager =
        (ActivityManager) m_mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
    csActivityManager.getMemoryInfo(csMemoryInfo);
    File csPath = Environment.getDataDirectory();
    StatFs csStatFs = new StatFs(csPath.getPath());

    String strDeviceMemery = "";
    String strAvailableDeviceMemory = "";
    String strInternalStroage = "";
    String strAvaiableInternalStorage = "";

    // The long-returning StatFs getters used below exist only from this API level onward.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
      long lblockSize = csStatFs.getBlockSizeLong();
      long ltotalBlocks = csStatFs.getBlockCountLong();
      long lavailableBlocks = csStatFs.getAvailableBlocksLong();

      strDeviceMemery = String.valueOf(csMemoryInfo.totalMem / 1024 / 1024) + "MB";
      strAvailableDeviceMemory = String.valueOf(csMemoryInfo.availMem / 1024 / 1024) + "MB";
      // Total storage is block count times block size. For example, 2000000 blocks of 4096 bytes
      // is 8192000000 bytes, which becomes "7812MB" after truncation.
      strInternalStroage = String.valueOf(ltotalBlocks * lblockSize / 1024 / 1024) + "MB";
      strAvaiableInternalStorage = String.valueOf(lavailableBlocks * lblockSize / 1024 / 1024)
          + "MB";
    }

    String strBrand = Build.BRAND;// 手機品牌
    String strModel = Build.MODEL;// 手機型號
    // IMEI, MAC and IP come from MuseInternal, so their values depend on its own lookups.
    String strIMEI = MuseInternal.getInstance().getIMEI();// IMEI
    String strMACAddress = MuseInternal.getInstance().getWifiMac();// MAC
    String strOS = "Android";// 作業系統

    String strOSVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";// 作業系統
                                                                                    // 版本
    String strSDKVersion = Muse.getMuseVersion();// SDK
                                                 // 版本
    String strLocale = MultiLanguageMessageManager.getSystemLanguage();// 語言
    String strIP = MuseInternal.getInstance().getIP();// IP

    try {
      objPhoneInfo.put("Brand", strBrand);
      objPhoneInfo.put("Model", strModel);
      objPhoneInfo.put("IMEI", strIMEI);
      objPhoneInfo.put("MAC", strMACAddress);
      objPhoneInfo.put("OS", strOS);
      objPhoneInfo.put("OSVersion", strOSVersion);
      objPhoneInfo.put("SDKVersion", strSDKVersion);
      objPhoneInfo.put("IP", strIP);
      objPhoneInfo.put("Locale", strLocale);
      objPhoneInfo.put("DeviceMemory", strDeviceMemery);
      objPhoneInfo.put("AvailableDeviceMemory", strAvailableDeviceMemory);
      objPhoneInfo.put("InternalStorage", strInternalStroage);
      objPhoneInfo.put("AvaiableInternalStorage", strAvaiableInternalStorage);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return objPhoneInfo;
  }

  /**
   * Resolves the name against the app's private files directory. replaceDirPath turns a full path
   * under that directory into a relative one.
   */
  public void writeFile(String _strFileName, String _strData) {
    File csDir = m_mainActivity.getFilesDir();

    _strFileName = replaceDirPath(_strFileName);
    File csOutFile = new File(csDir, _strFileName);
    writeToFile(csOutFile, _strData);
  }

  /**
   * FileOutputStream replaces any existing content. The string is encoded with the platform
   * default charset.
   */
  private void writeToFile(File fout, String data) {
    FileOutputStream osw = null;

    try {
      osw = new FileOutputStream(fout);

      osw.write(data.getBytes());
      osw.flush();
    } catch (Exception e) {
      e.printStackTrace();
      MuseInternal.getInstance().LogE(TAG, "寫檔案時發生例外" + e.toString()
          + " 錯誤於[DeviceUniqueIDManager - writeToFile]-"
          + new Exception().getStackTrace()[0].getLineNumber());
    } finally {
      try {
        if (osw != null) {
          osw.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        MuseInternal.getInstance().LogE(TAG, "關閉I/O元件時發生例外" + e.toString()
            + " 錯誤於[DeviceUniqueIDManager - writeToFile]-"
            + new Exception().getStackTrace()[0].getLineNumber());
      }
    }
  }

  /**
   * Returns an empty string when the file does not exist, or when readFromFile returns null or
   * empty content.
   */
  public String readFile(String _strFileName) {
    File csDir = m_mainActivity.getFilesDir();

    _strFileName = replaceDirPath(_strFileName);
    File csInFile = new File(csDir, _strFileName);

    String strRe = "";
    if (!csInFile.exists()) {
      MuseInternal.getInstance().LogD(TAG,
          "檔案不存在[DeviceUniqueIDManager - readFile]-"
              + new Exception().getStackTrace()[0].getLineNumber());
    } else {
      strRe = readFromFile(csInFile);
      if (MuseInternal.isNullOrEmpty(strRe)) {
        strRe = "";
      }
    }
    return strRe;
  }

  /**
   * Strips the files-directory prefix only when the name starts with it. For example,
   * "<filesDir>/DeviceUniqueID.json" becomes "DeviceUniqueID.json", while a plain name passes
   * through unchanged.
   */
  private String replaceDirPath(String _strFileName) {
    File csDir = m_mainActivity.getFilesDir();
    String strDirPath = csDir.getPath() + '/';

    if (_strFileName.indexOf(strDirPath) == 0) {
      _strFileName = _strFileName.replaceAll(strDirPath, "");
    }

    return _strFileName;
  }

  /**
   * Lines are joined with no separator, which keeps single-line JSON intact. Returns null when
   * opening or reading throws.
   */
  private String readFromFile(File _csFile) {
    String strRe = null;
    BufferedReader csReader = null;
    StringBuilder strData = new StringBuilder();

    try {
      csReader = new BufferedReader(new InputStreamReader(new FileInputStream(_csFile), "utf-8"));
      String strLine;

      while ((strLine = csReader.readLine()) != null) {
        strData.append(strLine);
      }

      strRe = strData.toString();
    } catch (Exception e) {
      e.printStackTrace();
      MuseInternal.getInstance().LogE(TAG, "讀檔時發生例外" + e.toString()
          + " 錯誤於[DeviceUniqueIDManager - readFromFile]-"
          + new Exception().getStackTrace()[0].getLineNumber());
    } finally {
      try {
        if (csReader != null) {
          csReader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        MuseInternal.getInstance().LogE(TAG, "關閉I/O元件時發生例外" + e.toString()
            + " 錯誤於[DeviceUniqueIDManager - writeToFile]-"
            + new Exception().getStackTrace()[0].getLineNumber());
      }
    }

    return strRe;
  }

  /**
   * mkdir creates only the last directory level. Try-with-resources closes the stream even when
   * the write throws.
   */
  private void writeToDeviceStorage(String _strFilename, String _strData) {
    if (m_bDeviceStorage) {

      // 指定目錄
      File csDir = new File(m_strFilePath);
      if (!csDir.exists()) {
        csDir.mkdir();
      }

      // 建立檔案
      File csFile = new File(m_strFilePath + _strFilename);
      try (FileOutputStream csFileOutputStream = new FileOutputStream(csFile)) {
        csFileOutputStream.write(_strData.getBytes());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns null when device storage is disabled. A missing file is logged and still handed to
   * readFromFile, whose null result becomes an empty string.
   */
  private String readFromDeviceStorage(String _strFilename) {
    String strRe = null;

    if (m_bDeviceStorage) {
      File csFile = new File(m_strFilePath + _strFilename);
      if (!csFile.exists()) {
        MuseInternal.getInstance().LogD(TAG,
            "檔案不存在[DeviceUniqueIDManager - readFromDeviceStorage]-"
                + new Exception().getStackTrace()[0].getLineNumber());
      }

      strRe = readFromFile(csFile);
      if (MuseInternal.isNullOrEmpty(strRe)) {
        strRe = "";
      }
    }

    return strRe;
  }

  /**
   * Unlike ConnectServiceGetDeviceID, the success path always overwrites the session token and
   * device ID in MuseInternal.
   */
  public void getSessionTokenAndDeviceID() {
    HttpURLConnect csHttpConnect = new HttpURLConnect(5000, 5000);
    int ngameID = MuseInternal.getInstance().getGameID();

    String strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(
        MuseInternal.getInstance().getEnvironment())
        + "/api/devices/identifiers/device-storage-installation/"
        + m_strDeviceStorageInstallationID + "/" + ngameID + "/session-token";

    // The lookup key in the path is the device-storage installation ID plus the game ID, with no
    // query parameters.
    csHttpConnect.Get(strUrl, null, new HttpURLConnect.IHttpUrlRequestCallback() {

      @Override
      public void onComplete(CancelableResult result, int nStatusCode, String strResultData,
          Error error) {
        switch (result) {
          case success:
            MuseInternal.getInstance().LogI(TAG,
                "[getSessionTokenAndDeviceID] 回傳結果 : " + strResultData);
            if (nStatusCode >= 200 && nStatusCode < 300) {
              JSONObject csResultData = MuseInternal.StringToJSON(strResultData);
              if (csResultData != null) {

                JSONObject csData = csResultData.optJSONObject("data");

                MuseInternal.getInstance().setSToken(csData.optString("sessionToken"));
                MuseInternal.getInstance().setDeviceId(csData.optLong("oldDeviceID"));

                m_strDeviceStorageInstallationID =
                    csData.optString("deviceStorageInstallationID");
                m_strAppStorageInstallationID = csData.optString("appStorageInstallationID");
                m_strDeviceID = csData.optString("deviceID");

                MuseInternal.getInstance().LogI(TAG,
                    "[getSessionTokenAndDeviceID] 取得DeviceId！！  DeviceID : " + m_strDeviceID
                        + "  AppStorageInstallationID : " + m_strAppStorageInstallationID
                        + "  DeviceStorageInstallationID : "
                        + m_strDeviceStorageInstallationID + " oldDeviceID : "
                        + csData.optLong("oldDeviceID"));

                saveAllUniqueID();
                MuseInternal.getInstance().doLoginComplete("");
              } else {
                // As in the other constructor-driven calls, a non-JSON success body ends without
                // calling doLoginComplete.
                Log.e(TAG, "getSessionTokenAndDeviceID 回傳結果並非 json 格式");
              }
            } else {
              MuseInternal.getInstance().LogI(TAG, "nStatusCode = " + nStatusCode);
              MuseInternal.getInstance().LogI(TAG, "錯誤訊息 = " + strResultData);
              MuseInternal.getInstance().doLoginComplete(strResultData);
            }

            break;
          case error:
            if (error.toString().contains("SocketTimeoutException")) {
              Log.e(TAG, "getSessionTokenAndDeviceID_SocketTimeoutException");
              if (nCount < 2) {// 逾時最多重試兩次
                nCount++;
                getSessionTokenAndDeviceID();
              } else {
                MuseInternal.getInstance().doLoginComplete("SocketTimeoutException");
              }
            } else {
              MuseInternal.getInstance().LogE(TAG,
                  "getSessionTokenAndDeviceID Error= " + error.toString());
              MuseInternal.getInstance().doLoginComplete(error.toString());
            }
            break;
          default:
            break;
        }
        
      }
    });
  }

  /**
   * Same request and success handling as the no-argument form, but the outcome goes to the
   * caller's callback instead of doLoginComplete. Here a non-JSON body also reports onError.
   */
  public void getSessionTokenAndDeviceID(final Muse.IGetSessionTokenCallback callback) {
    HttpURLConnect csHttpConnect = new HttpURLConnect(5000, 5000);
    int ngameID = MuseInternal.getInstance().getGameID();

    String strUrl = "https://account.app." + MuseInternal.getServerDomainFromEnvironment(
        MuseInternal.getInstance().getEnvironment())
        + "/api/devices/identifiers/device-storage-installation/"
        + m_strDeviceStorageInstallationID + "/" + ngameID + "/session-token";

    csHttpConnect.Get(strUrl, null, new HttpURLConnect.IHttpUrlRequestCallback() {

      @Override
      public void onComplete(CancelableResult result, int nStatusCode, String strResultData,
          Error error) {
        switch (result) {
          case success:
            MuseInternal.getInstance().LogI(TAG,
                "[getSessionTokenAndDeviceID] 回傳結果 : " + strResultData);
            if (nStatusCode >= 200 && nStatusCode < 300) {
              JSONObject csResultData = MuseInternal.StringToJSON(strResultData);
              if (csResultData != null) {

                JSONObject csData = csResultData.optJSONObject("data");

                MuseInternal.getInstance().setSToken(csData.optString("sessionToken"));
                MuseInternal.getInstance().setDeviceId(csData.optLong("oldDeviceID"));

                m_strDeviceStorageInstallationID =
                    csData.optString("deviceStorageInstallationID");
                m_strAppStorageInstallationID = csData.optString("appStorageInstallationID");
                m_strDeviceID = csData.optString("deviceID");

                MuseInternal.getInstance().LogI(TAG,
                    "[getSessionTokenAndDeviceID] 取得DeviceId！！  DeviceID : " + m_strDeviceID
                        + "  AppStorageInstallationID : " + m_strAppStorageInstallationID
                        + "  DeviceStorageInstallationID : "
                        + m_strDeviceStorageInstallationID + " oldDeviceID : "
                        + csData.optLong("oldDeviceID"));

                saveAllUniqueID();
                callback.onSuccess();
              } else {
                Log.e(TAG, "getSessionTokenAndDeviceID 回傳結果並非 json 格式");
                callback.onError("getSessionTokenAndDeviceID 回傳結果並非 json 格式");
              }
            } else {
              MuseInternal.getInstance().LogI(TAG, "nStatusCode = " + nStatusCode);
              MuseInternal.getInstance().LogI(TAG, "錯誤訊息 = " + strResultData);
              callback.onError(strResultData);
            }

            break;
          case error:
            if (error.toString().contains("SocketTimeoutException")) {
              Log.e(TAG, "getSessionTokenAndDeviceID_SocketTimeoutException");
              if (nCount < 2) { // 逾時最多重試兩次
                nCount++;
                // The retry passes the same callback, so the caller gets exactly one final result.
                getSessionTokenAndDeviceID(callback);
              } else {
                callback.onError("SocketTimeoutException");
              }
            } else {
              MuseInternal.getInstance().LogE(TAG,
                  "getSessionTokenAndDeviceID Error= " + error.toString());
              callback.onError(error.toString());
            }
            break;
          default:
            break;
        }
        
      }
    });
  }

  /**
   * @brief get Device InstallationID 取得裝置外部存儲空間 DeviceInstallationID
   * @return device Installation ID
   */
  public String ToGetDeviceStorageInstallationID() {
    // The field is reread from external storage only when it is empty.
    String strRe = "";

    // Reading external storage again only helps when device storage is enabled; otherwise the
    // result stays empty.
    if (this.m_strDeviceStorageInstallationID.length() > 0) {
      strRe = this.m_strDeviceStorageInstallationID;
    } else {
      getDeviceStorageInstallationID();
      strRe = this.m_strDeviceStorageInstallationID;
    }

    return strRe;
  }

  /**
   * The advertising ID lookup blocks, and the library does not allow it on the main thread, so it
   * runs on a new thread. Callers cannot tell when m_strAdvertisingId has been set.
   */
  public static void getAdID() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        AdvertisingIdClient.Info idInfo = null;
        try {
          idInfo = AdvertisingIdClient.getAdvertisingIdInfo(Muse.getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
          e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        try {
          // If the lookup threw above, idInfo is null. The resulting NullPointerException is
          // caught, and m_strAdvertisingId keeps its previous value.
          m_strAdvertisingId = idInfo.getId();
          MuseInternal.getInstance().setAdvertisingId(m_strAdvertisingId);
          Log.e(TAG, "m_strAdvertisingId = " + m_strAdvertisingId);
        } catch (NullPointerException e) {
          e.printStackTrace();
          MuseInternal.getInstance()
              .LogE(TAG, "取得廣告ID發生例外：" + e.getLocalizedMessage());
        }

      }
    }).start();
  }

  /**
   * A true result means a lost-ID lookup has already been started, and that request will report
   * completion itself. False means both stamps lie in today's window and nothing was sent.
   */
  private synchronized boolean checkIdentifier() {
    Log.i(TAG, "checkIdentifier");

    boolean bRe = false;
    m_nNowDate = Integer.parseInt(getDate());

    // The 7 is added to the yyyyMMdd number itself, so it counts in the day digits. A stamp equal
    // to today fails all four tests and returns false.
    if (m_nNowDate >= (m_nDeviceStorageInstallationIDDate + 7)) { // 超過7天
      RequestLostDeviceUniqueID();
      bRe = true;
    } else if (m_nNowDate >= (m_nAppStorageInstallationIDDate + 7)) // 超過7天
    {
      RequestLostDeviceUniqueID();
      bRe = true;
    } else if (m_nNowDate < m_nDeviceStorageInstallationIDDate) { // 系統時間往回調
      RequestLostDeviceUniqueID();
      bRe = true;
    } else if (m_nNowDate < m_nAppStorageInstallationIDDate) { // 系統時間往回調
      RequestLostDeviceUniqueID();
      bRe = true;
    } else {
      bRe = false;
    }

    return bRe;
  }

  /**
   * The format uses the device's default time zone. java.sql.Date is used here only as a subclass
   * of java.util.Date to carry the current time.
   */
  private String getDate() {
    Log.i(TAG, "getDate");

    // 日期格式
    SimpleDateFormat csformatter = new SimpleDateFormat("yyyyMMdd");
    // 產生Date

    Date csDate = new Date(System.currentTimeMillis());
    // 將日期Date根據設定格式 輸出為STRING
    String strDate = csformatter.format(csDate);
    return strDate;
  }

  /**
   * The same name serves both the private file and the external file. Environments 0, 1 and 2 map
   * to separate files, and any other value yields an empty name.
   */
  private String getFileName() {
    String strRe = "";
    switch (Muse.getEnvironment()) {
      case 0:
        strRe = "Develop_DeviceUniqueID.json";
        break;
      case 1:
        strRe = "Test_DeviceUniqueID.json";
        break;
      case 2:
        strRe = "DeviceUniqueID.json";
        break;
      default:
        break;
    }
    return strRe;
  }
}
