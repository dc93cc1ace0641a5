/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Answers the Graph paths the project asks for from the users that have logged in here. */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Users by id, in the order they first logged in. */
    private static final Map<String, String> USERS = new LinkedHashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, response -> callback.onCompleted(
                response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public static synchronized void addUser(String id, String name) {
        USERS.put(id, name);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        // This stub accepts only the token that is current at the moment; the Graph API accepts
        // any valid token passed in.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return error("An active access token must be used to query information about the current user.");
        }
        if (httpMethod != HttpMethod.GET) {
            return error("Unsupported " + httpMethod + " request");
        }
        String[] parts = graphPath.replaceFirst("^/", "").split("/");
        String id = "me".equals(parts[0]) ? accessToken.getUserId() : parts[0];
        try {
            synchronized (GraphRequest.class) {
                if (!USERS.containsKey(id)) {
                    return error("Unsupported get request. Object with ID '" + parts[0] + "' does not exist");
                }
                if (parts.length == 1) {
                    return new GraphResponse(select(user(id)), null);
                }
                if (parts.length == 2 && "friends".equals(parts[1])) {
                    JSONArray friends = new JSONArray();
                    // Every other user who logged in here counts as a friend; the Graph API lists
                    // only friends who also use the app.
                    for (String other : USERS.keySet()) {
                        if (!other.equals(id)) {
                            friends.put(select(user(other)));
                        }
                    }
                    return new GraphResponse(new JSONObject().put("data", friends), null);
                }
                if (parts.length == 2 && "picture".equals(parts[1])) {
                    String url = "https://graph.facebook.com/" + id + "/picture";
                    return new GraphResponse(new JSONObject().put("data", new JSONObject().put("url", url)), null);
                }
            }
        } catch (JSONException e) {
            return error(e.getMessage());
        }
        return error("Unknown path components: " + graphPath);
    }

    private static JSONObject user(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", USERS.get(id)).put("email", id + "@users.facebook.example");
    }

    /** Keeps only the fields the request names, when it names any. */
    private JSONObject select(JSONObject user) throws JSONException {
        // With no fields parameter, this stub returns id, name and email, while the Graph API
        // returns only id and name by default.
        String fields = parameters.getString("fields");
        if (fields == null) {
            return user;
        }
        JSONObject selected = new JSONObject();
        for (String field : fields.split(",")) {
            if (user.has(field.trim())) {
                selected.put(field.trim(), user.get(field.trim()));
            }
        }
        return selected;
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
