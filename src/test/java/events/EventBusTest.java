/*
 * Checks the shared EventBus singleton: listeners registered under event names are called in
 * registration order, a listener that returns true stops the rest and makes dispatch return false,
 * and dispatch returns true when none stops it. Each test unregisters what it added, since the bus
 * outlives the test.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {

    private final EventBus bus = EventBus.getInstance();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void listenersHearTheirEventsInOrderUntilOneStopsIt() {
        // Extra dispatch arguments are read by index from data: in dispatch(name, null, text) the
        // text sits at index 1, and index 2 is absent, so handler gets its default none.
        EventBus.EventListener logger = (event, data) -> heard.add("logger " + data.getStringVariable(1)) && false;
        EventBus.EventListener handler = (event, data) -> heard.add("handler " + data.getVariable(2, "none"));
        EventBus.EventListener late = (event, data) -> heard.add("late");
        bus.register(logger, "editor.signal", "exercise.signal");
        bus.register(handler, "editor.signal");
        bus.register(late, "editor.signal");

        assertTrue(bus.dispatch("exercise.signal", null, "test_end_scoring"));
        // logger returns false and handler returns true, so late is never called for this event.
        assertFalse(bus.dispatch("editor.signal", null, "caution_edit_locked"));
        assertEquals("[logger test_end_scoring, logger caution_edit_locked, handler none]", heard.toString());

        bus.unregister(logger);
        bus.unregister(handler);
        bus.unregister(late);
        assertTrue(bus.dispatch("editor.signal"));
    }

    @Test
    public void aListenerRegisteredUnderAnIdIsRemovedByItsKey() {
        EventBus.EventListener listener = (event, data) -> heard.add(event) && false;
        bus.register(0, listener, "resource_added");
        bus.dispatch("resource_added");
        // Registering with id 0 files the listener under the key @app-0, so only the first
        // dispatch is heard.
        bus.unregister("@app-0");
        bus.dispatch("resource_added");
        assertEquals("[resource_added]", heard.toString());
    }
}
