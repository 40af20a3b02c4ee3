package com.telrovan.helper;

import com.google.gson.Gson;

/**
 * JSON conversion of the stored user and of message payloads.
 */
public final class GsonHelper {

    private static final Gson gson = new Gson();

    private GsonHelper() {
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for a null or empty string.
     */
    public static Object getGson(String json, Class<?> type) {
        return json == null || json.isEmpty() ? null : gson.fromJson(json, type);
    }
}
