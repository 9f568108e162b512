package host;

import androidx.fragment.app.Fragment;

/**
 * Told when a hosting screen shows one of its pages (a fragment).
 */
public interface HostListener {

    void onFragmentAttached(Fragment fragment);
}
