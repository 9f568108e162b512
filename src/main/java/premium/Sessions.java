package premium;

import java.util.HashMap;
import java.util.Map;

/**
 * The premium-points sessions of this run, by kind (e.g. "editor"): each one opened gets the next
 * index of its kind and stays active until closed.
 */
public final class Sessions {

    static final Map<String, Integer> counts = new HashMap<>();
    static Session latest = new Session("none", -1);

    private Sessions() {
    }

    /**
     * Opens the next session of that kind.
     */
    public static synchronized Session open(String kind) {
        Integer count = counts.get(kind);
        int index = count == null ? 0 : count + 1;
        counts.put(kind, index);
        return latest = new Session(kind, index);
    }

    /**
     * The session opened last, of any kind; a closed one before any is opened.
     */
    public static synchronized Session getLatest() {
        return latest;
    }

    public static class Session {
        final String kind;
        final int index;
        volatile boolean active = true;

        Session(String kind, int index) {
            this.kind = kind;
            this.index = index;
            active = index >= 0;
        }

        /**
         * 0 for the first session of its kind in this run.
         */
        public int getIndex() {
            return index;
        }

        public boolean isActive() {
            return active;
        }

        public void close() {
            active = false;
        }
    }
}
