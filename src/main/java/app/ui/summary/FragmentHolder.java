/*
 * Abstract base that keeps the hosting activity and root view for summary holders, both set once
 * by the constructor.
 */
package app.ui.summary;

import model.SummaryCallback;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

abstract class FragmentHolder implements SummaryCallback {

    final View view;
    final FragmentActivity fragment;

    public FragmentHolder(FragmentActivity fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }
}
