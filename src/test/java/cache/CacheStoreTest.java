/*
 * Robolectric tests for CacheStore on the application context. A store opened by name is written
 * with typed puts, increment and commit; a second instance opened on the same name must read every
 * value back, while another name starts empty. remove and clear are checked for the booleans they
 * return.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    private static CacheStore open(String name) {
        CacheStore store = new CacheStore(RuntimeEnvironment.getApplication());
        store.open(name);
        return store;
    }

    /**
     * A plain object stored with put and read back by key and class through get.
     */
    public static class Shortcut {
        String name;
        int count;
    }

    @Test
    public void whatIsWrittenIsReadBackFromTheSameNamedStore() {
        CacheStore writer = open("user_properties");
        writer.putLong("last_quiz_end", 1700000000000L);
        writer.putDouble("points", 12.5);
        writer.putBoolean("has_made_qcm_file_share", true);
        Shortcut shortcut = new Shortcut();
        shortcut.name = "Yes/No";
        shortcut.count = 2;
        writer.put("Yes/No", shortcut);
        // Two increments on an absent key give 2, so counting starts from zero.
        writer.increment("player_use_count_quiz");
        writer.increment("player_use_count_quiz");
        assertTrue(writer.commit());

        CacheStore reader = open("user_properties");
        assertEquals(1700000000000L, reader.getLong("last_quiz_end", 0));
        assertEquals(12.5, reader.getDouble("points", 0), 0);
        assertTrue(reader.getBoolean("has_made_qcm_file_share", false));
        assertEquals("Yes/No", reader.get("Yes/No", Shortcut.class).name);
        assertEquals(2, reader.getInt("player_use_count_quiz", 0));
        // Five keys: the long, the double, the boolean, the object and the counter.
        assertEquals(5, reader.size());
        assertEquals(0, open("other_store").size());
    }

    @Test
    public void removeAndClearReportWhatTheyDid() {
        CacheStore store = open("checkbox_dialog_showable_state");
        store.putBoolean("dialog", true);
        assertTrue(store.remove("dialog"));
        // The second remove finds nothing and returns false; a missing key then reads as null.
        assertFalse(store.remove("dialog"));
        assertNull(store.getString("dialog"));
        store.putInt("a", 1);
        // clear returns true here with one key present, and leaves the store empty.
        assertTrue(store.clear());
        assertEquals(0, store.size());
    }
}
