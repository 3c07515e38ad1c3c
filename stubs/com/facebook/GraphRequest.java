// Stand-in for the Facebook SDK's GraphRequest (Graph API, not served here): the "me" request answers, on the main thread, the requested fields (id, name, verified, friends.summary.total_count) of the signed-in profile; a token that is no longer signed in is refused.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers from the token's own fields on the main looper, with no network call, and returns
     * nothing. The SDK's executeAsync sends the request and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(new JSONObject(), new GraphResponse(new FacebookException("The access token is not signed in")));
                    return;
                }
                JSONObject me = me(parameters.getString("fields", "id,name"));
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }

    private JSONObject me(String fields) {
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        me.put("id", accessToken.userId);
                        break;
                    case "name":
                        me.put("name", accessToken.name);
                        break;
                    case "verified":
                        me.put("verified", accessToken.verified);
                        break;
                    case "friends":
                        me.put("friends", new JSONObject().put("summary", new JSONObject().put("total_count", accessToken.friendCount)));
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
