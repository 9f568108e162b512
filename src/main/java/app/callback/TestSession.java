package app.callback;

import androidx.fragment.app.Fragment;

import com.quasatro.core.entities.Exercise;

import java.util.List;

import contracts.TestManagerProvider;

/**
 * A screen running a test as pages, one per exercise.
 */
public interface TestSession extends TestManagerProvider {

    List<Exercise> getExercises();

    int getPageCount();

    int getCurrentPageIndex();

    Fragment getFragment(int index);

    /**
     * Ends the answering: true when the answers are scored.
     */
    boolean submitTest();
}
