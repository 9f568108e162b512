package app.callback;

import engine.TestHost;

/**
 * The screen holding a test's exercise pages.
 */
public interface ExerciseHost extends TestHost {

    /**
     * Starts the test again; false when it had not been started.
     */
    boolean reset();

    void showPage(int pageIndex);

    /**
     * Goes on with the paused test.
     */
    default void resume() {
        getTestManager().resume();
    }
}
