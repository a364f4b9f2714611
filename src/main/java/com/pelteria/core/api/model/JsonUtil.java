package com.pelteria.core.api.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads single fields of a JSON object for {@link com.pelteria.core.api.ApiClient}; Gson does the
 * parsing.
 */
public final class JsonUtil {

    private JsonUtil() {}

    /** @return the elements of the array under key, each as JSON text; empty when absent */
    public static List<String> getArray(String json, String key) {
        List<String> elements = new ArrayList<>();
        JsonElement array = field(json, key);
        if (array != null && array.isJsonArray()) array.getAsJsonArray().forEach(e -> elements.add(e.toString()));
        return elements;
    }

    /** @return the string under key, or {@code null} when absent or null */
    public static String getString(String json, String key) {
        JsonElement value = field(json, key);
        return value != null ? value.getAsString() : null;
    }

    /** @return the number under key, or 0 when absent or null */
    public static int getInt(String json, String key) {
        JsonElement value = field(json, key);
        return value != null ? value.getAsInt() : 0;
    }

    /** @return the object under key as JSON text, or {@code null} when absent */
    public static String getObject(String json, String key) {
        JsonElement value = field(json, key);
        return value != null && value.isJsonObject() ? value.toString() : null;
    }

    private static JsonElement field(String json, String key) {
        JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value;
    }
}
