package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import toolkit.EventData;

/**
 * The app's event bus: components register for named events and are told of them in the order
 * they registered, on the thread that dispatches. A listener that returns true stops the event:
 * the ones after it don't get it and dispatch returns false, so the sender skips what it would
 * have done next.
 */
public class EventBus {

    public interface EventListener {
        boolean onEvent(String event, EventData data);
    }

    private static final EventBus instance = new EventBus();

    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final Map<String, EventListener> keyedListeners = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(EventListener listener, String... events) {
        for (String event : events) {
            List<EventListener> list = listeners.get(event);
            if (list == null) {
                listeners.put(event, list = new ArrayList<>());
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    // Registers the listener under the key "@app-<id>": it replaces the one registered under that
    // key before, and unregister("@app-<id>") removes it.
    public synchronized void register(int id, EventListener listener, String... events) {
        EventListener previous = keyedListeners.remove("@app-" + id);
        if (previous != null) {
            unregister(previous);
        }
        keyedListeners.put("@app-" + id, listener);
        register(listener, events);
    }

    public synchronized void unregister(EventListener listener) {
        for (List<EventListener> list : listeners.values()) {
            list.remove(listener);
        }
        keyedListeners.values().remove(listener);
    }

    public synchronized void unregister(String key) {
        EventListener listener = keyedListeners.remove(key);
        if (listener != null) {
            unregister(listener);
        }
    }

    // true when no listener stopped the event.
    public boolean dispatch(String event, Object... args) {
        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(event);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        EventData data = new EventData(args);
        for (EventListener listener : targets) {
            if (listener.onEvent(event, data)) {
                return false;
            }
        }
        return true;
    }
}
