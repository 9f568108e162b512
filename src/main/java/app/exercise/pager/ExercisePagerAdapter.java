package app.exercise.pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quasatro.core.entities.Test;

import app.exercise.page.ExercisePageFragment;

/**
 * One ExercisePageFragment per exercise of the test, in its order.
 */
public class ExercisePagerAdapter extends FragmentStatePagerAdapter {

    final Test test;
    final SparseArray<ExercisePageFragment> fragments = new SparseArray<>();
    Integer pageLayout;

    public ExercisePagerAdapter(Test test, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.test = test;
    }

    /**
     * The layout the pages are made with (the page's default one when not set).
     */
    public void setPageBackground(int layoutRes) {
        this.pageLayout = layoutRes;
    }

    @Override
    public Fragment getItem(int position) {
        return ExercisePageFragment.newInstance(position, false, pageLayout);
    }

    @Override
    public int getCount() {
        return test != null ? test.getExerciseCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ExercisePageFragment fragment = (ExercisePageFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page at index while the pager holds it; null otherwise.
     */
    public ExercisePageFragment getFragment(int index) {
        return fragments.get(index);
    }

    /**
     * Shows the pages afresh in pager, from the first one.
     */
    public void bindPager(ViewPager pager) {
        pager.setAdapter(null);
        fragments.clear();
        pager.setAdapter(this);
    }
}
