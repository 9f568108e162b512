package storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory stores that last as long as the process.
 */
public class SessionStorage extends ConcurrentHashMap<String, Object> {
    static final Map<String, SessionStorage> INSTANCES = new ConcurrentHashMap<>();

    SessionStorage() {
    }

    public static SessionStorage getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, n -> new SessionStorage());
    }
}
