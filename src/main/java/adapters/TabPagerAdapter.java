/*
 * Supplies two fragment pages, a QcmFileListFragment and a WorkspaceFragment, to a view pager
 * through FragmentStatePagerAdapter, and keeps each fragment in a field. getItem creates fragments
 * lazily through getFirstTab and getSecondTab. instantiateItem records whichever fragment the base
 * adapter actually returns and then calls the onFragmentInstantiated hook.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.resources3.StringResources;

import app.qcm.fileui.WorkspaceFragment;
import app.qcm.fileui.QcmFileListFragment;

/**
 * Class responsable de la création et de la réutilisation
 * des onglets
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    FragmentManager fragmentManager;
    WorkspaceFragment firstTab;
    QcmFileListFragment secondTab;

    public TabPagerAdapter(FragmentActivity mContext) {
        this(mContext, mContext.getSupportFragmentManager());
    }

    public TabPagerAdapter(Context mContext, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.context = mContext;
    }

    /**
     * @param position Position de l'élément
     * @return Le titre de l'onglet à {@code position}
     * @apiNote Cette méthode se charge de retourner le titre de l'onglet en fonction de la positin donnée
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 and any position without its own case get the files title.
        switch (position) {
            case 1:
                return context.getString(StringResources.titleTabSecondary);
            case 2:
                return context.getString(StringResources.titleTabThird);
            case 3:
                return context.getString(StringResources.titleTabFourth);
            case 0:
            default:
                return context.getString(StringResources.titleTabFiles);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The base adapter can return a fragment the manager restored from saved state instead of
        // one from getItem, so the fields are refreshed here to point at the fragment actually
        // shown.
        Object f = super.instantiateItem(container, position);
        if (f != null && f instanceof Fragment) {
            Fragment fragment = (Fragment) f;
            if (fragment instanceof WorkspaceFragment)
                this.firstTab = (WorkspaceFragment) fragment;
            if (fragment instanceof QcmFileListFragment)
                this.secondTab = (QcmFileListFragment) fragment;
            onFragmentInstantiated(container, fragment, position);
        }
        return f;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 maps to the WorkspaceFragment, and position 0 or any other to the
        // QcmFileListFragment.
        switch (position) {
            case 1:
                return getFirstTab();

            case 0:
            default:
                return getSecondTab();
        }
    }

    /**
     * Goes through getItem, so it may create the fragment; it returns null when the fragment's
     * class is neither clazz nor a subclass of it, so position 0 with WorkspaceFragment.class
     * gives null.
     */
    public Object getFragmentOfType(int position, Class clazz) {
        Fragment fragment = getItem(position);
        return clazz.isAssignableFrom(fragment.getClass()) ? fragment : null;
    }

    public WorkspaceFragment getFirstTab() {
        if (firstTab == null)
            firstTab = WorkspaceFragment.newInstance();
        return firstTab;
    }

    public QcmFileListFragment getSecondTab() {
        if (secondTab == null)
            secondTab = QcmFileListFragment.newInstance();
        return secondTab;
    }

    /**
     * Empty hook for subclasses, called after the tab fields have been updated.
     */
    protected void onFragmentInstantiated(ViewGroup container, Fragment fragment, int position) {
    }

}
