package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.io2.DeferredPromise;
import contracts.KeyResolver;
import data.DataManager;
import promise.Promise;

/**
 * Opens a quiz file in one of the app's editing screens: the question editor unless another
 * screen is set (the project viewer). The screen gets the file uri as its data and the extras.
 * The file is given as a package, an uri, or the id of a known package; without any, the package
 * of the editing screen it is started from. The app's editor hooks may hold the start first. Once
 * the screen is started, the session settles with the started intent and the package, then the
 * listeners are told.
 */
public class EditorLauncher implements EditorRequest, EditorBuilder {
    /**
     * The question editor, the default screen.
     */
    static final String DEFAULT_EDITOR = "com.android.qmaker.creator.activities.EditorActivity";
    /**
     * Extras the editing screens read: the file's passwords and the section to add questions to.
     */
    public static final String EXTRA_USER_PASSWORD = "userPassword";
    public static final String EXTRA_OWNER_PASSWORD = "ownerPassword";
    public static final String EXTRA_SECTION = "section";

    QPackage qPackage;
    Class<? extends Activity> activityClass;
    ComponentName component;
    Uri uri;
    String id;
    int flags;
    KeyResolver ownerKeyProvider, userKeyProvider;
    Activity screen;
    final Bundle extras = new Bundle();
    final List<Listener> listeners = new ArrayList<>();
    final List<OnLaunchListener> launchListeners = new ArrayList<>();

    /**
     * Told once the screen is started; true stops the listeners after it.
     */
    public interface Listener {
        boolean onEvent(Event event);
    }

    /**
     * Told how a launch goes: once started, then the intent that started the screen, or why it
     * could not start.
     */
    public interface Callback {
        void onStarted();

        void onProgress(int status);

        void onSuccess(Object data);

        void onError(Throwable error);

        void onFailed(Throwable failure);

        void onCanceled();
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
     * screen could be started. It is settled by its launcher, on the main thread.
     */
    public static class Session extends Handle {
        Object data;

        public Object resolve(Object result) {
            if (!isDone())
                data = result;
            notifySucceed(result);
            return result;
        }

        public void reject(Throwable error) {
            notifyError(error);
        }

        public Object getData() {
            return data;
        }

        /**
         * The listener gets the intent that started the screen.
         */
        public Session onResult(Promise.PromiseListener<Intent> listener) {
            onSuccess(result -> listener.onPromise((Intent) ((Pair) result).first));
            return this;
        }

        /**
         * The listener gets whether the screen was started, once the launch is over.
         */
        public Session onComplete(Promise.PromiseListener<Boolean> listener) {
            onFinally(result -> listener.onPromise(result.getState() == STATE_SUCCEEDED));
            onCancel(ignored -> listener.onPromise(Boolean.FALSE));
            return this;
        }

        /**
         * Never run by an executor: the launcher settles the session.
         */
        @Override
        protected void onExecute(PromiseArgs args) {
            throw new IllegalStateException("An editor session is settled by its launcher");
        }
    }

    public EditorLauncher setPackage(QPackage qPackage) {
        this.qPackage = qPackage;
        return this;
    }

    public EditorLauncher forPackage(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public EditorLauncher withPackage(QPackage qPackage) {
        return setPackage(qPackage);
    }

    public EditorLauncher setTarget(QPackage qPackage) {
        return setPackage(qPackage);
    }

    /**
     * The package of that id known to the app (its first copy), read when the launch starts.
     */
    public EditorLauncher withId(String id) {
        this.id = id;
        return this;
    }

    /**
     * The id of the package opened.
     */
    public String getId() {
        if (id != null)
            return id;
        return qPackage instanceof QcmFile ? ((QcmFile) qPackage).getId() : null;
    }

    public EditorLauncher setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public EditorLauncher setSourceUri(Uri uri) {
        return setUri(uri);
    }

    public EditorLauncher setSourceUriString(String uri) {
        return setUri(uri == null ? null : Uri.parse(uri));
    }

    /**
     * A file path or an uri string.
     */
    public EditorLauncher withPath(String path) {
        if (path == null)
            return setUri(null);
        return setUri(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
    }

    public EditorLauncher setActivity(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        this.component = null;
        return this;
    }

    public EditorLauncher withActivity(Class<? extends Activity> activityClass) {
        return setActivity(activityClass);
    }

    public EditorLauncher activity(Class<? extends Activity> activityClass) {
        return setActivity(activityClass);
    }

    public EditorLauncher forActivity(Class<? extends Activity> activityClass) {
        return setActivity(activityClass);
    }

    public EditorLauncher withTarget(Class<? extends Activity> activityClass) {
        return setActivity(activityClass);
    }

    /**
     * Back to the question editor.
     */
    public EditorLauncher useDefaultEditor() {
        this.activityClass = null;
        this.component = null;
        return this;
    }

    /**
     * The screen, by component (another entry point of the app).
     */
    public EditorLauncher setComponent(ComponentName component) {
        this.component = component;
        this.activityClass = null;
        return this;
    }

    public EditorLauncher withExtras(Bundle extras) {
        if (extras != null)
            this.extras.putAll(extras);
        return this;
    }

    public EditorLauncher withArgs(Bundle args) {
        return withExtras(args);
    }

    public EditorLauncher setExtras(Bundle extras) {
        return withExtras(extras);
    }

    public EditorLauncher putExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public EditorLauncher addFlags(int flags) {
        this.flags |= flags;
        return this;
    }

    /**
     * The section the questions are added to.
     */
    public EditorLauncher setSection(String section) {
        return putExtra(EXTRA_SECTION, section);
    }

    /**
     * Gives the owner password of the package, passed to the screen.
     */
    public EditorLauncher setOwnerKeyProvider(KeyResolver provider) {
        this.ownerKeyProvider = provider;
        return this;
    }

    /**
     * Gives the user (encryption) password of the package, passed to the screen.
     */
    public EditorLauncher setUserKeyProvider(KeyResolver provider) {
        this.userKeyProvider = provider;
        return this;
    }

    /**
     * The screen the request comes from.
     */
    public EditorLauncher withScreen(Activity screen) {
        this.screen = screen;
        return this;
    }

    public EditorLauncher addListener(Listener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public EditorLauncher onLaunch(OnLaunchListener listener) {
        if (listener != null)
            launchListeners.add(listener);
        return this;
    }

    @Override
    public EditorLauncher setCallback(OnLaunchListener listener) {
        return onLaunch(listener);
    }

    /**
     * The packages not to open from the request's screen: those that cannot be written back (not
     * a file nor a content uri) and the one the screen already edits.
     */
    public Filter build() {
        final String edited = screen instanceof EditorContext && ((EditorContext) screen).getQPackage() != null
                ? ((EditorContext) screen).getQPackage().getUriString() : null;
        return uriString -> {
            if (uriString == null || uriString.equals(edited))
                return true;
            String scheme = Uri.parse(uriString).getScheme();
            return scheme != null && !"file".equals(scheme) && !"content".equals(scheme);
        };
    }

    @Override
    public Session launch(Context context) {
        return start(context);
    }

    public Session open(Context context) {
        return start(context);
    }

    public Session withContext(Context context) {
        return start(context);
    }

    /**
     * Starts the screen; the promise gives the intent that started it.
     */
    public Promise withHost(Context context) {
        final DeferredPromise result = new DeferredPromise();
        start(context).onSuccess(pair -> result.resolve(((Pair) pair).first))
                .onError(error -> result.reject(error))
                .onCancel(ignored -> result.cancel());
        return result;
    }

    /**
     * Starts the screen on the package from the main loop, so listeners added to the launcher
     * right after this call are told too.
     */
    @Override
    public Session start(Context context) {
        Session session = new Session();
        new Handler(Looper.getMainLooper()).post(() -> start(context, session));
        return session;
    }

    QPackage resolvePackage(Context context) {
        if (qPackage == null && id != null) {
            List<QPackage> found = DataManager.getInstance().getPackagesById(id);
            if (!found.isEmpty())
                qPackage = found.get(0);
        }
        if (qPackage == null && uri == null && context instanceof EditorContext)
            qPackage = ((EditorContext) context).getQPackage();
        return qPackage;
    }

    void start(Context context, Session session) {
        if (session.isDone())
            return;
        QPackage target = resolvePackage(context);
        Uri data = uri != null ? uri : target != null ? Uri.parse(target.getUriString()) : null;
        if (data == null) {
            session.reject(new IllegalArgumentException("No package to open" + (id != null ? " with id " + id : "")));
            return;
        }
        Intent intent = new Intent().setData(data).putExtras(extras).addFlags(flags);
        if (target != null) {
            if (ownerKeyProvider != null)
                intent.putExtra(EXTRA_OWNER_PASSWORD, ownerKeyProvider.resolve(target));
            if (userKeyProvider != null)
                intent.putExtra(EXTRA_USER_PASSWORD, userKeyProvider.resolve(target));
        }
        if (component != null)
            intent.setComponent(component);
        else if (activityClass != null)
            intent.setClass(context, activityClass);
        else intent.setClassName(context, DEFAULT_EDITOR);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EditorHooks.Session hookSession = new EditorHooks.Session(target, data.toString(), activityClass, session);
        if (isReadOnly(data)) {
            Throwable error = new EditorHooks.RestrictedAccessException(target);
            EditorHooks.dispatchError(hookSession, error);
            session.reject(error);
            return;
        }
        EditorHooks.dispatchBeforeStart(new EditorHooks.Request(intent, hookSession,
                () -> proceed(context, intent, target, session, hookSession)));
    }

    /**
     * A file the app cannot write to.
     */
    static boolean isReadOnly(Uri data) {
        if (!"file".equals(data.getScheme()) || data.getPath() == null)
            return false;
        File file = new File(data.getPath());
        return file.exists() && !file.canWrite();
    }

    void proceed(Context context, Intent intent, QPackage target, Session session, EditorHooks.Session hookSession) {
        if (session.isDone())
            return;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            EditorHooks.dispatchError(hookSession, e);
            session.reject(e);
            return;
        }
        session.resolve(Pair.create(intent, target));
        Event event = new Event(session);
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener.onEvent(event))
                break;
        }
        Class<?> started = activityClass;
        if (started == null && intent.getComponent() != null) {
            try {
                started = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                started = null;
            }
        }
        EditorRegistry.dispatch(new EditorRegistry.Event(intent, target, started));
        EditorResult result = new EditorResult(this, intent, target);
        for (OnLaunchListener listener : new ArrayList<>(launchListeners)) {
            if (listener.onLaunched(result))
                break;
        }
    }
}
