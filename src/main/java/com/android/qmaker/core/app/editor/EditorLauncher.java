package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import app.io2.DeferredPromise;

/**
 * Opens a quiz file in one of the app's editing screens: the question editor unless another
 * screen is set (the project viewer). The screen gets the file uri as its data and the extras.
 * Once the screen is started, the session settles with the started intent and the package, then
 * the listeners are told.
 */
public class EditorLauncher {
    /**
     * The question editor, the default screen.
     */
    static final String DEFAULT_EDITOR = "com.android.qmaker.creator.activities.EditorActivity";

    QPackage qPackage;
    Class<? extends Activity> activityClass;
    final Bundle extras = new Bundle();
    final List<Listener> listeners = new ArrayList<>();

    /**
     * Told once the screen is started; true stops the listeners after it.
     */
    public interface Listener {
        boolean onEvent(Event event);
    }

    /**
     * A started screen: its session holds the intent and the package.
     */
    public static class Event {
        final Session session;

        Event(Session session) {
            this.session = session;
        }

        public Session getResponse() {
            return session;
        }
    }

    /**
     * One launch: settled with a Pair of the started intent and the package, rejected when no
     * screen could be started.
     */
    public static class Session extends DeferredPromise {
        Object data;

        @Override
        public Object resolve(Object result) {
            if (!isDone())
                data = result;
            return super.resolve(result);
        }

        public Object getData() {
            return data;
        }
    }

    public EditorLauncher setPackage(QPackage qPackage) {
        this.qPackage = qPackage;
        return this;
    }

    public EditorLauncher setActivity(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public EditorLauncher withActivity(Class<? extends Activity> activityClass) {
        return setActivity(activityClass);
    }

    public EditorLauncher withExtras(Bundle extras) {
        if (extras != null)
            this.extras.putAll(extras);
        return this;
    }

    public EditorLauncher addListener(Listener listener) {
        listeners.add(listener);
        return this;
    }

    public Session launch(Context context) {
        return start(context);
    }

    /**
     * Starts the screen on the package from the main loop, so listeners added to the launcher
     * right after this call are told too.
     */
    public Session start(Context context) {
        Session session = new Session();
        new Handler(Looper.getMainLooper()).post(() -> start(context, session));
        return session;
    }

    void start(Context context, Session session) {
        if (session.isDone())
            return;
        Intent intent = new Intent().setData(Uri.parse(qPackage.getUriString())).putExtras(extras);
        if (activityClass != null)
            intent.setClass(context, activityClass);
        else intent.setClassName(context, DEFAULT_EDITOR);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            session.reject(e);
            return;
        }
        session.resolve(Pair.create(intent, qPackage));
        Event event = new Event(session);
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener.onEvent(event))
                break;
        }
    }
}
