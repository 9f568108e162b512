/*
 * Confirms and deletes one or more QPackage entries through DataManager, then reports the outcome.
 * The static factories all go through newInstance, which sets the list and callback and shows the
 * dialog. onCreate then builds the title and an HTML message: a path link for one package, or a
 * count for several. The positive button runs deletePackages, which collects each success and
 * failure into a DeleteResult. That result may be shown as a toast or a linked info dialog, and is
 * then passed to the completion callback.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;
import app.io2.UriUtils;
import app.resources3.LayoutIds;
import app.resources3.StringResources;
import utils.ResourceUtils;
import utils.StringUtils;
import data.DataManager;
import callbacks.ResultCallback2;
import app.ui.DeleteResult;
import links.LinkDialog;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PackageDeleteDialog extends AlertDialogFragment2 {
    /**
     * Set in onCreate from getActivity and cleared by a delayed task after onDestroy.
     */
    FragmentActivity host;
    List packageList;
    ResultCallback2 completionListener;
    /**
     * When false, deletion still runs and the callback still gets the result, but no toast or
     * dialog is shown.
     */
    boolean showResult = true;

    private void showDeleteResult(DeleteResult result) {

        // A result that is not fully successful only gets a toast. The info dialog with links
        // appears only on success, and only while the activity is not finishing.
        if (!result.isSuccess()) {


            String message = getString(StringResources.delete_failed);

            // A single failure uses the plain message; two or more use the counted form.
            if (result.getFailureCount() > 1) {
                message = getString(StringResources.delete_failed_count, result.getFailureCount());
            }

            ToastUtils.makeToast(host, message, Toast.LENGTH_SHORT).show();

        } else if (!host.isFinishing()) {
            String message;
            final List files = result.getSuccessList();


            if (result.getSuccessCount() == 1) {
                QPackage qPackage = (QPackage) files.get(0);
                // The tag "0" is this package's index in the success list, which the link listener
                // reads back.
                final String url = AppLinkUtils.buildPackageLinkHtml(host, qPackage, "0");
                message = String.format(getString(StringResources.package_deleted), qPackage.getSummary().getTitle(), url);

            } else {

                // Example with two successes: the header, a blank line, then "1-" with link tag
                // "0" and "2-" with link tag "1". The number shown is one more than the tag.
                message = getString(StringResources.packages_deleted);
                int count = 1;
                message += "\n";
                for (QPackage qp : (List<QPackage>) files) {

                    final String url = AppLinkUtils.buildPackageLinkHtml(host, qp, "" + (count - 1));
                    message = message + "\n" + count + "-" + url;
                    count++;
                }
            }


            // The message is rendered as HTML, so line breaks are turned into br tags.
            message = message.replaceAll("\n", "<br/>");


            // Captured in a final local because onDestroy clears the host field 500 ms after it runs. The
            // link listener may fire later and still needs the activity.
            final FragmentActivity hostActivity = host;


            final LinkDialog.LinkClickListener listener = new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String url, LinkDialog.LinkType linkType, String tag) {

                    // The tag is the package's index in the success list, set when each link was
                    // built.
                    int index = ResourceUtils.toInt(tag);
                    QPackage qPackage = (QPackage) files.get(index);

                    ToastUtils.makeToastFromResource(hostActivity, StringResources.please_wait, Toast.LENGTH_SHORT).show();
                    AppLinkUtils.openPackage(hostActivity, qPackage);
                }

                @Override
                public void onLongClick(String url) {

                }
            };

            MessageDialog2.showInfo(hostActivity, LayoutIds.ic_success, getString(StringResources.deletion_complete), message).setLinkClickListener(listener);
        }
    }

    private void deletePackages() {
        DeleteResult.Builder resultBuilder = new DeleteResult.Builder();

        for (QPackage qp : (List<QPackage>) packageList) {
            try {

                // A false return becomes an IOException so it is recorded the same way as a thrown
                // exception. The loop then goes on to the next package.
                if (!DataManager.getInstance().deletePackage(qp))
                    throw new IOException("unable to delete the file with uri=" + qp.getUriString());

                resultBuilder.addSuccess(qp);


            } catch (Exception e) {
                e.printStackTrace();
                resultBuilder.addFailure(qp, e);

                // Analytics are logged only when getContext() returns non-null.
                if (getContext() != null)
                    AnalyticsLogger.getInstance(getContext()).logDeleteFileError(qp, e, getActivity(), "request");
            }
        }

        // Both the result display and the callback run inside the click handler, after every
        // package has been tried.
        DeleteResult result = resultBuilder.build();

        if (showResult)
            showDeleteResult(result);

        if (completionListener != null)
            completionListener.onComplete(result);
    }

    public static PackageDeleteDialog newInstance(final FragmentActivity host, List packageList, ResultCallback2 completionListener) {
        final PackageDeleteDialog dialog = new PackageDeleteDialog();
        dialog.completionListener = completionListener;
        dialog.setInputVisible(false);
        dialog.setIconResource(LayoutIds.ic_delete);

        dialog.packageList = packageList;

        // The list and callback are set before the dialog is shown, so onCreate can read them.
        dialog.showDialog(host, "QDialog");

        return dialog;
    }

    public static PackageDeleteDialog ofPackages(final FragmentActivity host, QPackage... packageList) {

        // No completion listener is passed, so only the on-screen result reports the outcome.
        return newInstance(host, Arrays.asList(packageList), null);
    }

    public static PackageDeleteDialog ofPackageList(final FragmentActivity host, List packageList) {

        return newInstance(host, packageList, null);
    }

    public static PackageDeleteDialog ofPackage(final FragmentActivity host, QPackage qPackage, ResultCallback2 completionListener) {

        return newInstance(host, Collections.singletonList(qPackage), completionListener);
    }


    public PackageDeleteDialog setShowResult(boolean showResult) {
        this.showResult = showResult;
        return this;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // The superclass handles the click first. Deletion follows only for the positive button;
        // Cancel deletes nothing.
        super.onButtonClicked(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {

            deletePackages();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = getActivity();

        try {

            if (packageList == null || packageList.isEmpty())
                dismiss();

            String description;
            String title;


            // For one package the message names the file and shows its location; for several it
            // only states the count.
            if (packageList.size() == 1) {
                final QPackage packageItem = (QPackage) packageList.get(0);
                final Uri fileUri = Uri.parse(packageItem.getUriString());


                final String displayPath = AppLinkUtils.getPackageDisplayPath(getActivity(), packageItem);
                final String fileName = AppLinkUtils.getPackageFileName(getActivity(), packageItem);


                title = getString(StringResources.delete_file);

                Uri pathUri = Uri.parse(displayPath);

                // Fall back to the package's file uri to show where the file lies
                if (!UriUtils.isFileUri(fileUri) && !AppLinkUtils.hasProviderForUri(getActivity(), fileUri) && UriUtils.isContentUri(pathUri)) {
                    pathUri = AppLinkUtils.getIoFileUri(getContext(), packageItem);

                }

                final String pathText = pathUri.toString();
                // Splits the path after the last slash: "/storage/docs/a.q" becomes a link on
                // "/storage/docs/" followed by plain "a.q". A path with no slash gives an empty
                // link followed by the whole text.
                final int cut = pathText.lastIndexOf('/') + 1;
                final String val = "<a href='#browse'>" + pathText.substring(0, cut) + "</a>" + pathText.substring(cut);

                // The file name goes through StringUtils.sanitize before it is put into the HTML
                // message.
                description = String.format(getString(StringResources.delete_file_confirm), StringUtils.sanitize(fileName)) + "<br/><br/>" + getString(StringResources.file_location, new Object[]{val});
                description = description.replace("\n", "<br/>");

                // Any link in the confirmation message opens the package, whatever its url.
                setLinkClickListener(new LinkDialog.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String url, LinkDialog.LinkType linkType, String value) {

                        ToastUtils.makeToastFromResource(getActivity(), StringResources.please_wait, Toast.LENGTH_SHORT).show();
                        AppLinkUtils.openPackage(getActivity(), packageItem);
                    }

                    @Override
                    public void onLongClick(String url) {

                    }
                });

            } else {

                title = getString(StringResources.delete_files);
                description = getString(StringResources.delete_files_confirm, packageList.size());
            }

            setTitle(title);

            setMessage(description);

            setPositiveButtonText(getString(StringResources.action_delete));
            setNegativeButtonText(getString(StringResources.action_cancel));


        } catch (Exception e) {
            // Any exception while building the message dismisses the dialog.
            e.printStackTrace();
            dismiss();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // host is cleared 500 ms after onDestroy, not at once. Code running within that window still sees
        // it. The listeners above hold their own reference.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               host = null;
            }
        }, 500);

    }
}
