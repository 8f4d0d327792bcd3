// Stand-in for the Facebook SDK's GraphResponse: the parsed answer of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final int code;
    private final String body;
    private final JSONObject json;

    GraphResponse(int code, String body, JSONObject json) {
        this.code = code;
        this.body = body;
        this.json = json;
    }

    // null when the answer was not a JSON object (or the request failed)
    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "GraphResponse{code: " + code + ", body: " + body + "}";
    }
}
