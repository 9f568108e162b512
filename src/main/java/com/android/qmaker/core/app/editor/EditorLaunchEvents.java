package com.android.qmaker.core.app.editor;

/**
 * Handlers told before an editing screen is started (through the editor hooks): a handler may
 * hold the launch and let it go on later with getLaunch().proceed().
 */
public final class EditorLaunchEvents {

    private EditorLaunchEvents() {
    }

    public interface Handler {
        /**
         * True holds the launch.
         */
        boolean handleEditorEvent(Event event);
    }

    /**
     * A launch about to start.
     */
    public static class Event {
        final EditorHooks.Request launch;

        Event(EditorHooks.Request launch) {
            this.launch = launch;
        }

        public EditorHooks.Request getLaunch() {
            return launch;
        }
    }

    /**
     * Handlers of a lower priority number are asked first.
     */
    public static void registerHandler(Handler handler, int priority) {
        EditorHooks.addListener(new EditorHooks.Listener() {
            @Override
            public boolean onBeforeStart(EditorHooks.Request request) {
                return handler.handleEditorEvent(new Event(request));
            }

            @Override
            public boolean onError(EditorHooks.Session session, Throwable error) {
                return false;
            }
        }, priority);
    }
}
