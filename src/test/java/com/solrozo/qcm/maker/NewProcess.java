package com.solrozo.qcm.maker;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process would: before the app is created, the parts it sets up
 * once per process (they throw on a second set-up, or keep what the last app had) are forgotten.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    static final String[] ONCE_PER_PROCESS = {
            "com.solrozo.qcm.utils.TrialExpiryGuard",
            "app.access.AccessRestrictionOrchestrator",
            "app.access.ProUpgradeInviteManager",
            "app.access.RecoveryOrchestrator",
            "com.solrozo.qcm.monetizations.app.engines.EngineInitializer",
            "com.solrozo.qcm.monetizations.core.BillingManager",
            "com.solrozo.qcm.monetizations.core.LicenceManager",
            "app.feedback.WorkspaceStorage",
            "app.feedback.FeedbackManager",
            "app.editor.ScreenHost",
    };

    @Override
    public void onSetupApplicationState() {
        try {
            for (String name : ONCE_PER_PROCESS) {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // the file provider's roots are those of the earlier test's app folders
            Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // the premium sessions of the earlier test's screens (one still open keeps this one's active)
            Field counts = Class.forName("premium.Sessions").getDeclaredField("counts");
            counts.setAccessible(true);
            ((java.util.Map<?, ?>) counts.get(null)).clear();
            premium.Sessions.getLatest().close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
