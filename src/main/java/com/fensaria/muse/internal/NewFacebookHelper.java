/*
 * Wraps the Facebook Android SDK behind static methods for login, permission requests, Graph API
 * calls, friend and profile lookups, game request dialogs and app event logging. initialize must
 * run first: it creates the shared CallbackManager, registers the one login callback and sets the
 * flag that Login, graphAPI and requestPermissions check. Login and requestPermissions store the
 * caller's callback in a static field and start the SDK login. The registered login callback then
 * answers that stored callback, after a follow-up profile request fills strFBUserID. Results only
 * arrive when the host activity passes its results to onActivityResult, and onDestroy stops the
 * token tracker.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseFacebook;
import com.fensaria.muse.SimpleResult;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFacebookHelper {
    public static final String TAG = "FacebookHelper";
    /**
     * Set only at the end of initialize; while it is false, Login, graphAPI and requestPermissions
     * report error code 901002 or 901001 instead of contacting Facebook.
     */
    private static boolean m_bIsInitialize = false;
    /**
     * Holds the callback of the most recent Login or requestPermissions call. The single login
     * callback registered in initialize reports to whatever is stored here, so a second call made
     * before the first login finishes takes over its result.
     */
    static MuseFacebook.IFacebookHelperCallback m_csFacebookHelperCallback = null;
    /**
     * Starts as an empty string and is replaced by the "id" field of the profile fetched after a
     * successful login.
     */
    public static String strFBUserID = "";
    /**
     * Set from a successful login and again by the token tracker whenever the SDK's current token
     * changes; getMe looks only at this field to decide whether it must log in first.
     */
    static AccessToken m_csAccessToken;
    /**
     * Created in initialize and shared by the login callback and the game request dialog, so both
     * depend on the activity forwarding its results through onActivityResult.
     */
    public static CallbackManager callbackManager;
    public static AccessTokenTracker m_cAccessTokenTracker;
    /**
     * Built by registerGameRequest; appRequestDialog shows this instance, so registerGameRequest
     * has to run before it.
     */
    static GameRequestDialog m_csRequestDialog;

    /**
     * 初始化
     */
    public static void initialize() {
        // The SDK is started with the application context before the callback manager, login
        // callback and tracker below are created.
        FacebookSdk.sdkInitialize(Muse.getContext());

        //註冊fbCallmanager
        callbackManager = CallbackManager.Factory.create();

        //監聽登入狀態
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult f_csLoginResult) {
                MuseInternal.getInstance().LogD(TAG, "onSuccess");
                m_csAccessToken = f_csLoginResult.getAccessToken();

                // A login result carries no user data, so a Graph "me" request runs
                // asynchronously, and only its completion reports success to the stored callback,
                // passing the profile JSON as a string.
                GraphRequest request = GraphRequest.newMeRequest(m_csAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A failed profile request has no object: the caller hears the error.
                        if (object == null) {
                            m_csFacebookHelperCallback.onError(0, String.valueOf(response.getError()));
                            return;
                        }
                        MuseInternal.getInstance().LogD(TAG, object.toString());
                        // optString gives an empty string when "id" is absent, so the field is not
                        // set to null here.
                        strFBUserID = object.optString("id");
                        m_csFacebookHelperCallback.onSuccess(object.toString());
                    }
                });

                Bundle parameters = new Bundle();
                // The "fields" parameter limits the profile response to the id and name.
                parameters.putString("fields", "id, name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onError(FacebookException f_csFacebookException) {
                // SDK login failures reach the stored callback with error code 0 and the
                // exception's message.
                MuseInternal.getInstance().LogE(TAG, "onError : " + f_csFacebookException);

                //TODO:必須定義差異錯誤代碼
                m_csFacebookHelperCallback.onError(0, f_csFacebookException.getMessage());
            }

            @Override
            public void onCancel() {
                MuseInternal.getInstance().LogD(TAG, "onCancel");
                m_csFacebookHelperCallback.onCancel();
            }
        });

        // The tracker keeps m_csAccessToken in step with the SDK's current token, for example when
        // a logout clears it, until onDestroy stops tracking.
        m_cAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                m_csAccessToken = currentAccessToken;
            }
        };

        //初始化完成後設定為true
        m_bIsInitialize = true;

        MuseInternal.getInstance().LogV(TAG, "FacebookHelper 初始化完成");
    }

    /**
     * Builds the dialog on the current activity and binds its results to the shared
     * callbackManager, so initialize must have run. On success the request id and the recipient
     * ids go to the caller; a cancel carries no data, and an SDK error arrives with the cancel
     * result plus an Error holding the message.
     */
    public static void registerGameRequest(final MuseFacebook.IAppRequestCallback callback){
        m_csRequestDialog = new GameRequestDialog(Muse.getCurrentActivity());

        m_csRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                String cancellationId = result.getRequestId().toString();
                // The array is sized to the recipient count so toArray fills it in place; three
                // recipients give a three-element array of ids.
                String[] receiver = new String[result.getRequestRecipients().size()];
                receiver = result.getRequestRecipients().toArray(receiver);

                callback.onComplete(CancelableResult.success, null, cancellationId, receiver);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableResult.cancel, null, null, null);
            }

            @Override
            public void onError(FacebookException error) {
                callback.onComplete(CancelableResult.cancel, new Error(error.getMessage()), null, null);
            }
        });
    }

    /**
     * Shows the dialog created by registerGameRequest with only a message set; the outcome reaches
     * the callback passed to registerGameRequest.
     */
    public static void appRequestDialog(String message) {
        GameRequestContent csContent = new GameRequestContent.Builder()
                .setMessage(message)
                .build();
        m_csRequestDialog.show(csContent);
    }


    /**
     * 登入Facebook
     *
     * @param f_csCallback
     */
    public static void Login(final MuseFacebook.IFacebookHelperCallback f_csCallback) {
        // Login asks only for the basic profile and email read permissions.
        String[] rgstrPermissions = new String[]{"public_profile", "email"};
        // A null callback is only logged, since there is nobody to report to.
        if (f_csCallback == null) {
            MuseInternal.getInstance().LogE(TAG, "登入Fackbook錯誤，callback為空");
        } else if (!m_bIsInitialize) {
            // The callback is stored even on failure, and the error reaches this caller at once
            // with code 901002 and a localized message.
            m_csFacebookHelperCallback = f_csCallback;
            m_csFacebookHelperCallback.onError(901002, Muse.getMultiLanguageMessage("FACEBOOK_NO_INIT", "Facebook 尚未初始化"));
            MuseInternal.getInstance().LogE(TAG, "登入Fackbook錯誤，callback為空");
        } else {
            m_csFacebookHelperCallback = f_csCallback;
            // Goes to the array overload, which stores the callback again and starts the SDK
            // login.
            requestPermissions(rgstrPermissions, f_csCallback);
        }
    }

    /**
     * 使用facebook graphAPI
     *
     * @param f_stGraphPath
     * @param f_csParameters
     * @param f_csHttpMethod
     * @param f_csCallback
     */
    public static void graphAPI(String f_stGraphPath, Bundle f_csParameters, HttpMethod f_csHttpMethod,
                                final MuseFacebook.IFacebookHelperCallback f_csCallback) {
        if (f_csCallback == null) {
            MuseInternal.getInstance().LogE(TAG, "graphAPI錯誤，callback為空");
        } else if (!m_bIsInitialize) {
            MuseInternal.getInstance().LogE(TAG, "使用graphAPI時，尚未初始化");
            f_csCallback.onError(901002, "使用graphAPI時，尚未初始化");
        } else {
            // The request uses the SDK's current token, not m_csAccessToken, and runs
            // asynchronously; the callback gets the response body as a JSON string, or code 901003
            // with the error text.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), f_stGraphPath,
                    f_csParameters, f_csHttpMethod, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        f_csCallback.onError(901003, response.getError().toString());
                        MuseInternal.getInstance().LogE(TAG, "使用graphAPI時，發生錯誤:" + response.getError().toString());
                    } else {
                        f_csCallback.onSuccess(response.getJSONObject().toString());
                    }
                }
            });
            request.executeAsync();
        }
    }

    /**
     * 請求facebook權限
     *
     * @param f_strPermission
     * @param f_csCallback
     */
    public static void requestPermissions(String f_strPermission, MuseFacebook.IFacebookHelperCallback f_csCallback) {
        // Same flow as the array overload, with the single permission wrapped in a one-element
        // list.
        if (f_csCallback == null) {
            MuseInternal.getInstance().LogE(TAG, "登入Fackbook錯誤，callback為空");
        } else if (!m_bIsInitialize) {
            m_csFacebookHelperCallback = f_csCallback;
            m_csFacebookHelperCallback.onError(901001, "使用requestPermissions時，尚未初始化");
            MuseInternal.getInstance().LogE(TAG, "使用requestPermissions時，尚未初始化");
        } else {
            m_csFacebookHelperCallback = f_csCallback;
            // The answer comes back through the login callback registered in initialize, which
            // reports to the callback stored just above.
            LoginManager.getInstance().logInWithReadPermissions(Muse.getCurrentActivity(), Arrays.asList(f_strPermission));
        }
    }

    /**
     * 請求facebook權限
     *
     * @param f_strPermission
     * @param f_csCallback
     */
    public static void requestPermissions(String[] f_strPermission, MuseFacebook.IFacebookHelperCallback f_csCallback) {
        if (f_csCallback == null) {
            MuseInternal.getInstance().LogE(TAG, "登入Fackbook錯誤，callback為空");
        } else if (!m_bIsInitialize) {
            m_csFacebookHelperCallback = f_csCallback;
            m_csFacebookHelperCallback.onError(901001, "使用requestPermissions時，尚未初始化");
            MuseInternal.getInstance().LogE(TAG, "使用requestPermissions時，尚未初始化");
        } else {
            m_csFacebookHelperCallback = f_csCallback;
            // The SDK login result returns through onActivityResult to the registered callback,
            // which then runs the profile request before notifying the stored callback.
            LoginManager.getInstance().logInWithReadPermissions(Muse.getCurrentActivity(), Arrays.asList(f_strPermission));
        }
    }

    //region Facebook Events
    public static void fnFBAppEvents(String f_strLogEvents, Double f_dfValueToSum, JSONObject f_objParemeters) {
        Log.e(TAG, "fnFBAppEvents");
        AppEventsLogger logger = AppEventsLogger.newLogger(Muse.getCurrentActivity());

        //將object data轉為bundle
        Bundle Parameters = new Bundle();
        // Each key of the JSON object becomes a string entry in the bundle; optString turns
        // numbers and booleans into text, so {"level": 3} becomes "level" mapped to "3".
        for (Iterator<?> iterator = f_objParemeters.keys(); iterator.hasNext(); ) {
            String keyName = iterator.next().toString();
            String value = f_objParemeters.optString(keyName);
            Parameters.putString(keyName, value);
        }
        // The event is logged with the value to sum and the converted parameters.
        logger.logEvent(f_strLogEvents, f_dfValueToSum, Parameters);
    }

    /**
     * Logs the event with a value to sum and no parameters.
     */
    public static void fnFBAppEvents(String _strLogEvents, double _dfValueToSum) {
        Log.e(TAG, "fnFBAppEvents: 2 paremeters");
        AppEventsLogger logger = AppEventsLogger.newLogger(Muse.getCurrentActivity());
        logger.logEvent(_strLogEvents, _dfValueToSum);
    }


    public static void fnFBAppEvents(String _strLogEvents) {
        // Logs only the event name, with no value and no parameters.
        AppEventsLogger logger = AppEventsLogger.newLogger(Muse.getCurrentActivity());
        logger.logEvent(_strLogEvents);
    }
    //endregion Facebook Events


    /**
     * 取得User頭像
     *
     * @param activity
     * @param strFBUserID
     * @param parameters
     * @param callback
     */
    public static void getUserPictureUrl(final Activity activity, final String strFBUserID, final Bundle parameters,
                                         final MuseFacebook.IGetUserPictureCallback callback) {
        // redirect false makes the Graph API answer with JSON describing the picture instead of
        // the image itself; the flag is written into the bundle the caller passed in.
        parameters.putBoolean("redirect", false);

        if (callback == null) {
            MuseInternal.getInstance().LogE(TAG, "取得玩家頭像失敗，callback為空");
        } else {
            // The path uses the strFBUserID parameter, which shadows the static field of the same
            // name.
            String stGraphPath = "/" + strFBUserID + "/picture";
            NewFacebookHelper.graphAPI(stGraphPath, parameters, HttpMethod.GET, new MuseFacebook.IFacebookHelperCallback() {
                @Override
                public void onSuccess(String strResultData) {
                    try {
                        JSONObject objResultData = new JSONObject(strResultData);
                        // The URL sits one level down: the "data" member is read as text, parsed
                        // again, and its "url" is handed to the callback.
                        String stData = objResultData.optString("data");

                        JSONObject objData = new JSONObject(stData);
                        String stURL = objData.optString("url");
                        callback.onComplete(SimpleResult.success, stURL, null);
                    } catch (JSONException f_jsonException) {
                        f_jsonException.printStackTrace();

                        return;
                    }
                }

                @Override
                public void onError(int nErrorCode, String strError) {
                    // The numeric code and the message are joined into the text of one Error.
                    callback.onComplete(SimpleResult.error, null, new Error("錯誤代碼 = " + nErrorCode + "錯誤訊息 = " + strError));
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "取得玩家頭像取消");
                }
            });
        }
    }

    /**
     * Gets the Url of the picture for a Facebook user with the specified size.
     *
     * @param height the height of the picture
     * @param width  the width of the picture
     * @return the Url of the profile picture
     */
    public static String getProfilePictureUrl(String strFBUserID, int width, int height) {
        if (MuseInternal.isNullOrEmpty(strFBUserID)) {
            throw new IllegalArgumentException("Argument 'id' cannot be null or empty");
        }

        // Negative sizes count as zero, and at least one dimension must stay positive, so (-5, 0)
        // is rejected while (0, 50) gives a URL with only height=50.
        width = Math.max(width, 0);
        height = Math.max(height, 0);
        if (width == 0 && height == 0) {
            throw new IllegalArgumentException("Either width or height must be greater than 0");
        }

        String picUrl = String.format("https://graph.facebook.com/%s/picture", strFBUserID);
        // encodedPath takes the formatted string as it is, without encoding the id again.
        Uri.Builder url = new Uri.Builder().encodedPath(picUrl);
        // Height is appended before width, so width 100 and height 200 give a query of
        // height=200&width=100.
        if (height != 0) {
            url.appendQueryParameter("height", String.valueOf(height));
        }
        if (width != 0) {
            url.appendQueryParameter("width", String.valueOf(width));
        }


        return url.toString();
    }

    //region 取得朋友
    public static void getFriends(final Activity activity, final MuseFacebook.IGetFriendsCallback callback) {
        if (callback == null) {
            MuseInternal.getInstance().LogE(TAG, "取得玩家好友失敗，callback為空");
        } else {
            // The friends request uses the SDK's current token; a response error becomes an error
            // result with the SDK's message, otherwise the raw friends array is passed on.
            GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray f_costrUserFriendsList, GraphResponse f_objResponse) {
                    //debug錯誤訊息
                    FacebookRequestError error = f_objResponse.getError();
                    if (error != null) {
                        Log.e(TAG, error.getErrorMessage());

                        if (callback != null)
                            callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
                    } else {
                        if (callback != null)
                            callback.onComplete(CancelableResult.success, null, f_costrUserFriendsList);
                    }
                }
            });

            graphRequest.executeAsync();
        }
    }

    //endregion 取得朋友

    //region 取得使用者個人資料
    public static void getMe(final Activity activity, final MuseFacebook.IGetMeCallback callback) {
        if (callback == null) {
            MuseInternal.getInstance().LogE(TAG, "取得玩家好友失敗，callback為空");
        } else {
            // The requested fields id, name and email are shared by both branches below.
            final Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");

            // With a token already known the request runs at once; otherwise Login runs first and
            // the same request is sent only after login success, while login errors and cancels
            // map to error and cancel results.
            if (m_csAccessToken != null) {
                GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject f_costrMe, GraphResponse f_objResponse) {
                        //debug錯誤訊息
                        FacebookRequestError error = f_objResponse.getError();
                        if (error != null) {
                            Log.e(TAG, error.getErrorMessage());

                            if (callback != null)
                                callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
                        } else {
                            if (callback != null)
                                callback.onComplete(CancelableResult.success, null, f_costrMe);
                        }
                    }
                });

                graphRequest.setParameters(parameters);
                graphRequest.executeAsync();
            } else {
                // Login stores this anonymous callback as m_csFacebookHelperCallback, replacing
                // any callback left by an earlier Login or requestPermissions call.
                Login(new MuseFacebook.IFacebookHelperCallback() {
                    @Override
                    public void onSuccess(String strResultData) {
                        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject f_costrMe, GraphResponse f_objResponse) {
                                //debug錯誤訊息
                                FacebookRequestError error = f_objResponse.getError();
                                if (error != null) {
                                    Log.e(TAG, error.getErrorMessage());

                                    if (callback != null)
                                        callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
                                } else {
                                    if (callback != null)
                                        callback.onComplete(CancelableResult.success, null, f_costrMe);
                                }
                            }
                        });

                        graphRequest.setParameters(parameters);
                        graphRequest.executeAsync();
                    }

                    @Override
                    public void onError(int nErrorCode, String strError) {
                        callback.onComplete(CancelableResult.error, new Error(strError), null);
                    }

                    @Override
                    public void onCancel() {
                        callback.onComplete(CancelableResult.cancel, null, null);
                    }
                });
            }
        }
    }
    //endregion 取得使用者個人資料


    //region Helper Methods
    public static String getApplicationId() {
        // Both helpers read from the SDK's current token, so they need a logged-in session.
        return AccessToken.getCurrentAccessToken().getApplicationId();
    }

    public static String getAccessToken() {
        return AccessToken.getCurrentAccessToken().getToken();
    }
    //endregion Helper Methods


    /**
     * 這在Activity的ondestroy中，要被呼叫，以免造成memory leak
     */
    public static void onDestroy() {
        // Stopping the tracker ends its updates of m_csAccessToken; the activity's onDestroy is
        // meant to call this.
        m_cAccessTokenTracker.stopTracking();
    }

    /**
     * 這在activity的callbackManager時要用
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true表示有取得callback實體。false代表沒有。
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false when initialize has not run, because then no callback manager exists.
        boolean bSuccess = false;

        if (callbackManager != null) {
            // The activity must forward its results here, or login and game-request callbacks
            // never fire.
            bSuccess = callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        return bSuccess;
    }

    public static void logout(){
        // Clears the SDK login; while tracking is active, the tracker then sets m_csAccessToken to
        // the new current token.
        LoginManager.getInstance().logOut();
    }
}
