/*
 * Preferences screen for the workspace. Two checkboxes act as one choice between single and dual
 * tab mode. Depending on StorageAccessSettingPage.hasStorageAccess, it shows either a link to the
 * storage page or an entry for picking the main folder. Picking the main folder needs the storage
 * permission first, and onRequestPermissionsResult opens the picker on a grant or offers a retry
 * snackbar otherwise. The main folder path is written into a TextView taken from list rows as they
 * attach or detach, so updateMainDirText has no effect until such a row has appeared.
 */
package com.solrozo.qcm.page.settings;

import data.DataManager;

import callbacks.ResultCallback2;

import app.dialog.DialogUtils;

import app.io2.FileAccess;
import app.io2.Triplet;

import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.XmlIds;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class WorkspaceSettingPage extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference singleTabPref, dualTabPref;
    Preference settingsPref, unsupportedPref;
    Preference mainDirectoryPref;
    PreferenceGroup modeGroup;
    TextView mainDirView;
    /**
     * Request code for the storage permission requests made from this page, both the first one and
     * the snackbar retry.
     */
    static int requestCode = 33;

    public WorkspaceSettingPage() {
    }

    static void refreshMainDirText(WorkspaceSettingPage page) {
        page.updateMainDirText();
    }

    @Override
    public void onRequestPermissionsResult(int nr, String[] permissions, int[] grantedResult) {
        super.onRequestPermissionsResult(nr, permissions, grantedResult);
        // Only the first result is checked. A grant opens the picker. A denial, or an empty array
        // from a cancelled request, shows a snackbar whose action asks for the permission again.
        if (grantedResult.length > 0 && grantedResult[0] == PackageManager.PERMISSION_GRANTED)
            chooseMainDirectory();
        else {
            Snackbar.make(getListView(), StringResources.Lc, Snackbar.LENGTH_LONG)
                    .setAction(StringResources.E1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileAccess.requestStoragePermission(WorkspaceSettingPage.this, requestCode);
                        }
                    }).show();
        }
    }

    /**
     * Writes the prompt first, then replaces it with the display path only when a workspace uri is
     * set. Does nothing while no row's TextView has been found.
     */
    private void updateMainDirText() {
        TextView mainDirView = this.mainDirView;
        if (mainDirView != null) {
            mainDirView.setText(getString(StringResources.Vg) + "...");

            Uri dir = QcmMaker.getWorkspace().getWorkspaceUri();
            if (dir != null) {
                String displayPath = AppLinkUtils.getDisplayPathForUri(getActivity(), dir);
                this.mainDirView.setText(displayPath);
            }
        }
    }

    private void updatePreferenceState() {
        // Exactly one entry is visible: the storage settings link when access is available,
        // otherwise the main folder entry.
        if (StorageAccessSettingPage.hasStorageAccess()) {
            settingsPref.setVisible(true);
            mainDirectoryPref.setVisible(false);
        } else {
            settingsPref.setVisible(false);
            mainDirectoryPref.setVisible(true);
        }

        updateMainDirText();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Rows appear and vanish as the list scrolls or rebinds. Any row that holds the J1
        // TextView replaces the stored view, and every attach or detach redraws the path,
        // including from rows without it.
        getListView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                TextView textView = view.findViewById(StringIds.J1);
                if (textView != null) mainDirView = textView;

                refreshMainDirText(WorkspaceSettingPage.this);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                TextView textView = view.findViewById(StringIds.J1);
                if (textView != null) mainDirView = textView;

                refreshMainDirText(WorkspaceSettingPage.this);
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(XmlIds.d, rootKey);
        dualTabPref = (CheckBoxPreference) findPreference("dual_tab");
        singleTabPref = (CheckBoxPreference) findPreference("single_tab");

        unsupportedPref = findPreference("workspace_mode_unsupported");
        modeGroup = (PreferenceGroup) findPreference("workspace_mode_group");

        settingsPref = findPreference("workspace_settings");
        mainDirectoryPref = findPreference("workspace_main_directory");

        // Before a mode has been stored and while dual tab is checked, the single tab title gets a
        // second string appended in lower case.
        if (!QcmMaker.isWorkspaceModeSet() && dualTabPref.isChecked())
            singleTabPref.setTitle(getString(StringResources.dj) + " ("
                    + getString(StringResources.wp).toLowerCase() + ")");

        // Both boxes are then set from the stored mode, so exactly one starts checked.
        boolean singleTabMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;
        dualTabPref.setChecked(!singleTabMode);
        singleTabPref.setChecked(singleTabMode);

        updatePreferenceState();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // No key is handled, so every change is rejected by returning false.
        switch (preference.getKey()) {
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Keeps the two boxes exclusive, reading each box after its own click toggled it. If the
        // clicked box became checked, the other is unchecked; if it became unchecked, it is
        // checked again, so one box always stays checked.
        if (preference.getKey().matches("single_tab|dual_tab")) {
            if (Objects.equals(preference.getKey(), "single_tab")) {
                if (singleTabPref.isChecked())
                    dualTabPref.setChecked(!singleTabPref.isChecked());
                else singleTabPref.setChecked(true);
            } else {
                if (dualTabPref.isChecked())
                    singleTabPref.setChecked(!dualTabPref.isChecked());
                else dualTabPref.setChecked(true);
            }
        } else if (preference.getKey().equals("workspace_main_directory")) {
            // Without the permission, the request is made first, and the picker opens later from
            // onRequestPermissionsResult.
            if (!FileAccess.hasStoragePermission(getActivity()))
                FileAccess.requestStoragePermission(this, requestCode);
            else chooseMainDirectory();
        } else if (preference.getKey().equals("workspace_settings")) {
            // the storage page over this one, as the link settings:///workspace/permissions shows it
            ((SettingActivity) getActivity()).showPath(SettingActivity.PATH_PERMISSIONS, true);
        }

        // Every click is still passed to the superclass after the handling above.
        return super.onPreferenceTreeClick(preference);
    }

    private void chooseMainDirectory() {
        // The picker opens at the current workspace folder. The picked uri (nr.first) is saved as
        // the workspace and the workspace manager reloaded before the path text is redrawn.
        final Uri location = QcmMaker.getWorkspace().getWorkspaceUri();
        DialogUtils.pickDocumentFrom(getActivity(), new ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>>() {
            @Override
            public void onComplete(Triplet<Uri, Integer, FileAccess.PersistResult> nr) {
                QcmMaker.getUserStorage().logSimpleEvent("main_working_dir");
                QcmMaker.getWorkspace().saveWorkspaceUri(nr.first);
                DataManager.getWorkspaceManager().reload();
                refreshMainDirText(WorkspaceSettingPage.this);
            }
        }, location);
    }
}
