package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quasatro.core.io.QPackage;

import promise.Promise;

/**
 * Builds the opening of a package in an editing screen, told once the screen is started.
 * EditorLauncher is the builder.
 */
public interface EditorBuilder {

    EditorBuilder setActivity(Class<? extends Activity> activityClass);

    EditorBuilder activity(Class<? extends Activity> activityClass);

    EditorBuilder forPackage(QPackage qPackage);

    /**
     * Told once the screen is started; true stops the listeners after it.
     */
    EditorBuilder onLaunch(OnLaunchListener listener);

    EditorBuilder setCallback(OnLaunchListener listener);

    Promise launch(Context context);

    Handle start(Context context);

    interface OnLaunchListener {
        boolean onLaunched(EditorResult result);
    }

    /**
     * A started screen: the intent that started it and the package it opened.
     */
    interface Result {
        Intent getIntent();

        QPackage getPackage();
    }

    /**
     * A started screen, with the request that started it.
     */
    class EditorResult implements Result {
        final EditorLauncher request;
        final Intent intent;
        final QPackage qPackage;

        public EditorResult(EditorLauncher request, Intent intent, QPackage qPackage) {
            this.request = request;
            this.intent = intent;
            this.qPackage = qPackage;
        }

        public EditorLauncher getRequest() {
            return request;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        @Override
        public QPackage getPackage() {
            return qPackage;
        }
    }

    /**
     * The running opening: cancelling it stops a start not done yet.
     */
    abstract class Handle extends processing.Promise<Object> {
    }
}
