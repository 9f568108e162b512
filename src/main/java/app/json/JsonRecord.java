package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A decoded JSON value (object, array, string, number, boolean or null), read through typed views.
 */
public class JsonRecord {
    private final Object value;

    JsonRecord(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    /** This value as an object record; throws when it is not a JSON object. */
    public JsonRecord asObject() {
        if (!(value instanceof JSONObject)) {
            throw new IllegalStateException("Not a JSON object: " + value);
        }
        return this;
    }

    /** The member of this object under the name; a null record when absent. */
    public JsonRecord get(String name) {
        return new JsonRecord(((JSONObject) asObject().value).opt(name));
    }

    /** The element of this array at the index. */
    public JsonRecord get(int index) {
        if (!(value instanceof JSONArray)) {
            throw new IllegalStateException("Not a JSON array: " + value);
        }
        return new JsonRecord(((JSONArray) value).opt(index));
    }

    /** This value as a string (null for a JSON null). */
    public String asString() {
        return value != null ? value.toString() : null;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
