package play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.io2.DeferredPromise;
import app.io2.ProcessPromise;
import contracts.KeyResolver;
import promise.Promise;

/**
 * Opens a package in one of the app's screens (the previewer, the exam or the quiz player): the
 * screen gets the package uri as its data, the extras, and the password under "userPassword" when
 * a key provider gives one. A package given by uri is read first, off the main thread.
 */
public class PlayRequest {
    static final List<LaunchListener> LISTENERS = new CopyOnWriteArrayList<>();

    QPackage qPackage;
    Uri uri;
    Class<? extends Activity> activityClass;
    Mode mode;
    final Bundle extras = new Bundle();
    KeyResolver keyProvider;
    final List<LaunchListener> launchListeners = new ArrayList<>();
    ErrorListener errorListener;

    public enum Mode {
        PREVIEWER
    }

    /**
     * Why a request could not open its screen.
     */
    public enum PlayError {
        UNREADABLE_PACKAGE, NO_SCREEN
    }

    /**
     * Told of a launch before its screen starts; it may change the launch's intent. True stops
     * the listeners after it.
     */
    public interface LaunchListener {
        boolean onLaunch(Launch launch);
    }

    /**
     * Told of a failure; true when it has told the user itself.
     */
    public interface ErrorListener {
        boolean onError(PlayError error, Throwable e);
    }

    /**
     * One launch of a request: its package and the intent that starts the screen.
     */
    public static class Launch {
        final PlayRequest target;
        final QPackage qPackage;
        final Intent intent;
        final List<Runnable> afterStart = new ArrayList<>();
        boolean cancelled;

        Launch(PlayRequest target, QPackage qPackage, Intent intent) {
            this.target = target;
            this.qPackage = qPackage;
            this.intent = intent;
        }

        public PlayRequest getTarget() {
            return target;
        }

        public QPackage getPackage() {
            return qPackage;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * The screen is not started.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Runs once the screen has been started.
         */
        public void post(Runnable runnable) {
            afterStart.add(runnable);
        }
    }

    /**
     * Told of every launch of every request.
     */
    public static void register(LaunchListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregister(LaunchListener listener) {
        LISTENERS.remove(listener);
    }

    public PlayRequest setPackage(QPackage qPackage) {
        this.qPackage = qPackage;
        return this;
    }

    /**
     * The package to read and open, when it is not given itself.
     */
    public PlayRequest setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public PlayRequest setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public PlayRequest setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public PlayRequest putExtras(Bundle extras) {
        if (extras != null)
            this.extras.putAll(extras);
        return this;
    }

    /**
     * Same as {@link #putExtras(Bundle)} for the package layer's bundle (values converted as
     * AppUtils.toAndroidBundle does); null adds nothing.
     */
    public PlayRequest putExtras(com.quasatro.core.utils.Bundle extras) {
        if (extras != null)
            this.extras.putAll(app.io2.AppUtils.toAndroidBundle(extras));
        return this;
    }

    public PlayRequest setKeyProvider(KeyResolver keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public PlayRequest addLaunchListener(LaunchListener listener) {
        launchListeners.add(listener);
        return this;
    }

    public PlayRequest setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    public QPackage getPackage() {
        return qPackage;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Starts the screen; the promise gets the Launch once it is started. A given package starts
     * at once, one given by uri once it is read.
     */
    public Promise launch(Context context) {
        DeferredPromise result = new DeferredPromise();
        if (qPackage != null) {
            start(context, qPackage, result);
        } else if (uri == null) {
            fail(PlayError.UNREADABLE_PACKAGE, new java.io.FileNotFoundException("No package with id " + packageId), result);
        } else {
            String location = uri.toString();
            ProcessPromise.fromCallable(() -> Quasatro.read(location))
                    .thenOn(read -> new Handler(Looper.getMainLooper()).post(() -> start(context, (QPackage) read, result)))
                    .onError(e -> fail(PlayError.UNREADABLE_PACKAGE, e, result));
        }
        return result;
    }

    void start(Context context, QPackage qPackage, DeferredPromise result) {
        this.qPackage = qPackage;
        // A package given by uri is opened at that uri (a reader's own scheme included).
        Intent intent = new Intent(context, activityClass).setData(uri != null ? uri : Uri.parse(qPackage.getUriString())).putExtras(extras);
        String key = keyProvider == null ? null : keyProvider.resolve(qPackage);
        if (key != null)
            intent.putExtra("userPassword", key);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Launch launch = new Launch(this, qPackage, intent);
        List<LaunchListener> listeners = new ArrayList<>(launchListeners);
        listeners.addAll(LISTENERS);
        for (LaunchListener listener : listeners) {
            if (listener.onLaunch(launch))
                break;
        }
        if (launch.cancelled) {
            result.cancel();
            return;
        }
        try {
            context.startActivity(launch.intent);
        } catch (ActivityNotFoundException e) {
            fail(PlayError.NO_SCREEN, e, result);
            return;
        }
        for (Runnable runnable : launch.afterStart)
            runnable.run();
        result.resolve(launch);
    }

    void fail(PlayError error, Throwable e, DeferredPromise result) {
        if (errorListener != null)
            errorListener.onError(error, e);
        result.reject(e);
    }

    /**
     * The id given to {@link #withId(String)}, kept for the error when no file has it.
     */
    String packageId;

    /**
     * Plays the package indexed under that id (its first known file); the launch fails as
     * UNREADABLE_PACKAGE when no file has it.
     */
    public PlayRequest withId(String id) {
        packageId = id;
        List<String> uris = data.DataManager.getInstance().getUrisById(id);
        uri = uris.isEmpty() ? null : Uri.parse(uris.get(0));
        return this;
    }

    /**
     * Starts the screen as launch(context) does and tells the callback: onSuccess gets the intent
     * that started it.
     */
    public Promise launch(Context context, com.android.qmaker.core.app.editor.EditorLauncher.Callback callback) {
        callback.onStarted();
        return launch(context)
                .onSuccess(launch -> callback.onSuccess(((Launch) launch).getIntent()))
                .onError(callback::onError)
                .onCancel(nothing -> callback.onCanceled());
    }
}
