/*
 * Starts a retake of a test from a copy sheet, either by showing a bottom-sheet retake menu or by
 * resetting the test directly, and builds Decoders that choose which questions a retake includes.
 * retake and retakeWithCallback go through loadAndRetake, which loads the sheet off the caller via
 * ProcessPromise.fromCallable and then hands over to retakeOrReset. The returned promise resolves
 * with the test manager's current test once a mode is chosen or the reset is done. It is cancelled
 * if the menu or the loading is cancelled, and it is rejected if loading fails.
 */
package com.solrozo.qcm.utils;

import promise.Promise;
import contracts.TestManagerProvider;

import app.dialog.MenuItemBottomSheetDialog;
import app.dialogs2.BaseRetakeDialog;
import app.dialogs2.TestRetakeHelper;
import app.io2.DeferredPromise;
import app.io2.ProcessPromise;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.utils.Rating;

import events.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class RetakeHelper {
    /**
     * The menu is shown when a play mode other than ADAPTIVELY is given, or when the rating is not
     * total and either some answers succeeded or a retake_mode other than "all" is stored.
     * Example: no play mode, a rating that is not total, zero successes and no retake_mode lead to
     * a direct reset. A total rating with no play mode also resets.
     */
    private static Promise retakeOrReset(final FragmentActivity activity, final TestManagerProvider tModel, final CopySheet cs, BaseRetakeDialog.PlayMode playMode, final Callback<MenuItemBottomSheetDialog> listener) {
        final DeferredPromise deferredPromise = new DeferredPromise();
        final TestManager tm = tModel.getTestManager();
        final Rating rating = cs.getRating();
        final String retakeMode = (String) cs.getExtra("retake_mode");
        if ((playMode != null && playMode != BaseRetakeDialog.PlayMode.ADAPTIVELY)
                || (!rating.isTotal() && (rating.getSuccessCount() != 0 || retakeMode != null && !retakeMode.equals(BaseRetakeDialog.RetakeMode.ALL.name().toLowerCase())))) {
            final MenuItemBottomSheetDialog dialog = TestRetakeHelper.createHandler(activity, tModel.getTestManager(),
                    chosenMode -> deferredPromise.resolve(tm.getCurrentTest()), cs, playMode);
            // Cancelling the sheet cancels the returned promise, so callers' cancel handlers run
            // instead of a result.
            dialog.addOnCancelListener((DialogInterface dialogInterface) -> deferredPromise.cancel());


            // The listener gets the dialog on this path and null on the reset path, so it can tell
            // which one was taken.
            if (listener != null) listener.onComplete(dialog);
            EventBus.getInstance().dispatch("test_retake_handler_shown", tModel, cs, playMode, dialog, activity);
        } else {
            // The reset runs before resolving so that the test passed on reflects it.
            tm.resetTest(true);
            deferredPromise.resolve(tm.getCurrentTest());
            if (listener != null)
                listener.onComplete(null);
        }

        return deferredPromise;
    }

    /**
     * Uses a separate DeferredPromise so that cancellation, errors and the final retake outcome
     * reach the caller through a single promise.
     */
    private static Promise loadAndRetake(final FragmentActivity activity, final TestManagerProvider tModel, final Callable<CopySheet> getSheet, final BaseRetakeDialog.PlayMode playMode, final Callback<MenuItemBottomSheetDialog> listener) {
        final DeferredPromise deferred = new DeferredPromise();
        ProcessPromise.fromCallable(new Callable<CopySheet>() {
            @Override
            public CopySheet call() throws Exception {
                // A null getSheet, or one that returns null, falls back to the test manager's
                // current copy sheet. An exception thrown here reaches onError and rejects the
                // deferred promise.
                CopySheet originalSheet = getSheet != null ? getSheet.call() : null;
                if (originalSheet == null)
                    originalSheet = tModel.getTestManager().getTestCopySheet();

                return originalSheet;
            }
        }).onCancel(new Promise.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void pResult) {
                deferred.cancel();
            }
        }).onError(new Promise.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable pResult) {
                deferred.reject(pResult);
            }
        }).thenOn(new Promise.PromiseCallback<CopySheet>() {
            @Override
            public void onPromise(CopySheet pResult) {
                // forwardTo ties the outer promise to the outcome of retakeOrReset, so it settles
                // when the menu choice, cancel or reset happens.
                deferred.forwardTo(retakeOrReset(activity, tModel, pResult, playMode, listener));
            }
        });

        return deferred;
    }

    /**
     * Keeps sheets that are composed and not fully rated, then collects the matching Qcms from
     * test's questionnaire in its own order, skipping duplicates. Example: Qcms A, B, C with such
     * sheets for C and A yield [A, C].
     */
    public static Decoder retakeFilter(final Test test, final CopySheet cs) {

        return questionnaire -> {
            final List<Qcm> qcmsToRetake = new ArrayList<>();
            final List<CopySheet.Sheet> notMaxSheets = new ArrayList<>();
            for (CopySheet.Sheet sh : cs.getSheets()) {
                if (!sh.getRating().isTotal() && sh.isComposed()) {
                    notMaxSheets.add(sh);
                }
            }

            for (final Qcm q : test.getQuestionnaire().getQcms()) {
                for (final CopySheet.Sheet sh : notMaxSheets) {
                    if (Objects.equals(sh.getQcmSignature(), q.getSignature())) {
                        if (!qcmsToRetake.contains(q))
                            qcmsToRetake.add(q);
                    }
                }
            }

            return qcmsToRetake;
        };
    }

    /**
     * Same as retakeFilter, except that every sheet not fully rated counts, whether composed or
     * not.
     */
    public static Decoder retakeFilterAll(final Test test, final CopySheet cs) {

        return questionnaire -> {
            final List<Qcm> qcmsToRetake = new ArrayList<>();
            final List<CopySheet.Sheet> toTakeSheet = new ArrayList<>();
            for (CopySheet.Sheet sh : cs.getSheets()) {
                if (!sh.getRating().isTotal())
                    toTakeSheet.add(sh);
            }

            for (final Qcm q : test.getQuestionnaire().getQcms()) {
                for (final CopySheet.Sheet sh : toTakeSheet) {
                    if (Objects.equals(sh.getQcmSignature(), q.getSignature())) {
                        if (!qcmsToRetake.contains(q))
                            qcmsToRetake.add(q);
                    }
                }
            }

            return qcmsToRetake;
        };
    }

    /**
     * Same as retakeWithCallback, with no listener.
     */
    public static Promise retake(FragmentActivity activity, TestManagerProvider tModel, CopySheet cs, BaseRetakeDialog.PlayMode playMode) {
        return retakeWithCallback(activity, tModel, cs, playMode, null);
    }

    /**
     * Wraps cs in a Callable for loadAndRetake. A null cs makes the load fall back to the test
     * manager's current copy sheet.
     */
    public static Promise retakeWithCallback(final FragmentActivity activity, final TestManagerProvider tModel, final CopySheet cs, BaseRetakeDialog.PlayMode playMode, final Callback<MenuItemBottomSheetDialog> listener) {
        return loadAndRetake(activity, tModel, new Callable<CopySheet>() {
            @Override
            public CopySheet call() throws Exception {
                return cs;
            }
        }, playMode, listener);
    }
}
