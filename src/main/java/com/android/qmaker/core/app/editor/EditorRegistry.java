package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.engines.QcmMaker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callbacks.ActivityLifecycleAdapter;

/**
 * Listeners told each time an editing screen has been started by the app's launchers.
 */
public final class EditorRegistry {

    static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private EditorRegistry() {
    }

    public interface Listener {
        /**
         * True when the listener handled the event: the listeners after it are not told.
         */
        boolean onEditorEvent(Event event);
    }

    public static void register(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    static void dispatch(Event event) {
        for (Listener listener : listeners) {
            if (listener.onEditorEvent(event))
                return;
        }
    }

    /**
     * An editing screen started with that intent on that package.
     */
    public static class Event {
        final Intent intent;
        final QPackage qPackage;
        final Class<?> targetClass;

        Event(Intent intent, QPackage qPackage, Class<?> targetClass) {
            this.intent = intent;
            this.qPackage = qPackage;
            this.targetClass = targetClass;
        }

        public Intent getIntent() {
            return intent;
        }

        public QPackage getPackage() {
            return qPackage;
        }

        /**
         * Closes the screen started: now when it is there, else as soon as it is created.
         */
        public void dismiss() {
            QcmMaker maker = QcmMaker.getInstance();
            if (maker == null || targetClass == null)
                return;
            Object running = maker.getActivityOfType(targetClass);
            if (running instanceof Activity) {
                ((Activity) running).finish();
                return;
            }
            maker.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (targetClass.isInstance(activity)) {
                        maker.unregisterActivityLifecycleCallbacks(this);
                        activity.finish();
                    }
                }
            });
        }
    }
}
