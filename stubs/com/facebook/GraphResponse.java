// Stand-in for the Facebook SDK (com.facebook, graph): the answer of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT, PREVIOUS
    }

    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, String rawResponse, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    /** The request for the page named in "paging", or null on the last page. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject != null ? jsonObject.optJSONObject("paging") : null;
        String key = direction == PagingDirection.NEXT ? "next" : "previous";
        if (paging == null || paging.optString(key).isEmpty()) {
            return null;
        }
        // The paging URL becomes the graph path, which executeAndWait here answers with an unknown
        // path error; the real SDK follows that URL.
        return new GraphRequest(request.getAccessToken(), paging.optString(key), request.getParameters(), HttpMethod.GET, request.getCallback());
    }
}
