package app.log;

import events.EventBus;

/**
 * Reports what happens in the app (an event name and its values) to the listeners of the event
 * bus.
 */
public class EventLogger {

    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    // true when no listener stopped the event, as EventBus.dispatch.
    public boolean log(String event, Object... args) {
        return EventBus.getInstance().dispatch(event, args);
    }

    // An event is enabled while no listener stops it.
    public boolean isEnabled(String event) {
        return log(event);
    }
}
