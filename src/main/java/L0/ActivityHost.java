package L0;

import android.os.Bundle;

/**
 * A screen that can move to one of its places (B9.OnboardingNavigation) when asked.
 */
public interface ActivityHost {
    void navigate(int destination, Bundle extras);
}
