package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Intent;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import promise.Promise;

/**
 * What the app does around the opening of a package in an editing screen: listeners may hold a
 * start (to check or ask something first) and proceed with it later, and are told when it fails.
 */
public final class EditorHooks {

    static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    static final List<Integer> priorities = new ArrayList<>();

    private EditorHooks() {
    }

    public static void addListener(Listener listener) {
        addListener(listener, Integer.MAX_VALUE);
    }

    /**
     * Listeners of a lower priority number are asked first.
     */
    public static synchronized void addListener(Listener listener, int priority) {
        if (listener == null || listeners.contains(listener))
            return;
        int at = 0;
        while (at < priorities.size() && priorities.get(at) <= priority)
            at++;
        listeners.add(at, listener);
        priorities.add(at, priority);
    }

    public interface Listener {
        /**
         * True holds the start: the listener calls request.proceed() when it may go on.
         */
        boolean onBeforeStart(Request request);

        /**
         * The start failed; true when the listener handled the error.
         */
        default boolean onError(Session session, Throwable error) {
            return false;
        }
    }

    /**
     * Asks the listeners; the start goes on at once when none holds it.
     */
    static void dispatchBeforeStart(Request request) {
        for (Listener listener : listeners) {
            if (listener.onBeforeStart(request))
                return;
        }
        request.proceed();
    }

    static boolean dispatchError(Session session, Throwable error) {
        for (Listener listener : listeners) {
            if (listener.onError(session, error))
                return true;
        }
        return false;
    }

    /**
     * A start waiting for its listeners: the intent may still be changed before it proceeds.
     */
    public static class Request {
        final Intent intent;
        final Session session;
        final Runnable action;
        boolean proceeded;

        Request(Intent intent, Session session, Runnable action) {
            this.intent = intent;
            this.session = session;
            this.action = action;
        }

        public Intent intent() {
            return intent;
        }

        public Session session() {
            return session;
        }

        /**
         * The screen the intent starts, or null when it names none of this app's classes.
         */
        public Class<?> getTargetClass() {
            if (intent.getComponent() == null)
                return session.targetClass;
            try {
                return Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                return session.targetClass;
            }
        }

        /**
         * Starts the screen (once).
         */
        public void proceed() {
            synchronized (this) {
                if (proceeded)
                    return;
                proceeded = true;
            }
            action.run();
        }
    }

    /**
     * The opening of a package: its package, uri, target screen and the launch's promise. It can
     * save the package and open other sessions on it.
     */
    public static class Session implements EditorSession.Binder {
        final QPackage qPackage;
        final String uriString;
        final Class<?> targetClass;
        final EditorLauncher.Session promise;
        EditorSession lastEditor;

        Session(QPackage qPackage, String uriString, Class<?> targetClass, EditorLauncher.Session promise) {
            this.qPackage = qPackage;
            this.uriString = uriString;
            this.targetClass = targetClass;
            this.promise = promise;
        }

        @SuppressWarnings("unchecked")
        public <T extends QPackage> T qPackage() {
            return (T) qPackage;
        }

        public String uriString() {
            return uriString;
        }

        public Class<?> targetClass() {
            return targetClass;
        }

        public EditorLauncher.Session promise() {
            return promise;
        }

        /**
         * Writes the package back to its source.
         */
        public void save() throws IOException {
            if (!(qPackage instanceof QcmFile))
                throw new IOException("This package cannot be saved: " + uriString);
            ((QcmFile) qPackage).save();
        }

        @Override
        public QcmFile getQcmFile() {
            return qPackage instanceof QcmFile ? (QcmFile) qPackage : null;
        }

        @Override
        public EditorSession createEditor() {
            EditorSession editor = new EditorSession();
            if (qPackage != null)
                editor.setPackage(qPackage);
            lastEditor = editor;
            return editor;
        }

        @Override
        public Promise getResultPromise() {
            EditorSession editor = lastEditor != null ? lastEditor : createEditor();
            lastEditor = null;
            Activity current = QcmMaker.getInstance().getCurrentActivity();
            return editor.withHost(current != null ? current : QcmMaker.getInstance());
        }
    }

    /**
     * The package cannot be written where it is (read-only place): it may be edited as a copy.
     */
    public static class RestrictedAccessException extends EditorSession.State {
        public RestrictedAccessException(QPackage target) {
            super(target, "The package can't be written where it is: " + (target == null ? null : target.getUriString()));
        }
    }
}
