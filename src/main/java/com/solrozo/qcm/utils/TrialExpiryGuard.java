/*
 * Blocks use of the app after a fixed end date when no paid licence is found. install creates the
 * single instance and checks the date once. If the date has passed and the licence is absent or an
 * unpaid trial, the guard registers for activity lifecycle callbacks and also handles the current
 * activity at once. From then on, each started activity other than SplashActivity gets a dialog
 * that finishes the activity when it closes, or, if it is not a FragmentActivity, is finished and
 * a toast is shown.
 */
package com.solrozo.qcm.utils;

import cache.CacheStore;

import app.io2.ParcelableValueHolder;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.SecureStore;

import app.dialog.AlertDialogFragment2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.EventLogger;

public class TrialExpiryGuard implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by install; a non-null value makes any second install throw.
     */
    static TrialExpiryGuard instance;

    private TrialExpiryGuard() {

    }

    CacheStore preferences;

    /**
     * Cette methode enregistre automatiquement l'alerte à l'appli à la fin de la periode d'essai
     */
    private void registerIfExpired(Application application) {
        preferences = QcmMaker.getInstance().getCacheStore();


        try {
            // Both the date pattern and the end date come from SecureStore; a pattern or date that
            // does not parse goes to the ParseException branch below.
            Date endDate = new SimpleDateFormat(SecureStore.decodeObfuscated("6eXl5eS69NTS9k7ZA==")).parse(SecureStore.decodeObfuscated("8MjAyNS8xAMDS8xM7A=="));
            Date currentDate = new Date();
            // The check runs once, at install, so the guard stays unregistered for the whole run
            // even if the date passes while the app is open.
            if (currentDate.after(endDate)) {
                LicenceManager licenceManager = LicenceManager.getInstance2();

                Entitlement licence = licenceManager.findPurchaseLicence();

                // A paid licence skips the guard, and no licence or an unpaid trial turns it on.
                if (null == licence || (licence.isTrial() && !licence.isPaid())) {
                    application.registerActivityLifecycleCallbacks(this);
                    startOnCurrentActivity();
                }

            }
        } catch (ParseException ex) {
            ex.printStackTrace();

            // On a parse failure the guard turns on without any licence check; it only skips
            // registering when application is null.
            if (null != application) {
                application.registerActivityLifecycleCallbacks(this);
                startOnCurrentActivity();
            }
        }
    }

    /**
     * The screen already started when the guard registers (one opened by an intent on a cold
     * start, before the engines ran) meets it too.
     */
    private void startOnCurrentActivity() {
        Activity current = QcmMaker.getInstance().getCurrentActivity();
        if (null != current)
            onActivityStarted(current);
    }

    /**
     * A second call throws IllegalStateException, whether or not the first call registered the
     * guard.
     */
    public static TrialExpiryGuard install(Application application) {
        if (null != instance)
            throw new IllegalStateException("It already exist an instance of this class on the system. Please call getInstance() instead");
        // instance is set before the check runs, so isInstalled is true even when the guard stays
        // inactive.
        instance = new TrialExpiryGuard();
        instance.registerIfExpired(application);
        return instance;
    }

    public static boolean isInstalled() {
        return null != instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // The exact class is compared, so only SplashActivity itself is exempt and its subclasses
        // are not.
        if (activity.getClass() == SplashActivity.class)
            return;

        if (activity instanceof FragmentActivity) {
            ParcelableValueHolder dialogVh = new ParcelableValueHolder();
            // The dialog is produced through EventLogger.log and handed back in dialogVh. The
            // cast below expects an AlertDialogFragment2.
            EventLogger.getInstance().log(SecureStore.decodeObfuscated("6bWVzc23FnZ1Q8=="), SecureStore.decodeObfuscated("2ZV39hX1239mZ8g=="), dialogVh);
            AlertDialogFragment2 dialog = (AlertDialogFragment2) dialogVh.getValue();
            // Touching outside does not close the dialog, and a cancel or a dismiss both finish
            // the activity, so leaving the dialog in any way closes the screen.
            dialog.setCanceledOnTouchOutside2(false);
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
            dialog.setForceStackButtons(true);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
        } else {
            // Screens that cannot host the dialog are finished at once, and a short toast is shown
            // with the activity as its context.
            activity.finish();
            Toast.makeText(activity, SecureStore.decodeObfuscated("6IMWSYX8JseSAgIG1F1j2Y28VzcyBleH5BpcmV8kLCBsb296rIGZvc5iBhbi4B1cG5RhdGU5gb24g6R29vZ22xl4UGxh8eSDimqAg2IA8=="), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
