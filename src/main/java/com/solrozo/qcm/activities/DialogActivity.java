/*
 * Shows an AlertDialogFragment2 from its own activity, so a dialog can be displayed from any
 * Context or Fragment, optionally for a result. The static launch methods store a Provider in the
 * static pendingProvider and start DialogActivity. onCreate asks that provider for the dialog,
 * passing this activity, shows it, and finishes the activity when the dialog is dismissed. Because
 * the provider is a single static field, a second launch before the first onCreate replaces the
 * pending dialog. register lets a dialog shown by another activity be moved here when its owner
 * finishes.
 */
package com.solrozo.qcm.activities;

import app.dialog.AlertDialogFragment2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quasatro.core.interfaces.Provider;

public class DialogActivity extends AppCompatActivity {

    /**
     * Set by launchDialog, read in onCreate, and cleared in onDestroy only when the activity is
     * finishing.
     */
    static Provider pendingProvider;
    static DialogActivity currentInstance;


    /**
     * Returns false when the caller or provider is null, or when no Context can be taken from the
     * caller (a Fragment whose getContext() is null). The provider is stored before the context
     * check.
     */
    public static boolean launchDialog(Object caller, Provider provider, Integer requestCode) {
        if (caller != null
                && provider != null) {
            pendingProvider = provider;
        } else {
            return false;
        }

        Context context = null;
        if (caller instanceof Context) {
            context = (Context) caller;
        } else if (caller instanceof Fragment) {
            context = ((Fragment) caller).getContext();
        }

        if (context == null) {
            return false;
        }
        Intent intent = new Intent(context, DialogActivity.class);
        // With a request code and an Activity or Fragment caller, the result comes back through
        // onActivityResult. Otherwise the activity starts as a new, single-top task kept out of
        // recents, with no result.
        if ((caller instanceof Fragment || caller instanceof Activity) && requestCode != null) {
            if (caller instanceof Activity) {
                ((Activity) caller).startActivityForResult(intent, requestCode.intValue());
            } else {
                ((Fragment) caller).startActivityForResult(intent, requestCode.intValue());
            }
        } else {
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            );
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * RESULT_CANCELED is set only when the activity was started for a result.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (getCallingActivity() != null)
            setResult(RESULT_CANCELED);
    }

    /**
     * Dismissal closes the host activity together with the dialog.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private static AlertDialogFragment2 wrapDialog(final AlertDialogFragment2 dlg,
                                                   final DialogActivity activity) {
        return dlg;
    }

    private static AlertDialogFragment2 wrapFragmentDialog(final AlertDialogFragment2 dlg,
                                                           final DialogActivity activity) {
        return dlg;
    }

    public static boolean showDialog(Context context, AlertDialogFragment2 dialog) {
        return showDialogForResult(context, dialog, null);
    }

    /**
     * The provider returns the given dialog instance as it is.
     */
    public static boolean showDialogForResult(Context context, final AlertDialogFragment2 dialog, Integer requestCode) {
        return DialogActivity.showDialogWithProvider(context, new Provider<DialogActivity, AlertDialogFragment2>() {
            @Override
            public AlertDialogFragment2 get(DialogActivity activity) {
                return wrapDialog(dialog, activity);
            }
        }, requestCode);
    }

    public static boolean showDialogWithProvider(Context context, Provider provider, Integer requestCode) {
        return launchDialog(context, provider, requestCode);
    }

    public static boolean showFragmentDialog(Fragment caller, AlertDialogFragment2 dialog) {
        return showFragmentDialogForResult(caller, dialog, null);
    }

    public static boolean showFragmentDialogForResult(Fragment caller, final AlertDialogFragment2 dialog, Integer requestCode) {
        return DialogActivity.showFragmentDialogWithProvider(caller, new Provider<DialogActivity, AlertDialogFragment2>() {
            @Override
            public AlertDialogFragment2 get(DialogActivity activity) {
                return wrapFragmentDialog(dialog, activity);
            }
        }, requestCode);
    }

    public static boolean showFragmentDialogWithProvider(Fragment caller, Provider provider, Integer requestCode) {
        return launchDialog(caller, provider, requestCode);
    }

    /**
     * The dialog outlives its owner: when the owner finishes while the dialog still shows, the
     * dialog is shown again over a DialogActivity.
     */
    public static void register(FragmentActivity owner, AlertDialogFragment2 dialog) {
        // When the owner pauses because it is finishing while the dialog is showing, the dialog is
        // dismissed and re-shown from the application context. A non-Activity context with a null
        // request code takes the new-task launch path.
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onPause(LifecycleOwner lifecycleOwner) {
                if (owner.isFinishing() && dialog.isDialogShowing()) {
                    dialog.dismiss();
                    showDialog(owner.getApplicationContext(), dialog);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle state) {
        // Set before super.onCreate, so the static reference exists as early as possible in
        // creation.
        currentInstance = this;
        super.onCreate(state);

        if (pendingProvider != null) {
            try {
                AlertDialogFragment2 dialog = (AlertDialogFragment2) pendingProvider.get(this);
                // A dialog that is already showing is not shown a second time.
                if (!dialog.isDialogShowing())
                    dialog.show(getSupportFragmentManager(), "DialogActivity");

                dialog.addCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        onDialogCancelled(d);
                    }
                });
                dialog.addDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        onDialogDismissed(d);
                    }
                });
            } catch (Exception e) {
                // Any failure from the provider, the cast or showing ends the host activity.
                e.printStackTrace();
                finish();
            }
        } else {
            // No pending provider means there is nothing to show.
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a later launch does not reuse this provider; kept when the activity is only
        // recreated (after a rotation), so the new instance shows the dialog again.
        if (isFinishing())
            pendingProvider = null;
    }
}
