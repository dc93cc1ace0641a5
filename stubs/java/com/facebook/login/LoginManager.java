/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Login asks the user through an activity for result (action LOGIN_ACTION, request code
 * REQUEST_CODE). RESULT_OK logs in the user named by the result's "name" extra ("Player" when
 * absent), RESULT_CANCELED cancels, any other result fails with its "error" extra.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
    private static LoginManager instance;

    private String pendingApplicationId;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> finishLogin(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingApplicationId = Utility.getMetadataApplicationId(activity);
        Intent intent = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("applicationId", pendingApplicationId);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the token; the SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || pendingApplicationId == null) {
            String error = data == null ? null : data.getStringExtra("error");
            callback.onError(new FacebookException(pendingApplicationId == null ? "No application id in the manifest"
                    : error == null ? "Login failed with result " + resultCode : error));
        } else {
            String name = data == null || data.getStringExtra("name") == null ? "Player" : data.getStringExtra("name");
            // The same name always gets the same user id, a number from 1000000 up made from the
            // name's hash rather than issued by a server.
            String userId = String.valueOf(1000000 + (name.hashCode() & 0x3fffffff));
            GraphRequest.addUser(userId, name);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), pendingApplicationId, userId);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
    }
}
