/*
 * Holds the single Volley queue and base URL that every API class sends through.
 * initializeInstance must run before any call, as getInstance returns null until then. It reads
 * the base URL from resources, and setBasePath can replace it. invoke builds the headers,
 * serialises the body with JsonUtil and queues a JsonRequest. That request parses the reply into
 * the requested class on a Volley worker thread and hands it to the listener.
 */
package io.swagger.client;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.selrovel.driver.app.R;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/** Singleton with the Volley queue, the server's base path and the key sent as the Authorization header. */
public class ApiInvoker {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Replaced on each initializeInstance call, which also creates a new request queue.
     */
    private static ApiInvoker instance;
    private final RequestQueue queue;
    private String basePath;
    /**
     * Optional word placed before the key in the Authorization header.
     */
    private String apiKeyPrefix;
    /**
     * When null, no Authorization header is sent.
     */
    private String apiKey;

    private ApiInvoker(Context context) {
        queue = Volley.newRequestQueue(context);
        basePath = context.getString(R.string.server_url);
    }

    public static void initializeInstance(Context context) {
        instance = new ApiInvoker(context);
    }

    public static ApiInvoker getInstance() {
        return instance;
    }

    public void setApiKeyPrefix(String apiKeyPrefix) {
        this.apiKeyPrefix = apiKeyPrefix;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /** Sends body (if any) as JSON to basePath + path; the reply is parsed into cls, an HTTP error goes to errorListener. */
    public <T> void invoke(int method, String path, Object body, Map<String, String> apiHeaders, Class<T> cls,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A new map for each request, so later changes to the caller's map do not reach queued
        // requests.
        Map<String, String> headers = new HashMap<String, String>();
        if (apiKey != null) {
            // With prefix "Token" and key "abc" the header is "Token abc", and with no prefix it
            // is just "abc".
            headers.put("Authorization", apiKeyPrefix == null ? apiKey : apiKeyPrefix + " " + apiKey);
        }
        // Added after Authorization, so a caller header of that name replaces it. apiHeaders must
        // not be null, as HashMap.putAll throws on null.
        headers.putAll(apiHeaders);
        // The URL is joined without adding or removing any slash, so basePath and path together
        // must supply exactly one.
        queue.add(new JsonRequest<T>(method, basePath + path, body == null ? null : JsonUtil.serialize(body),
                headers, cls, listener, errorListener));
    }

    /**
     * Volley request that sends a prepared JSON string and parses the reply with Gson into cls.
     */
    private static class JsonRequest<T> extends Request<T> {
        private final String body;
        private final Map<String, String> headers;
        private final Class<T> cls;
        private final Response.Listener<T> listener;

        JsonRequest(int method, String url, String body, Map<String, String> headers, Class<T> cls,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.headers = headers;
            this.cls = cls;
            this.listener = listener;
            // Replies are never served from Volley's cache.
            setShouldCache(false);
            // 10000 ms timeout, 0 retries and backoff multiplier 1, so each request is tried once
            // and fails after ten seconds without a reply.
            setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            // A null body means no request body, as for the GET calls.
            return body == null ? null : body.getBytes(UTF_8);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decoded as UTF-8 whatever charset the server names, and the null cache entry
                // keeps the reply uncached. An empty reply yields null for the listener.
                return Response.success(JsonUtil.deserializeToObject(new String(response.data, UTF_8), cls), null);
            } catch (RuntimeException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley calls this on the main thread, and only for successful parses.
            listener.onResponse(response);
        }
    }
}
