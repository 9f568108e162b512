package events;

/**
 * The arguments an event was sent with, in order.
 */
public class EventArgs {
    final Object[] args;

    public EventArgs(Object... args) {
        this.args = args != null ? args : new Object[0];
    }
}
