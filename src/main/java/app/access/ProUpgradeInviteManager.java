/*
 * Keeps one manager per process, created by initialize, that adds premium checks to question
 * imports and a beta notice to an evaluation menu. Event listening starts only after the QcmMaker
 * engine future settles, and onEvent does nothing while the engine's componentState is false. For
 * an import request it attaches a fresh QcmImportHandler to the import dialog. That handler
 * validates each Qcm, collects reported issues, and rejects the list when any exist. It then turns
 * that failure into a dialog driven by ImportDialogListener. The cache field keeps boolean flags
 * in the prefs store, each stamped with its write time and read as false after 12 hours.
 */
package app.access;

import callbacks.MenuFilter;
import promise.Promise;

import cache.CacheStore;

import app.dialog.AlertDialogFragment2;
import app.dialog.CheckBoxDialog;
import app.dialog.DialogUtils;

import app.dialogs.QcmImportDialog;

import app.io2.ImportCallbacks;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.QcmCertificateChecks;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.Bundle;

import errors.ComponentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import store.FlagStore;

import events.EventBus;
import toolkit.EventData;

import data.DataManager;

public class ProUpgradeInviteManager implements EventBus.EventListener {
    Context context;
    /**
     * Boolean flag store backed by prefs: each flag key has a companion key + "_timestamp" holding
     * the write time in milliseconds.
     */
    FlagStore cache = new FlagStore() {

        @Override
        public Object put(String key, Object o) {
            // The value is cast to Boolean, so a non-Boolean value throws ClassCastException.
            return putWithTimestamp(key, (Boolean) o);
        }

        @Override
        public Boolean get(String key) {
            // A missing timestamp reads as -1 and a missing flag as false, so unknown keys return
            // false without expiring anything.
            long timestamp = prefs.getLong(key + "_timestamp", -1);
            boolean value = prefs.getBoolean(key, false);
            // a stored flag expires after 12 hours
            if (value && timestamp > 0 && (System.currentTimeMillis() - timestamp) >= 43200000L) {
                prefs.remove(key);
                return false;
            }
            return value;
        }

        // Every write refreshes the timestamp, so rewriting a flag restarts its 12-hour window.
        public Boolean putWithTimestamp(String key, Boolean o) {
            prefs.putBoolean(key, o);
            prefs.putLong(key + "_timestamp", System.currentTimeMillis());
            return o;
        }

        @Override
        public int clear() {
            // The count is taken before commit, and 0 is returned when commit reports failure.
            int count = prefs.size();
            boolean commit = prefs.commit();
            if (!commit)
                count = 0;

            return count;
        }

        @Override
        public boolean containsKey(String key) {
            // Checks only the flag key, so an expired flag still counts as present until a get
            // removes it.
            return prefs.contains(key);
        }

        @Override
        public Boolean remove(String key) {
            // The timestamp entry is removed only when removing the flag key succeeded.
            boolean remove = prefs.remove(key);
            if (remove)
                prefs.remove(key + "_timestamp");
            return remove;
        }

        @Override
        public boolean isEmpty() {
            return prefs.size() == 0;
        }

        @Override
        public int size() {
            // Counts raw prefs entries, so each flag written through put contributes two: the
            // value and its timestamp.
            return prefs.size();
        }

        @Override
        public Collection values() {
            return null;
        }
    };
    /**
     * Assigned in the constructor; cache reads it only when called, so field initialisation order
     * does not matter.
     */
    CacheStore prefs;
    static ProUpgradeInviteManager instance;

    private ProUpgradeInviteManager(Application application) {
        this.context = application.getApplicationContext();
        this.prefs = DataManager.getStore("pro_upgrade_invite_orchestrator");

        // onFinally runs on success or failure, so listeners are registered either way;
        // subscribeEvents ignores the result.
        QcmMaker.getEngineFuture().onFinally(result -> subscribeEvents((Promise.PromiseResult) result));
    }

    /**
     * Returns null until initialize has run.
     */
    public static ProUpgradeInviteManager getInstance() {
        return instance;
    }

    public static ProUpgradeInviteManager initialize(Application application) {
        // A second initialize call throws instead of replacing the existing instance.
        if (instance != null)
            throw new ComponentException("The component is already initialized, please use ProUpgradeInviteManager.getInstance() to get the initialized instance");
        return instance = new ProUpgradeInviteManager(application);
    }

    private void subscribeEvents(Promise.PromiseResult result) {
        EventBus.getInstance().register(0, this, "editor.signal", "resource_added", "show_proposal_option");
    }

    @Override
    public boolean onEvent(String eventName, EventData payload) {
        if (!QcmMaker.getInstance().componentState()) {
            return false;
        }
        if ("editor.signal".equals(eventName)) {
            // The signal name is payload variable 1, or null when that variable is undefined.
            String signal = payload.isVariableDefined(1) ? payload.getStringVariable(1) : null;
            if ("request_q_and_a_import".equals(signal)) {
                QcmImportDialog importDialog = null;
                // The instance check guards the cast; a payload without a QcmImportDialog at index
                // 2 is ignored.
                if (payload.isVarInstanceOf(2, QcmImportDialog.class))
                    importDialog = (QcmImportDialog) payload.getVariable(2);

                if (importDialog != null) {
                    // A new handler per request keeps the collected premium issues separate for
                    // each import dialog.
                    new QcmImportHandler().attach(importDialog);
                }
            }
        } else if ("show_proposal_option".equals(eventName)) {
            // Payload variable 0 is cast to PopupMenu, so any other type throws
            // ClassCastException.
            PopupMenu pop = (PopupMenu) payload.getVariable(0);
            MenuItem item = pop.getMenu().findItem(StringIds.evalTypeMenuItem);
            if (item != null) {
                // Appends " (BETA)" to whatever title the item currently has.
                item.setTitle(item.getTitle() + " (BETA)");
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resets the stored "list_eval_type" key before the beta notice appears.
                        QcmMaker.getUserStorage().resetKey("list_eval_type");
                        // Uses this manager's 12-hour cache under "premium_eval_type". The
                        // activity comes from the engine's current FragmentActivity.
                        CheckBoxDialog dialog = DialogUtils
                                .showCheckableDialogWithStore(false, cache,
                                        "premium_eval_type",
                                        new int[]{-1},
                                        (FragmentActivity) QcmMaker.getInstance().getActivityOfType(FragmentActivity.class),
                                        LayoutIds.betaDialogIcon, "Beta feature",
                                        "This is a beta feature that is part of the QuizMaker premium feature.\n\nEven if it is a premium feature that should require a premium access," +
                                                " this feature is currently offered for free during the time it is still in development as Beta feature waiting to be finalised. Let enjoy for the meantime.",
                                        context.getString(StringResources.betaDialogCheckLabel),
                                        new String[]{
                                                context.getString(StringResources.betaDialogButton),
                                        },
                                        result -> onResultReceived((Integer) result));

                        // The helper can return null; toggle and cancel configuration is then
                        // skipped.
                        if (dialog != null) {
                            dialog.configureToggles(context.getString(StringResources.betaDialogToggleLabel), -1)
                                    .setToggledIds(-1)
                                    .setForceStackButtons(true)
                                    .setCanceledOnTouchOutside2(false)
                                    .makeNonCancelable();
                        }

                        // Returning false leaves the click unconsumed, so the menu's normal item
                        // handling still runs.
                        return false;
                    }

                    private static void onResultReceived(Integer integer) {

                    }
                });
            }
        }

        return false;
    }

    private static void onIntegerResult(Integer integer) {

    }

    public static AlertDialogFragment2 showBetaDialog(FragmentActivity activity) {
        // A null cache makes createBetaDialog fall back to the manager's own expiring cache.
        return showBetaDialogWith(activity, null);
    }
    public static AlertDialogFragment2 showBetaDialogWith(FragmentActivity activity, FlagStore cache) {
        ProUpgradeInviteManager module = ProUpgradeInviteManager.getInstance();
        // Before initialize there is no manager, so no dialog is built and null is returned.
        if (module == null) {
            return null;
        }
        return module.createBetaDialog(activity, cache);
    }
    /**
     * Builds the same beta dialog as the menu path, but does not reset "list_eval_type".
     */
    private AlertDialogFragment2 createBetaDialog(FragmentActivity activity, final FlagStore cache) {
        CheckBoxDialog cache1 = DialogUtils
                .showCheckableDialogWithStore(false, cache != null ? cache : this.cache,
                        "premium_eval_type",
                        new int[]{-1}, activity, LayoutIds.betaDialogIcon, "Beta feature",
                        "This is a beta feature that is part of the QuizMaker premium feature.\n\nEven if it is a premium feature that should require a premium access," +
                                " this feature is currently offered for free during the time it is still in development as Beta feature waiting to be finalised. Let enjoy for the meantime.",
                        context.getString(StringResources.betaDialogCheckLabel),
                        new String[]{
                                context.getString(StringResources.betaDialogButton),
                        },
                        result -> onIntegerResult((Integer) result));

        if (cache1 != null) {
            cache1.configureToggles(context.getString(StringResources.betaDialogToggleLabel), -1)
                    .setToggledIds(-1)
                    .setForceStackButtons(true)
                    .setCanceledOnTouchOutside2(false)
                    .makeNonCancelable();
        }
        return cache1;
    }
    /**
     * Wired into an import dialog by attach. qcmFilter validates each Qcm with this object as the
     * handler, and onError stores each reported issue. listFilter throws when issues exist, and
     * errorHandler turns that failure into the premium import dialog.
     */
    static class QcmImportHandler implements ImportCallbacks.EntityListener, QcmCertificateChecks.ValidationHandler {
        FragmentActivity activity;
        /**
         * Holds ValidationIssue objects in report order, duplicates included; nothing here clears
         * it.
         */
        List premiumFeatures = new ArrayList();

        boolean pending = false;
        // rejects the retrieved list once a premium feature has been reported
        MenuFilter listFilter = qcmList -> {
            // The ComponentException carries a ValidationException built from all collected issues
            // as its third argument, which onImportError later looks for as the cause.
            if (!this.premiumFeatures.isEmpty())
                throw new ComponentException("The retrieved QCM list contains premium feature that are not supported", "prime_feature_not_supported", new QcmCertificateChecks.ValidationException(null, (QcmCertificateChecks.ValidationIssue[]) this.premiumFeatures.toArray(new QcmCertificateChecks.ValidationIssue[this.premiumFeatures.size()])));

            return qcmList;
        };

        MenuFilter qcmFilter = qcm -> scanQcm((Qcm) qcm);
        QcmImportDialog.ErrorHandler errorHandler = this::onImportError;

        /**
         * Exceptions thrown by validation are printed and swallowed, and the Qcm is returned
         * unchanged; issues reach this handler only through onError.
         */
        private Qcm scanQcm(Qcm qcm) {
            try {
                QcmCertificateChecks.validateQcm(qcm, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return qcm;
        }

        /**
         * Returns true only after showing the premium dialog for a validation failure; every other
         * error returns false untouched.
         */
        private boolean onImportError(Throwable rawError, Uri uri, int out) {
            Throwable error = rawError;
            // Example: the ComponentException thrown by listFilter has a ValidationException
            // cause, so that cause is what gets logged and shown.
            if (rawError instanceof ComponentException) {
                if (rawError.getCause() instanceof QcmCertificateChecks.ValidationException) {
                    error = rawError.getCause();
                }
            }
            if (error instanceof QcmCertificateChecks.ValidationException) {
                QcmMaker.getUserStorage().logSystemErrorWithCause("prime_import", error);
                QcmCertificateChecks.ValidationException e = (QcmCertificateChecks.ValidationException) error;
                // The dialog has two stacked buttons, and ImportDialogListener receives this
                // handler, for its activity, and the exception.
                DialogUtils.buildMessageDialog(activity, LayoutIds.primeImportDialogIcon, activity.getString(StringResources.primeImportDialogTitle), activity.getString(StringResources.primeImportDialogMessage), new String[]{
                        activity.getString(StringResources.primeImportPositiveButton),
                        activity.getString(StringResources.primeImportNegativeButton),
                }, new ImportDialogListener(this, e)).clearLinkAction().setForceStackButtons(true);
                return true;
            }
            return false;
        }

        @Override
        public void onEntityImported(Qcm.QcmEntity entity, boolean hasConflict) {
            // Entities without extras are left unchanged.
            Bundle extras = entity.getExtras();
            // Only for entities from "qxt-parser": an existing "quasatro_text_engine" value is reset
            // to "default", and the key is never added.
            if (extras != null && Objects.equals(extras.getString("input_by"), "qxt-parser")) {
                if (extras.containsKey("quasatro_text_engine")) {
                    extras.put("quasatro_text_engine", "default");
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            // The error is cast to ValidationIssue, so any other Throwable throws
            // ClassCastException here.
            addError((QcmCertificateChecks.ValidationIssue) error);
        }

        public void attach(QcmImportDialog importDialog) {
            // The activity is captured here and used later by onImportError and
            // ImportDialogListener, so attach must run before any error is handled.
            this.activity = importDialog.getActivity();

            importDialog.addEntityListener(this);
            importDialog.addErrorHandler(this.errorHandler);
            importDialog.addListTransform(this.listFilter);
            importDialog.addQcmTransform(this.qcmFilter);
        }

        public void addError(QcmCertificateChecks.ValidationIssue premiumFeature) {
            premiumFeatures.add(premiumFeature);
        }
    }
}
