/*
 * Turns MuseFacebook calls into a simple user API: each public method sends a me or Graph request
 * from the current activity and builds User objects from the JSON reply with toUser. Cancels,
 * errors and unparsable replies all collapse into SimpleResult.error. Lookups of several users run
 * strictly one after another, and friend paging is done locally on the returned array.
 */
package com.fensaria.muse;

import android.os.Bundle;

import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Social {
    public static final String TAG = "Social";

    /**
     * 取得目前使用者社群的資料
     * @param callback : 回傳目前使用者的資料
     */
    public static void getCurrentUser(final IGetCurrentUserCallback callback) {
        // MuseFacebook.getMe only logs and returns when Muse is not initialized or Facebook is
        // off, so in those cases this callback is never called.
        MuseFacebook.getMe(Muse.getCurrentActivity(), new MuseFacebook.IGetMeCallback() {
            @Override
            public void onComplete(CancelableResult result, Error error, JSONObject me) {
                // Only CancelableResult.success yields a user; cancel and error both become
                // SimpleResult.error with a null user, and the Error argument is dropped.
                boolean success = result == CancelableResult.success;
                callback.onComplete(success ? SimpleResult.success : SimpleResult.error, success ? toUser(me) : null);
            }
        });
    }

    /**
     * 取得某個特定 UserID 的社經資料
     * @param: userID : 其他人的 ID
     * @param: callback : 回傳該使用者的資料
     */
    public static void getUser(String userID, final IGetUserCallback callback) {
        Bundle params = new Bundle();
        // Only id and name are requested, matching the two fields toUser reads.
        params.putString("fields", "id,name");
        MuseFacebook.graphApi(Muse.getCurrentActivity(), HttpMethod.GET, "/" + userID, params,
                new MuseFacebook.IFacebookHelperCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    callback.onComplete(SimpleResult.success, toUser(new JSONObject(value)));
                } catch (JSONException e) {
                    // Reply text that is not a JSON object lands here.
                    callback.onComplete(SimpleResult.error, null);
                }
            }

            @Override
            public void onCancel() {
                callback.onComplete(SimpleResult.error, null);
            }

            @Override
            public void onError(int value, String errorMessage) {
                callback.onComplete(SimpleResult.error, null);
            }
        });
    }

    /**
     * 取得特定多個使用者的社經資料
     * @param: userIDs : 其他人的 ID 清單
     * @param: callback : 回傳這些使用者的資料
     */
    public static void getUsers(final List<String> userIDs, final IGetUsersCallback callback) {
        getUsers(userIDs, new ArrayList<User>(), callback);
    }

    /** Asks for the users one after another; the first failure ends the list. */
    private static void getUsers(final List<String> userIDs, final List<User> found, final IGetUsersCallback callback) {
        // Done once every requested ID has a user; an empty ID list reports success with an empty
        // list at once.
        if (found.size() == userIDs.size()) {
            callback.onComplete(SimpleResult.success, found);
            return;
        }
        // The size of found is the index of the next ID to fetch, so each reply advances the chain
        // by one; with IDs [a, b, c] and b failing, the callback gets error and a list holding
        // only a's user.
        getUser(userIDs.get(found.size()), new IGetUserCallback() {
            @Override
            public void onComplete(SimpleResult simpleResult, User user) {
                if (simpleResult == SimpleResult.success) {
                    found.add(user);
                    getUsers(userIDs, found, callback);
                } else {
                    callback.onComplete(simpleResult, found);
                }
            }
        });
    }

    /**
     * 取得目前使用者的朋友清單
     * @param offset 
     * @param num
     * @param callback
     */
    public static void getFriends(String userId, final int offset, final int num,
            final IGetFriendsCallback callback) {
        // The whole friends list is fetched and then sliced here, so offset and num do not limit
        // the request itself.
        MuseFacebook.graphApi(Muse.getCurrentActivity(), HttpMethod.GET, "/" + userId + "/friends", new Bundle(),
                new MuseFacebook.IFacebookHelperCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONArray friends = new JSONObject(value).getJSONArray("data");
                    List<User> users = new ArrayList<User>();
                    // Takes at most num entries starting at offset; with 8 friends, offset 5 and
                    // num 10, indices 5 to 7 are kept and the callback gets num 3, and an offset
                    // past the end gives an empty list with success.
                    for (int i = offset; i < friends.length() && i < offset + num; i++) {
                        users.add(toUser(friends.getJSONObject(i)));
                    }
                    callback.onComplete(SimpleResult.success, users, offset, users.size());
                } catch (JSONException e) {
                    callback.onComplete(SimpleResult.error, null, offset, 0);
                }
            }

            @Override
            public void onCancel() {
                callback.onComplete(SimpleResult.error, null, offset, 0);
            }

            @Override
            public void onError(int value, String errorMessage) {
                callback.onComplete(SimpleResult.error, null, offset, 0);
            }
        });
    }

    /**
     * The opt getters never throw: a missing name becomes an empty string and a missing or
     * non-numeric id becomes 0.
     */
    private static User toUser(JSONObject json) {
        User user = new User();
        user.name = json.optString("name");
        user.id = json.optInt("id");
        return user;
    }

    /**
     * 回傳 目前使用者的資料
     */
    public interface IGetCurrentUserCallback
    {
        public void onComplete(SimpleResult simpleResult, User user);
    }
    /**
     * 回傳 特定使用者的資料
     */
    public interface IGetUserCallback
    {
        public void onComplete(SimpleResult simpleResult, User user);
    }
    /**
     * 回傳 特定多個使用者的資料
     */
    public interface IGetUsersCallback
    {
        public void onComplete(SimpleResult simpleResult, List<User> user);
    }

    /**
     * 回傳 所找尋的朋友資料
     */
    public interface IGetFriendsCallback {
        public void onComplete(SimpleResult simpleResult, List<User> friends,
                int offset, int num);
    }
}
