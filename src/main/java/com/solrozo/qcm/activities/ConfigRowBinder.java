/*
 * Binds rows of a project-configuration property list. Each row is styled and given a click
 * handler chosen by the property's extra key. The current summary and its config are read from the
 * holder on every bind, so each handler gets the config object that is current at that moment.
 * Keys that match no case are left unstyled and get no listener. The duration row also changes its
 * own label and value when the summary extras hold a computed duration.
 */
package com.solrozo.qcm.activities;

import adapters.PropertyAdapter;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import app.resources3.StringResources;
import app.ui.summary.PackageSummaryHolder;

import com.android.qmaker.core.entities.Property;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

class ConfigRowBinder implements PropertyAdapter.RowBinder {
        final ProjectViewerActivity activity;
        final Drawable editIcon;
        final Drawable arrowIcon;
        /**
         * Only its resourceId is used, as the background resource of every clickable value view.
         */
        final TypedValue typedValue;
        final PackageSummaryHolder holder;

    ConfigRowBinder(ProjectViewerActivity p, TypedValue typedValue, PackageSummaryHolder holder, Drawable arrowIcon, Drawable editIcon) {
        this.activity = p;
        this.typedValue = typedValue;
        this.holder = holder;
        this.arrowIcon = arrowIcon;
        this.editIcon = editIcon;
        }

    /**
     * Puts the icon at the end (right) side of the value text, applies the shared background and
     * makes the value view clickable, so that the listener set afterwards can fire.
     */
    private void styleRow(PropertyAdapter.RowHolder row, Drawable drawable)
    {
        row.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        row.valueView.setBackgroundResource(typedValue.resourceId);
        row.valueView.setClickable(true);
    }

    @Override
    public void bind(final PropertyAdapter.RowHolder row, final Property p, int pos)
    {
        QSummary project = holder.getSummary();
        QSummary.Config config = project.getConfig();
        // Switching on a String throws NullPointerException if the property has no extra.
        switch (p.getExtra())
        {
            case "config_editing_protected":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new PermissionClick(this, row, p));
            }
            break;
            case "totalQuestionCount": {

                styleRow(row, arrowIcon);
                row.valueView.setOnClickListener(new DetailsClick(this));
            }
            break;
            case "smartChoiceEnable":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new SmartChoiceClick(this, row, config));

            }
            break;

            case "autoCorrectionEnable":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new AutoCorrectionClick(this, row, config));

            }
            break;
            case "showCorrectionEnable":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new CorrectionModeClick(this, row, config));

            }
            break;
            case "randomEnable":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new RandomModeClick(this, row, config));

            }
            break;
            case "maxRandom":
            {
                styleRow(row, arrowIcon);
                row.valueView.setOnClickListener(new MaxQuestionCountClick(this, row, config));
            }
            break;
            case "duration": {
                styleRow(row, arrowIcon);
                // A missing key yields -1, and only a positive stored value counts as computed.
                long computedDuration = project.getExtras().getLong(QcmMaker.DurationConstants.computeDurationKey, -1L);
                row.labelView.setText(computedDuration > 0 ? StringResources.labelComputedDuration : StringResources.labelDuration);
                // When nothing is computed, the value text is left as the adapter set it. For
                // example, a stored 120 switches the label to the computed-duration string and
                // shows 120 formatted by ToolKits.timeToString.
                if (computedDuration > 0) {
                    row.valueView.setText(ToolKits.timeToString(computedDuration > 0 ? computedDuration : config.getDuration()));
                }
                row.valueView.setOnClickListener(new DurationClick(this, config, project, row));
            }
            break;
            case "language": {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new LanguageClick(this, row, config));
            }
            break;

            case "codeVersion": {

                styleRow(row, arrowIcon);
                row.valueView.setOnClickListener(new CodeVersionClick(this, row, config));
            }
            break;
            case "buildToolsVersion": {
                // styleRow is not called here, so this row keeps its default look and no icon,
                // while still reacting to clicks.
                row.valueView.setOnClickListener(new ForwardClick(this, row));
            }
                break;

            case "supports":
            {
                styleRow(row, editIcon);
                row.valueView.setOnClickListener(new SupportsClick(this, row));
            }
            break;
        }
    }

}
