/*
 * Shares one Gson instance with default settings for JSON in both directions; fromJson throws
 * Gson's JsonSyntaxException on malformed text.
 */
package cn.galritra.utils;

import com.google.gson.Gson;

public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
