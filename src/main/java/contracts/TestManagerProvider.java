package contracts;

import com.quasatro.core.engines.TestManager;

/**
 * Gives the test manager of the running test; null when none runs.
 */
public interface TestManagerProvider {

    TestManager getTestManager();
}
