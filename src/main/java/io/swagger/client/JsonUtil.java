/*
 * Converts objects to and from JSON with one shared Gson, whose dates use a fixed pattern with no
 * time zone.
 */
package io.swagger.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/** Gson conversion shared by the client, with the server's date format. */
public class JsonUtil {
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public static String serialize(Object obj) {
        // A JSONObject already holds JSON, so its own text is sent rather than Gson's reflection
        // of it.
        return obj instanceof JSONObject ? obj.toString() : gson.toJson(obj);
    }

    public static <T> T deserializeToObject(String json, Class<T> cls) {
        // Null or empty text yields null.
        return json == null || json.isEmpty() ? null : gson.fromJson(json, cls);
    }
}
