package mapping;

import java.util.Map;

/**
 * An object that gives its fields as a map of names to plain values (strings, numbers, booleans,
 * lists and maps), the form a realtime database stores.
 */
public interface Mappable {
    Map toMap();
}
