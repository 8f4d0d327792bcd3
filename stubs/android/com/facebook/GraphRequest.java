// Stand-in for the Facebook SDK's GraphRequest: sends a real GET to
// https://graph.facebook.com/<graphPath>?<params>&access_token=<token> with HttpURLConnection on a
// worker thread and hands the parsed JSON answer to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Each call starts a new thread and posts its result to the main looper, whereas the Facebook
     * SDK runs requests on its own executor.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    String buildUrl() throws Exception {
        String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
        StringBuilder query = new StringBuilder();
        int q = path.indexOf('?');
        if (q >= 0) {
            // field expansions like albums.limit(25){id,name} are sent URL-encoded
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.length() == 0) continue;
                int e = pair.indexOf('=');
                addParam(query, e < 0 ? pair : pair.substring(0, e), e < 0 ? "" : pair.substring(e + 1));
            }
            path = path.substring(0, q);
        }
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                addParam(query, key, String.valueOf(parameters.get(key)));
            }
        }
        if (accessToken != null) addParam(query, "access_token", accessToken.getToken());
        // No Graph API version segment goes before the path here, unlike the Facebook SDK, which
        // adds its default version to unversioned paths.
        return "https://graph.facebook.com" + path + (query.length() > 0 ? "?" + query : "");
    }

    private static void addParam(StringBuilder query, String key, String value) throws Exception {
        if (query.length() > 0) query.append('&');
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    GraphResponse execute() {
        int code = -1;
        String body = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl()).openConnection();
            conn.setRequestMethod(httpMethod.name());
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                body = out.toString("UTF-8");
            }
            conn.disconnect();
        } catch (Exception e) {
            // A failed request leaves code -1 if no response code was read and puts the exception
            // text in the body, whereas the Facebook SDK reports a FacebookRequestError on the
            // response.
            body = e.toString();
        }
        JSONObject json = null;
        try {
            if (body != null) json = new JSONObject(body);
        } catch (Exception ignored) {
        }
        return new GraphResponse(code, body, json);
    }
}
