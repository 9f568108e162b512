package engine;

import com.quasatro.core.engines.TestManager;

/**
 * The screen running a test: the result dialogs close it or ask it for the correction.
 */
public interface TestHost {

    TestManager getTestManager();

    void finish();

    /**
     * Shows the test's correction.
     */
    void requestCorrection();
}
