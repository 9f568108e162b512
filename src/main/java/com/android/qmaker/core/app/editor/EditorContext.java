package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;

import java.util.List;

/**
 * The package an editor works on, with the resource paths written into it while editing and
 * those it refers to but could not find.
 */
public interface EditorContext {

    QPackage getQPackage();

    List<String> getAvailablePaths();

    List<String> getMissedPaths();
}
