/*
 * Returns the first fragment in the activity's support fragment manager list that is a
 * DialogFragment, or null when that list holds none.
 */
package app.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import java.util.List;

public abstract class DialogFinder {

    public static DialogFragment findDialogFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment)
                return (DialogFragment) f;
        }
        return null;
    }
}
