/*
 * Holds one Gson instance that every method delegates to, so all conversions share its default
 * field-based rules; serialize and deserialize are aliases that go through toJson and
 * fromJson(String, Class).
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Turns objects into JSON and back (by their fields).
 */
public class JsonConverter {
    final Gson gson = new Gson();

    public JsonConverter() {
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public JsonElement toJsonTree(Object object) {
        return gson.toJsonTree(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Takes a reflect Type so generic targets, such as a parameterized list whose element type a
     * Class cannot carry, can be read.
     */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String serialize(Object object) {
        return toJson(object);
    }

    public <T> T deserialize(String json, Class<T> type) {
        return fromJson(json, type);
    }
}
