/*
 * Row adapter that shows each package as a one-column row holding its summary title, with no
 * updating or filtering for any query.
 */
package com.solrozo.qcm.utils;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import app.resources3.StringResources;

import adapters.RowAdapters.BaseRowAdapter;

import java.util.List;

public abstract class PackageTitleProvider extends BaseRowAdapter {
    private final Context context;
    public PackageTitleProvider(Context context) {
        this.context=context;
    }
    @Override
    public boolean isUpdatable(String query) {
        return false;
    }

    @Override
    public boolean isFilterable(String query) {
        return false;
    }

    @Override
    protected Object[] getRowData(int position, List values, String query) {
        // A null or empty list gives a single placeholder row of the loading text followed by
        // three dots.
        if(values==null||values.isEmpty())
            return new Object[]{context.getString(StringResources.loading)+"..."};
        QPackage pkg=(QPackage)values.get(position);
        return new Object[]{pkg.getSummary().getTitle()};
    }
}
