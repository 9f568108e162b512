package com.android.qmaker.core.app.editor;

import android.content.Intent;

import com.quasatro.core.io.QPackage;

/**
 * Listeners told of every editor launch before it starts (through the editor hooks); they may
 * post work to run once the screen is started.
 */
public final class EditRequest {

    private EditRequest() {
    }

    public interface OnLaunchListener {
        /**
         * True holds the launch.
         */
        boolean onLaunch(LaunchRequest request);
    }

    /**
     * A launch about to start.
     */
    public static class LaunchRequest {
        final EditorHooks.Request request;

        LaunchRequest(EditorHooks.Request request) {
            this.request = request;
        }

        public Intent getIntent() {
            return request.intent();
        }

        /**
         * The package opened.
         */
        public QPackage getProject() {
            return request.session().qPackage();
        }

        /**
         * Runs the work once the screen is started (not when the launch fails).
         */
        public void post(Runnable work) {
            request.session().promise().onSuccess(started -> work.run());
        }
    }

    public static void registerListener(OnLaunchListener listener) {
        EditorHooks.addListener(new EditorHooks.Listener() {
            @Override
            public boolean onBeforeStart(EditorHooks.Request request) {
                return listener.onLaunch(new LaunchRequest(request));
            }
        });
    }
}
