/*
 * Decides whether a quiz package may be opened, based on its build-tools certificate status, and
 * offers fixes when it may not. checkAndFix calls checkCertificate, which first tests expiry
 * against the package's build-tools version and update time. It then counts invalid certificates
 * and either schedules a choice dialog or reports straight to a ResultCallback; onCertCheckResult
 * turns that report into fields of a CertCheckState. The fix path (runCertCheck) runs
 * CertificateCheckTask in the background, which validates every Qcm and saves the package when
 * nothing unsupported is found. Failures lead to permission, feature or retry dialogs, and a
 * remembered user choice is kept in the "Interpreter" store under certKey.
 */
package com.solrozo.qcm.utils;

import data.DataManager;

import errors.LicenceException;

import cache.CacheStore;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.io2.AppUtils;
import app.feedback.FeedbackManager;
import app.io2.ImportCallbacks;
import app.io2.ProcessPromise;

import callbacks.ResultCallback2;

import results.PackageResult;

import helpers.FeatureAccessChecker;
import app.io2.FeatureSet;

import app.dialogs2.BuildToolsDialog;
import app.dialogs2.MessageDialog2;
import app.dialogs2.QcmDialogs;

import editor.FilterSettings;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Filter;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.security.SecurityManager;

import premium.dialogs.PremiumDialogs;

import utils.StringUtils;

import links.LinkDialog;

import promise.Promise;

import tasks.BackgroundTask;

import billing.LicenceCodes;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Every method of the outer class is static and the class is abstract, so it only serves as a
 * holder for these helpers and the nested task, listener and data types.
 */
public abstract class QcmCertificateChecks {

    /////////////////////////////////////////////
    //IMPLEMENTATION
    /////////////////////////////////////////////

    private static FeatureSet.FeatureDiff createRetryListener(final FragmentActivity context, final QcmMaker.OpenMode openMode, final QPackage qpackage, final ResultCallback2 callback) {

        // FeatureAccessChecker.check returns at once and its diff is stored by the caller; the
        // lambda fires later, when the user answers, and routes the PackageResult to
        // onSettingsResult.
        return FeatureAccessChecker.check(context, openMode, qpackage,
                result -> onSettingsResult(context, callback, result)).getDiff();
    }

    private static String certKey(QPackage qpackage){
        // The float concatenates as "9.3", so a package with id "abc" gets the key "abc_9.3", the
        // same value used as the version threshold in checkCertificate.
        return qpackage.getSummary().getId()+"_"+9.3f;
    }

    private static CacheStore interpreter() {
        return DataManager.getStore("Interpreter");
    }

    /**
     * Returns true to mean the feature is accepted, which makes validateQcmWithFilter skip
     * reporting it. With allLicences set, or with FilterSettings inactive, every feature is
     * accepted and no filtered issue is raised.
     */
    private static boolean isFilterAllowed(boolean allLicences, String feature){
        if(allLicences)
            return true;
        FilterSettings settings = FilterSettings.getInstance();
        if(!settings.isActive())
            return true;
        return settings.isAllowed(feature);
    }

    private static void scheduleCertDialog(final QPackage qpackage, final int invalidCount, final FragmentActivity context, final ResultCallback callback) {

        // Defers showCertDialog by 100 ms on the main thread, so checkCertificate returns its
        // count before any dialog appears.
        QcmMaker.postToMainDelayed(() ->
                        showCertDialog(context, invalidCount, qpackage, callback)
                , 100);
    }

    /**
     * Only the positive (fix) button starts a new check; every other button reports (button, 2)
     * through onRetryChoice. checkCertificate always passes a boxed long here, so the null branch
     * is not reached from that caller.
     */
    private static void showExpiredDialog(final FragmentActivity context,
                                                 final QPackage qpackage,
                                                 final Long expirationDate,
                                                 final ResultCallback callback) {

        String line2;
        if (expirationDate == null) {
            line2 = context.getString(StringResources.expirationUnknownMessage, context.getString(StringResources.expirationUnknownDetail));
        } else {
            // SimpleDateFormat uses the device's default locale, so the month name follows the
            // user's language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            line2 = context.getString(StringResources.expirationDateMessage, dateFormat.format(new Date(expirationDate)));
        }
        String message = context.getString(StringResources.expiredMessage,
                AppUtils.reformatWithPattern(AppUtils.dateFormat, qpackage.getSummary().getUpdatedAt(), qpackage.getSummary().getUpdatedAt()),
                line2
               );
        String linkAction = context.getString(StringResources.expiredTitle);
        DialogUtils.buildMessageDialog(context, LayoutIds.iconAlert,
                linkAction, message,
                new String[]{context.getString(StringResources.actionFixExpired), context.getString(StringResources.actionCancel)},
                (dialog, button) -> {
                    onRetryChoice(context, qpackage, callback, dialog, button);
                }
        ).clearLinkAction();
    }

    private static void showCertDialog(final FragmentActivity context, int invalidCount, final QPackage qpackage, final ResultCallback callback) {

        // When the activity is gone, the method returns without calling the callback, so the
        // caller gets no result on this path.
        if (context == null || context.isFinishing())
            return;

        AnalyticsLogger.getInstance(context).logInterpreterState(invalidCount);

        final int invalid = invalidCount;

        BuildToolsDialog dialog = BuildToolsDialog.newInstance(context, qpackage, invalidCount,
                state -> onRememberChoice(context, qpackage, callback, invalid, (Integer) state));

        // With exactly two invalid certificates, the remember checkbox is hidden and the positive
        // button is removed once shown. Cancelling reports code 6 instead of a button code.
        if(invalidCount == 2){
            dialog.setCheckboxVisible(false);
            dialog.setShowListener(new DialogShowListener(dialog));
            dialog.setCancelListener(dialog1 -> onDialogCancel(callback, invalid, dialog1));
        }
    }

    /**
     * This is the single-workspace completion path. The certificate names are read again because
     * the state may have changed since checkAndFix. Only the "compat_bt_3_and_lower" name leads to
     * the build-tools fix dialog, whose listener completes the callback later; any other result
     * completes it at once.
     */
    private static void onCertDialogResult(final CertCheckState state,
                                           final QPackage qpackage,
                                           final FragmentActivity context,
                                           final ResultCallback2 certCheckCallback,
                                           final FeatureSet.FeatureDiff dialog){

        state.certNames = Arrays.asList(CertNames.namesOf(qpackage));
        state.fixDialog = dialog;

        if(state.hasErrors()){
            if(state.certNames.contains("compat_bt_3_and_lower"))
                showFixDialog(context, qpackage, certCheckCallback, state);
            else if(certCheckCallback != null)
                certCheckCallback.onComplete(state);
        }
        else{
            if(certCheckCallback != null)
                certCheckCallback.onComplete(state);
        }
    }

    /**
     * This is the multi-workspace path. The diff argument is ignored and the state is forwarded
     * unchanged.
     */
    private static void notifyResult(final ResultCallback2 certCheckCallback, final CertCheckState state, FeatureSet.FeatureDiff dialog)  {
        if (certCheckCallback != null)
            certCheckCallback.onComplete(state);
    }

    private static void onRetryChoice(final FragmentActivity context,
                                      final QPackage qpackage,
                                      final ResultCallback certCheckCallback,
                                      final AlertDialogFragment2 dialog,
                                      final int which) {

        // The positive button restarts the full background check with a new progress dialog. Any
        // other button ends the flow with status 2, the same status checkCertificate returns for
        // an expired package.
        if (which == DialogInterface.BUTTON_POSITIVE)
            runCertCheck(context, qpackage, certCheckCallback);
        else if (certCheckCallback != null)
            certCheckCallback.onResult(which, 2);
    }

    private static void onSecurityResult(final FragmentActivity context,
                                         final QPackage qpackage,
                                         final ResultCallback resultCallback,
                                         final PackageResult result) {

        // The outcome of the unlock dialog is not inspected. The check is simply run again, and it
        // fails again through onCheckFailure if access is still denied.
        runCertCheck(context, qpackage, resultCallback);
    }

    private static void notifyCancelled(final ResultCallback resultCallback) {
        if (resultCallback != null)
            resultCallback.onResult(DialogInterface.BUTTON_NEGATIVE, 2);
    }

    /**
     * Each call shows its own progress dialog, which onFinally dismisses whether the task succeeds
     * or fails. Failure dialogs can call back into this method, so a user may loop through several
     * retries.
     */
    private static void runCertCheck(final FragmentActivity context,
                                     final QPackage qpackage,
                                     final ResultCallback resultCallback) {

        final ProgressDialogFragment dialog = ProgressDialogFragment.showProgress(context, context.getString(StringResources.certFixProgress));

        createCheckTask(qpackage).thenOn((value) -> onCheckSuccess(resultCallback, (Void) value))
                .onError(error -> onCheckFailure(context, qpackage, resultCallback, error))
                .onFinally(r -> onFixComplete(dialog, r));
    }

    private static void onCheckSuccess(final ResultCallback resultCallback, Void done) {

        if (resultCallback != null)
            resultCallback.onResult(DialogInterface.BUTTON_POSITIVE, 3);
    }

    private static void onCheckFailure(final FragmentActivity context,
                                       final QPackage qpackage,
                                       final ResultCallback resultCallback,
                                       Throwable error) {

        // A SecurityException asks for a permission unlock and then retries through
        // onSecurityResult. Every other error shows a resolve/cancel dialog. cancelAction makes
        // sure the callback gets (BUTTON_NEGATIVE, 2) whether the user taps Cancel or dismisses
        // the dialog.
        if (error instanceof SecurityManager.SecurityException) {
            QcmDialogs.showPermissionUnlockDialogRetrying(context, qpackage, null, true,
                    r -> onSecurityResult(context, qpackage, resultCallback, (PackageResult) r)
            );
        } else {

            final Throwable finalError = error;
            final Runnable cancelAction = () -> notifyCancelled(resultCallback);

            DialogUtils.buildMessageDialog(context, LayoutIds.iconCertFixFailed, context.getString(StringResources.certFixFailedTitle), context.getString(StringResources.certFixFailedMessage),
                    new String[]{context.getString(StringResources.actionResolve), context.getString(StringResources.actionCancel)},
                    (dialog, which) -> onFixDialogChoice(finalError, context, cancelAction, qpackage, resultCallback, dialog, which))
                    .clearLinkAction().setForceStackButtons(true).setCanceledOnTouchOutside2(false)
                    .addCancelListener(di -> onRunDismiss(cancelAction, di));
        }
    }

    private static void runOnButtonClick(final Runnable cancelAction, AlertDialogFragment2 dialog, int button) {
        // The button that was pressed is ignored; any click ends the flow as a cancellation.
        cancelAction.run();
    }

    private static void onFixDialogChoice(final Throwable cause,
                                          final FragmentActivity activity,
                                          final Runnable runnable,
                                          final QPackage qPackage,
                                          final ResultCallback cb,
                                          final AlertDialogFragment2 dialog,
                                          final int choice) {

        if (choice == DialogInterface.BUTTON_POSITIVE) {
            // A ValidationException is handed to the premium feature flow, and onFixResult decides
            // when the cancel runnable runs. Any other cause is logged and leads to a retry
            // dialog.
            if (cause instanceof ValidationException) {
                PremiumDialogs.createFeaturePromise(activity, (ValidationException) cause).onFinally((r) -> onFixResult(runnable, r));
            } else {
                // The log name carries the error's class when there is one: an IOException gives
                // "qcmfile_cert_fix_IOException", and a null cause gives just "qcmfile_cert_fix".
                QcmMaker.getUserStorage().logSystemErrorWithCause("qcmfile_cert_fix" + (cause == null ? "" : "_" + cause.getClass().getSimpleName()), cause);
                DialogUtils.buildMessageDialog(activity, LayoutIds.iconAlert, activity.getString(StringResources.fixErrorTitle), activity.getString(StringResources.fixErrorMessage),
                        new String[]{activity.getString(StringResources.actionRetry), activity.getString(StringResources.actionCancel)},
                        ((dialog1, which) -> onFixRetryChoice(activity, qPackage, cb, dialog1, which))
                );
            }
        } else {
            runnable.run();
        }
    }

    private static void onFixRetryChoice(final FragmentActivity activity,
                                         final QPackage qpackage,
                                         final ResultCallback cb,
                                         final AlertDialogFragment2 dialog1,
                                         final int which) {

        // Retry runs the whole check again. Declining only shows a toast, and cb is not called on
        // this path.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            runCertCheck(activity, qpackage, cb);
        } else {
            ToastUtils.makeToastFromResource(activity, StringResources.fixAbortedMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private static void onFixResult(final Runnable runnable, Promise.PromiseResult result) {

        // State 255 is the case in which the promise result is cast to an AlertDialogFragment2.
        // The runnable is then deferred until that dialog is clicked or cancelled; any other state
        // runs it at once.
        if (result.getState() == 255) {

            final AlertDialogFragment2 alertDialog = ((AlertDialogFragment2) result.getResult()).setCanceledOnTouchOutside2(false);
            alertDialog.addButtonClickListener((d, b) -> runOnButtonClick(runnable, d, b));
            alertDialog.addCancelListener(di -> onRunDismiss(runnable, di));
        } else {
            runnable.run();
        }
    }

    private static void onFixComplete(final ProgressDialogFragment dialog, Promise.PromiseResult r) {
        // The promise state goes into the log name, so state 255 logs "qz_certificate_fix_255".
        // This runs after both success and error, so the progress dialog is always closed.
        QcmMaker.getUserStorage().logSystemWarning("qz_certificate_fix_"+r.getState());
        dialog.dismiss();
    }

    private static void onRememberChoice(final FragmentActivity context,
                                         final QPackage qpackage,
                                         final ResultCallback callback,
                                         final int invalidCount,
                                         final Integer state) {

        // Bit 0 is the positive button, and bits 1 and 2 are both set when the remember box is
        // checked. For example, state 7 gives positive 1 and remember 6, so it stores 1 and reports
        // BUTTON_POSITIVE. State 10 gives remember 2, so it stores 0 and reports BUTTON_NEGATIVE.
        int flagPositive = state & 1;
        int flagRemember = state & 6;

        // The screen is logged before the choice is stored or reported.
        AnalyticsLogger.getInstance(context).logScreenObject(context);

        // Only a checked remember box stores 1, and checkCertificate skips the dialog only when
        // the stored value is nonzero. Storing 0 resets any earlier remembered choice, so the
        // dialog shows again next time.
        interpreter().store(certKey(qpackage), (flagRemember == 6) ? 1 : 0);

        if (callback != null)
            callback.onResult(flagPositive == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE, invalidCount);
    }

    private static void onDialogCancel(final ResultCallback callback, final int invalidCount, DialogInterface d) {
        // Code 6 marks a cancelled dialog. onCertCheckResult creates no diff for it, since it is
        // neither the positive button nor 50/52.
        if (callback != null)
            callback.onResult(6, invalidCount);
    }

    private static void onRunDismiss(final Runnable runnable, DialogInterface dialogInterface) {

        runnable.run();
    }

    private static Promise createCheckTask(QPackage qPackage) {

        // The arguments are read by BaseCheckTask by index: 0 is the package, 1 (strict TRUE)
        // collects all issues into one exception, and 2 (checkAll FALSE) keeps the FilterSettings
        // filter in force.
        return ProcessPromise
                .executeDefault(new CertificateCheckTask(), qPackage, Boolean.TRUE, Boolean.FALSE);
    }

    private static AlertDialogFragment2 showFixDialog(final FragmentActivity context,
                                                     final QPackage qpackage,
                                                     final ResultCallback2 callback,
                                                     final CertCheckState state) {

        // The state is captured by the listener, so the callback receives this same CertCheckState
        // after the fix is applied.
        return buildFixDialog(context, qpackage, new CertFixDialogListener(qpackage, callback, state, context));
    }

    private static AlertDialogFragment2 buildFixDialog(final FragmentActivity context,final QPackage qpackage, final AlertDialogFragment2.ButtonClickListener clickListener) {
        // The message parts are joined with HTML line breaks, so the dialog body is read as
        // markup.
        AlertDialogFragment2 dialog = DialogUtils.buildMessageDialog(context, LayoutIds.iconBuildTools, context.getString(StringResources.buildToolsFixTitle),
                context.getString(StringResources.buildToolsFixMessage) + "<br/><br/>" + context.getString(StringResources.buildToolsFixDetails),
                new String[]{context.getString(StringResources.actionApplyFix), context.getString(StringResources.actionSkipFix)},
                clickListener);

        return dialog.setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLinkClicked(String label, LinkDialog.LinkType type, String link) {
                // Links whose target contains "build_tools" open an info dialog showing the
                // package's build-tools version. Every other link, including a null one, goes to
                // the app's link handler.
                if (link != null && link.contains("build_tools")) {
                    final String title = context.getString(StringResources.buildToolsVersionTitle) + " : (" + qpackage.getSummary().getConfig().getBuildToolsVersion() + ")";
                    final String message = context.getString(StringResources.buildToolsVersionMessage);

                    MessageDialog2.showDialog(context, LayoutIds.iconInfo, title, message, new String[]{context.getString(StringResources.actionClose)}, null);
                } else {
                    QcmMaker.getLinkHandler().open(context, link);
                }
            }

            @Override
            public void onLongClick(String link) {

            }
        });
    }

    /////////////////////////////////////////////
    //LISTENERS IMPL
    /////////////////////////////////////////////

    static class DialogShowListener implements DialogInterface.OnShowListener {
        final BuildToolsDialog dialog;

        DialogShowListener(BuildToolsDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // This hides the positive button for the two-invalid-certificate case configured in
            // showCertDialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Maps the pressed button to LicenceCodes.POSITIVE or NEGATIVE and applies that choice to the
     * package. On success CertFixPromiseCallback completes the callback; on error only a toast is
     * shown and the callback is not called.
     */
    static class CertFixDialogListener implements AlertDialogFragment2.ButtonClickListener {
        final QPackage qpackage;
        final ResultCallback2 callback;
        final CertCheckState state;
        final FragmentActivity activity;

        CertFixDialogListener(QPackage qPackage, ResultCallback2 callback, CertCheckState state, FragmentActivity activity) {
            this.qpackage = qPackage;
            this.callback = callback;
            this.state = state;
            this.activity = activity;
        }

        @Override
        public void onClick(AlertDialogFragment2 d, int btn) {
            boolean perform = btn == DialogInterface.BUTTON_POSITIVE;
            // Skip is still sent to applyFix, as NEGATIVE, so both buttons go through the same
            // promise and complete the callback on success.
            QcmMaker.getPreferencesHub().applyFix(perform? LicenceCodes.POSITIVE: LicenceCodes.NEGATIVE, qpackage)
                    .whenDone(new CertFixPromiseCallback(this))
                    .onError(new Promise.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(final Throwable e) {
                            ToastUtils.makeToastFromResource(activity, StringResources.fixFailedMessage, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
        }

    }

    /**
     * The LicenceResponse content is ignored; success alone completes the callback with the
     * listener's saved state.
     */
    static class CertFixPromiseCallback implements Promise.PromiseCallback<LicenceCodes.LicenceResponse>{
        final CertFixDialogListener listener;

        CertFixPromiseCallback(CertFixDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPromise(LicenceCodes.LicenceResponse response) {

            if(listener.callback != null)
                listener.callback.onComplete(listener.state);
        }
    }

    /**
     * Fields are filled from the arguments at the start of each run. failure gathers every issue
     * in strict mode and is then handed to onCheck.
     */
    abstract static class BaseCheckTask extends BackgroundTask{

        QPackage qpackage;
        boolean strict = false;
        boolean checkAll = false;
        ValidationException failure;

        @Override
        protected Object doInBackground(Promise.PromiseArgs args) {

            try {
                qpackage = (QPackage) args.get(0);
                // A missing optional argument defaults to false, which would make the first issue
                // throw at once.
                strict = args.has(1)? (Boolean) args.get(1): false;
                checkAll = args.has(2)? (Boolean) args.get(2): false;

                final Questionnaire questionnaire = qpackage.getQuestionnaire();
                // A non-blank questionnaire soundtrack is always recorded as an issue (severity 2)
                // and is not subject to the filter.
                if (!StringUtils.isBlank(questionnaire.getSoundUri()))
                    recordIssue(new ValidationIssue("The quiz contains not supported soundtrack, file location=" + qpackage, questionnaire, 2));

                List<Qcm> qcms = questionnaire.getQcms();

                for (Qcm qcm : qcms) {
                    // The cast is valid because validateQcmWithFilter only ever passes
                    // ValidationIssue objects to the handler.
                    validateQcmFiltered(qcm, (e) -> recordIssue((ValidationIssue) e), checkAll);
                }

                // When onCheck returns false, the run is padded to at least 3000 ms of
                // elapsedMillis before any failure is thrown. For example, 1200 ms elapsed gives
                // an 1800 ms sleep, and 3500 ms elapsed gives none.
                if (!onCheck(qpackage, failure)) {

                    long timeLeft = 3000 - elapsedMillis();

                    if (timeLeft > 0) {
                        Thread.sleep(timeLeft);
                    }

                    if(failure != null)
                        throw failure;
                }

                // Reached when onCheck accepts the package or when no issue was recorded. The base
                // hook returns null.
                return onResultValue(qpackage, failure);

            } catch (Throwable th) {
                // Rethrows the original throwable unwrapped, so onCheckFailure can still tell
                // SecurityException and ValidationException apart by instanceof.
                throw rethrowUnchecked(th);
            }
        }

        protected boolean onCheck(QPackage checked, ValidationException e) throws IOException {
            return false;
        }

        protected Object onResultValue(QPackage checked, ValidationException e){
            return null;
        }

        /**
         * In non-strict mode the first issue throws immediately and ends the loop. In strict mode
         * all issues are merged into a single exception that is created on the first one.
         */
        private void recordIssue(ValidationIssue validationIssue) throws ValidationException {

            if(!strict){
                throw new ValidationException(qpackage, validationIssue);
            }

            if (failure == null)
                failure = new ValidationException(qpackage, validationIssue);
            else
                failure.addIssue(validationIssue);
        }

        // Rethrows a checked throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // Because T is erased, the cast is not checked and the checked throwable leaves
            // unchanged. The RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }

    static class CertificateCheckTask extends BaseCheckTask {

        @Override
        protected boolean onCheck(QPackage checked, ValidationException e) throws IOException {

            if(e == null) {
                checked.getSystem().save(checked);
            }

            return super.onCheck(checked, e);
        }
    }

    /**
     * Quiz validation exception
     */
    public static class ValidationException extends Exception {

        /**
         * The issue list is filled by the constructor and by addIssue as the strict check collects
         * issues.
         */
        protected List<ValidationIssue> issues = new ArrayList<>();
        protected Object target;

        public ValidationException(Object target, ValidationIssue... issue) {
            // The message is always empty; the details are in the issues. A null or empty varargs
            // array leaves the list empty.
            super("");
            this.target = target;
            if (issue != null && issue.length > 0)
                issues.addAll(Arrays.asList(issue));
        }

        void addIssue(ValidationIssue validationIssue) {
            issues.add(validationIssue);
        }

        public List<ValidationIssue> getIssues() {
            return issues;
        }
    }

    public static class ValidationIssue extends LicenceException {

        /**
         * value holds the offending object: the questionnaire, a Qcm, a proposition or a comment.
         */
        public final Object value;

        /**
         * Severity is a numeric code per check in this class: 1 for the question type, 2 for the
         * soundtrack and 4 to 10 for the individual Qcm settings.
         */
        int severity;

        public ValidationIssue(String message, Object value, int severity) {
            this(message, value, severity, null);
        }

        public ValidationIssue(String message, Object value, int severity, Object source) {
            this(message, value, severity, source, null);
        }

        public ValidationIssue(String message, Object value, int severity, Object source, Throwable cause) {
            super(message, source, cause);
            this.value = value;
            this.severity = severity;
        }

        public int getSeverity() {
            return severity;
        }
    }

    /**
     * Generic one methode callback
     */
    public static interface ResultCallback {
        /**
         * code is a dialog button constant, 6 for a cancelled dialog, or 50/52 when no dialog was
         * shown (no invalid certificates or some). certStatus is the invalid count, 2 for expired
         * or cancelled, or 3 after a successful fix.
         */
        void onResult(int code, int certStatus);
    }

    /**
     * Cert status checked callback
     */
    public static class CertCheckState {
        /**
         * status is written by onCertCheckResult; fixDialog holds the diff from
         * FeatureAccessChecker; certNames comes from CertNames.namesOf.
         */
        int status;
        FeatureSet.FeatureDiff fixDialog;
        List certNames;

        public int getStatus() {
            return status;
        }

        public boolean hasErrors() {
            return certNames != null && !certNames.isEmpty();
        }

        public boolean isValid() {
            return status == 0;
        }

        public boolean hasFixPending() {
            // A fix counts as pending only when a diff exists and is empty; a null diff gives
            // false.
            return fixDialog != null && fixDialog.isEmpty();
        }

        public boolean isComplete() {
            // All three must hold: status 0, no certificate names, and an empty diff. A state with
            // no diff yet is therefore never complete.
            return isValid() && !hasErrors()
                    && hasFixPending();
        }
    }

    public static interface ValidationHandler {

        void onError(Throwable e) throws ValidationException;
    }

    public static void validateQcm(Qcm qcm, ValidationHandler handler) throws ValidationException {

        validateQcmFiltered(qcm, handler, false);
    }

    public static void validateQcmWithFilter(Qcm qcm, ValidationHandler handler, Filter<String> filter) throws ValidationException {

        // A null type or "auto" is always accepted. Any other type is reported unless the filter
        // accepts "qcm_type_" plus the type, for example "qcm_type_match".
        if (qcm.getType() != null && !"auto".equals(qcm.getType())) {
            // A null filter reports every check, and so does a filter that returns false. The
            // handler may throw to stop validation at the first issue.
            if(filter == null || !filter.apply("qcm_type_"+qcm.getType()))
                handler.onError(new ValidationIssue("The quiz contains not supported question type", qcm, 1, qcm.getType()));
        }

        // Both per-exercise limits count as issues only when they are positive, and both fall
        // under the single "proposals_randomization" feature.
        if(filter == null || !filter.apply("proposals_randomization")) {
            if (qcm.getMaxPropositionPerExercise() > 0) {
                handler.onError(new ValidationIssue("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + qcm.getMaxPropositionPerExercise(), qcm, 4));
            }

            if (qcm.getMaxTruePropositionPerExercise() > 0) {
                handler.onError(new ValidationIssue("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + qcm.getMaxTruePropositionPerExercise(), qcm, 5));
            }
        }

        if (qcm.getExtras().containsKey("quasatro_allow_smart_input")) {
            if(filter == null || !filter.apply("proposal_input_help"))
                handler.onError(new ValidationIssue("The quiz contains not supported configuration regarding the state of the smart input help activation or not" + qcm.getExtras().get("quasatro_allow_smart_input"), qcm, 6));
        }

        List<Qcm.Proposition> propositions = qcm.getPropositions();
        int index = 0;

        for (Qcm.Proposition proposition : propositions) {

            if (proposition.isCaseSensitive()) {
                if(filter == null || !filter.apply("proposal_case_sensitiveness"))
                    handler.onError(new ValidationIssue("The quiz contains a case sensitiveness tag activated for proposition at index:" + index, proposition, 7));
            }

            // Proposition images and sounds are checked only when the proposition's URI map is not
            // empty.
            if (!proposition.getUriMap().isEmpty()) {

                if (proposition.getImageUri() != null) {
                    if(filter == null || !filter.apply("qcm_proposal_media_images"))
                        handler.onError(new ValidationIssue("The quiz contains not supported media of type in comment at index:" + index, proposition, 8));
                }

                if (proposition.getSoundUri() != null) {
                    if(filter == null || !filter.apply("qcm_proposal_media_sounds"))
                        handler.onError(new ValidationIssue("The quiz contains not supported media of type in comment at index:" + index, proposition, 9));
                }
            }

            if (!StringUtils.isBlank(proposition.getEvalType())) {
                if(filter == null || !filter.apply("answer_eval_type"))
                    handler.onError(new ValidationIssue("The quiz contains not supported evalType configuration in proposition at index:" + index, proposition, 10));
            }

            index++;
        }

        // The index is reset so comment positions start at 0 for the messages.
        index = 0;
        List<Qcm.Comment> comments = qcm.getComments();

        for (Qcm.Comment comment : comments) {

            if (!comment.getUriMap().isEmpty()) {

                if (comment.getImageUri() != null) {
                    if(filter == null || !filter.apply("qcm_proposal_media_images"))
                        handler.onError(new ValidationIssue("The quiz contains not supported media of type in comment at index:" + index, comment, 8));
                }

                if (comment.getSoundUri() != null) {
                    if(filter == null || !filter.apply("qcm_proposal_media_sounds"))
                        handler.onError(new ValidationIssue("The quiz contains not supported media of type in comment at index:" + index, comment, 9));
                }
            }

            index++;
        }
    }

    public static void validateQcmFiltered(Qcm qcm, ValidationHandler handler, boolean acceptAll) throws ValidationException {

       // acceptAll is forwarded to isFilterAllowed for each feature, so true disables every
       // filtered issue.
       validateQcmWithFilter(qcm, handler,
               (feature) -> isFilterAllowed(acceptAll, feature));
    }

    public static int getCertStatus(QPackage qPackage) {

        // The number of invalid certificates; 0 means all are valid.
        return ImportCallbacks.countInvalidCertificates(qPackage);
    }

    /**
     * Returns 2 without calling the callback for a null package, and 2 after showing the expiry
     * dialog. Otherwise it returns the invalid count, while the callback is either called now or
     * left to the scheduled dialog.
     */
    public static int checkCertificate(final QPackage qPackage, final FragmentActivity context, final ResultCallback callback) {

        if (qPackage == null)
            return 2;

        QSummary summary = qPackage.getSummary();

        if (summary != null) {

            summary.isFeatureUsed("quasatro.hardware.audio.player:audio-player:1:1:1");
            float toolsVersion = summary.getConfig().getBuildToolsVersion();
            // Only packages built with tools below 9.3 have an expiry. Versions of 4 or lower use
            // a fixed time; higher ones read it from the summary extras, with a default.
            if (toolsVersion < 9.3f) {

                long expirationTime;

                if (4f >= toolsVersion) {
                    expirationTime = 1685577600000L;
                } else
                    expirationTime = summary.getExtras().getLong("quasatro_context_build_tools_certificate_expiration_time", 1716249600000L);

                // The package expires when it was updated after the expiration time, compared in
                // milliseconds.
                if (summary.getUpdatedAtTimeStamp() > expirationTime) {
                    showExpiredDialog(context, qPackage, expirationTime, callback);
                    return 2;
                }
            }
        }

        int invalidCount = getCertStatus(qPackage);

        // A stored nonzero choice suppresses the dialog. For example, 2 invalid certificates with
        // a remembered choice report (52, 2) at once, while 0 invalid report (50, 0).
        if (invalidCount != 0 && interpreter().load(certKey(qPackage), 0) == 0) {
            scheduleCertDialog(qPackage, invalidCount, context, callback);
        } else if (callback != null) {
            callback.onResult(invalidCount == 0 ? 50 : 52, invalidCount);
        }

        return invalidCount;
    }

    public static boolean checkAndFix(
            final FragmentActivity context, final QcmMaker.OpenMode openMode, final QPackage qPackage,
            final ResultCallback2 callback) {

        // The state is filled partly by the callbacks below and partly by the steps that follow,
        // so the order of these steps matters.
        final CertCheckState state = new CertCheckState();

        boolean single = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;

        // In single workspace mode, the completion callback re-checks certificate names before
        // completing; otherwise it forwards the state directly.
        final ResultCallback2 certCheckCallback = single? (r) -> onCertDialogResult(state, qPackage, context, callback, (FeatureSet.FeatureDiff) r)
                : (r) -> notifyResult(callback, state, (FeatureSet.FeatureDiff) r);

        // The callback may run synchronously, before checkCertificate returns (codes 50/52), or
        // later from a dialog.
        int certStatus = checkCertificate(qPackage, context, (code, status) -> {
            onCertCheckResult(state, context, openMode, qPackage, certCheckCallback, code, status);});

        // Any nonzero result (invalid certificates, expiry or a null package) stops here, and only
        // the callbacks carry the flow on.
        if(certStatus != 0)
            return false;

        if(single){
            // A package with certificate names shows the build-tools fix dialog, and completion is
            // left to its listener.
            state.certNames = Arrays.asList(CertNames.namesOf(qPackage));
            if(state.hasErrors()){
                showFixDialog(context, qPackage, callback, state);
                return false;
            }
        }

        // A diff is created only if no callback already made one. If one exists, the caller is
        // notified at once with the current state.
        if(state.fixDialog == null){
            state.fixDialog = createRetryListener(context, openMode, qPackage, certCheckCallback);
        }
        else if(callback != null){
            callback.onComplete(state);
        }

        // True is returned only when isComplete holds right now. A diff that is created here and
        // filled in later makes this return false.
        if(!state.isComplete())
            return false;

        return true;
    }

    private static void onCertCheckResult(final CertCheckState state,
                                          final FragmentActivity context,
                                          final QcmMaker.OpenMode openMode,
                                          final QPackage qPackage,
                                          final ResultCallback2 callback,
                                          int code, int status){
        // status is always recorded, even when no diff is created, so isValid reflects the latest
        // result.
        state.status = status;

        if(status == 1) {

            // With one invalid certificate, a positive choice or a no-dialog code (50/52) creates
            // a diff; a negative choice or a cancel (6) leaves it unset.
            if(code == DialogInterface.BUTTON_POSITIVE
                    || code == 50
                    || code == 52){
                state.fixDialog = createRetryListener(context, openMode, qPackage, callback);
            }
        }
        else if(status == 3 && state.fixDialog == null){
            state.fixDialog = createRetryListener(context, openMode, qPackage, callback);
        }
    }

    private static void onSettingsResult(final FragmentActivity context,
                                         final ResultCallback2 callback,
                                         final PackageResult result) {

        // The negative answer opens the store rating flow. The positive answer forwards
        // result.second, which the callbacks cast to FeatureSet.FeatureDiff. Any other code does
        // nothing.
        if (DialogInterface.BUTTON_NEGATIVE == ((Integer) result.code).intValue()) {
            FeedbackManager.rateOnStore(context, null, false);
        } else if (DialogInterface.BUTTON_POSITIVE == ((Integer) result.code).intValue() && callback != null) {
            callback.onComplete((FeatureSet.FeatureDiff) result.second);
        }

    }
}
