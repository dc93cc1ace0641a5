/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The request is shown through an activity for result (action REQUEST_ACTION, request code
 * REQUEST_CODE); RESULT_OK sends it to the ids in the result's "to" extra.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 64213;
    public static final String REQUEST_ACTION = "com.facebook.stub.GAME_REQUEST";

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || AccessToken.getCurrentAccessToken() == null) {
                callback.onError(new FacebookException("The game request was not sent"));
            } else {
                List<String> to = data == null ? null : data.getStringArrayListExtra("to");
                callback.onSuccess(new Result(UUID.randomUUID().toString(), to == null ? new ArrayList<String>() : to));
            }
        });
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent(REQUEST_ACTION).putExtra("message", content.getMessage()), REQUEST_CODE);
    }
}
