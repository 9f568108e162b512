/*
 * Builds a premium-features dialog whose message is rebuilt before each update from the denied
 * list, one bullet line per feature, with a mark added to those also in the used list; the title
 * follows the multiple flag.
 */
package premium.dialogs;

import android.view.View;

import com.quasatro.core.interfaces.Itemizable;

import app.dialog.AlertDialogFragment2;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Sums up the premium features a quiz asks for: the denied ones, one a line, those already used
 * marked as such.
 */
public class FeatureSummaryDialog extends AlertDialogFragment2 {

    /**
     * Raw lists: an Itemizable item is shown by its title and any other item by its string value.
     */
    final List deniedFeatures = new ArrayList();
    final List usedFeatures = new ArrayList();
    boolean multipleMode;

    public FeatureSummaryDialog() {
        setIconResource(LayoutIds.ic_premium_feature);
        setInputVisible(false);
    }

    public FeatureSummaryDialog setDeniedFeatures(List features) {
        deniedFeatures.clear();
        if (features != null)
            deniedFeatures.addAll(features);
        return this;
    }

    public FeatureSummaryDialog setUsedFeatures(List features) {
        usedFeatures.clear();
        if (features != null)
            usedFeatures.addAll(features);
        return this;
    }

    /**
     * In multiple mode the title speaks of several features.
     */
    public FeatureSummaryDialog setMultipleMode(boolean multipleMode) {
        this.multipleMode = multipleMode;
        // An unattached fragment cannot call getString, so the title is then set from the flag in
        // onBeforeUpdate.
        if (isAdded())
            setTitle(getString(multipleMode ? StringResources.features_summary_title_many : StringResources.features_summary_title));
        return this;
    }

    @Override
    protected void onBeforeUpdate(View view) {
        super.onBeforeUpdate(view);
        setTitle(getString(multipleMode ? StringResources.features_summary_title_many : StringResources.features_summary_title), false);
        StringBuilder lines = new StringBuilder();
        for (Object feature : deniedFeatures) {
            String name = feature instanceof Itemizable ? ((Itemizable) feature).getTitle() : String.valueOf(feature);
            // A newline goes only between lines, so there is no trailing break; with no denied
            // features the message is empty.
            if (lines.length() > 0)
                lines.append('\n');
            lines.append("• ").append(name);
            // Matching uses equals, and a used feature missing from the denied list gets no line.
            if (usedFeatures.contains(feature))
                lines.append(' ').append(getString(StringResources.feature_used_mark));
        }
        setMessage(lines.toString(), false);
    }
}
