/*
 * Warns that an import contains invalid items and lets the user import anyway or abort.
 * `newInstance` sets the summary text, the title and a pluralised message, then shows the dialog
 * and dispatches an editor signal carrying the dialog. Every button press goes through
 * `onButtonClicked` to `importCallback`. On the positive button, that callback shows a toast,
 * dispatches a forced-import event and, depending on the dispatch result, passes the raw data on
 * to the caller's callback. `onBeforeShow` shows the summary view or hides it when no summary was
 * stored.
 */
package app.dialogs;

import app.dialog.AlertDialogFragment2;

import app.io2.ImportCallbacks;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.RawIds;
import app.resources2.StringIds2;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.ImportResult;

import java.util.List;

import callbacks.ResultCallback2;

import utils.StringUtils;

import events.EventBus;

public class QaImportDialog extends AlertDialogFragment2 {

    ResultCallback2 importCallback;
    String importSummary;

    static QaImportDialog newInstance(final FragmentActivity context,
                                      final List data,
                                      final ImportCallbacks.ImportSource source,
                                      final Uri origin,
                                      final ResultCallback2 callback) {

        QaImportDialog qaImportDialog = new QaImportDialog() ;

        qaImportDialog.content = DrawableIds.ic_import_warning;

        qaImportDialog.setContentLayout(LayoutIds.dialog_qa_import);

        if(source != null) {
            qaImportDialog.setSummary(source.describe(context));
        }

        qaImportDialog.setInputVisible(false);
        // A null source gives a count of 0. Any count up to 1 uses the singular title, and 3, for
        // example, uses the plural one.
        final int count = source != null ? source.count() : 0;
        qaImportDialog.setTitle(context.getString(count > 1 ? StringIds2.title_invalid_items : StringIds2.title_invalid_item));
        // The count is used twice: once to choose the plural form and once as the format argument.
        qaImportDialog.setMessage(context.getResources().getQuantityString(RawIds.invalid_item_count, count, count));

        qaImportDialog.setPositiveButtonText(context.getString(StringIds2.action_import_anyway));
        qaImportDialog.setNegativeButtonText(context.getString(StringIds2.action_abort));

        // Receives the id of the pressed button from `onButtonClicked`, not an import result.
        qaImportDialog.importCallback = new ResultCallback2<Integer>() {

            @Override
            public void onComplete(Integer which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // The toast count is the size of `data`, which need not match `source.count()`
                    // used in the title. No toast appears for a null or empty list.
                    if(data != null && !data.isEmpty()) ToastUtils.makeToast(context,context.getResources().getQuantityString(RawIds.forced_import_count, data.size(), data.size()), Toast.LENGTH_LONG).show();


                    // a handled signal ends the import here
                    if (!EventBus.getInstance().dispatch("q_and_a_import_forced", new ImportResult(data), source, "qxt", origin, callback)) {

                        return;
                    }
                    // Reached only when the dispatch returns true. The callback then gets the
                    // plain data list, not the `ImportResult` wrapper.
                    if(callback != null) callback.onComplete(data);

                }


            }
        };

        qaImportDialog.showDialog(context, "QDialog");

        // Sent after `showDialog`, passing the dialog itself together with the data, source and
        // origin.
        EventBus.getInstance().dispatch("editor.signal", null,  "error_qxt_validation", qaImportDialog, data, source, origin);
        return qaImportDialog ; 
        
    }

    /**
     * Looks the view up on every call, so it needs the decor view to exist.
     */
    public TextView summaryView() {
        return (TextView) getDecorView2().findViewById(IdIds.ui_id_dialog_input_summary);
    }

    public void setSummary(String importSummary) {
        this.importSummary = importSummary;
        // During `newInstance` the views do not exist yet, so only the field is set;
        // `onBeforeShow` applies it later.
        if(getDecorView2() != null && summaryView() != null)
            summaryView().setText(importSummary);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // Runs after the base handling, for every button including negative.
        if(importCallback != null) importCallback.onComplete(which);

    }


    @Override
    protected void onViewsReady(View decorView) {
        // Captured here because the click listener runs later and needs the activity.
        final FragmentActivity a = getActivity();
        // Gives the message the title's colour and renders `messageText` as HTML.
        getMessageView().setTextColor(getTitleView().getCurrentTextColor());
        getMessageView().setText(Html.fromHtml(messageText));
        // Tapping the message dispatches a signal and opens the QXT reader.
        getMessageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().dispatch("editor.signal", null, "q_and_a_import_show_qxt_doc","when_invalid_qa");
                QxtImportDialog.openReader(a);
            }
        });
    }



    @Override
    protected void onBeforeShow(View decorView) {
        super.onBeforeShow(decorView);

        // The summary stays null when `newInstance` got no source, which hides the view.
        if(!StringUtils.isEmpty(importSummary)) {
            summaryView().setVisibility(View.VISIBLE);
            summaryView().setText(importSummary);
        } else {
            summaryView().setVisibility(View.GONE);
        }
    }
}
