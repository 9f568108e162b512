package app.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Decodes JSON text into a {@link JsonRecord}.
 */
public final class JsonDecoder {

    private JsonDecoder() {
    }

    /** Decodes the text; throws IllegalArgumentException when it is not valid JSON. */
    public static JsonRecord decode(String json) {
        try {
            return new JsonRecord(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
