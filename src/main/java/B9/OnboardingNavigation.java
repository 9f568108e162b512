package B9;

/**
 * The places a tour sends the user to through L0.ActivityHost.navigate.
 */
public final class OnboardingNavigation {
    // The space where packages are created (the home's second page).
    public static final int CREATION_SPACE = 1;

    private OnboardingNavigation() {
    }
}
