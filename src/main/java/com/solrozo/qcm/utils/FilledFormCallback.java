/*
 * Finishes the survey agreement flow after the form dialog that FormCallback opens. It adds the
 * filled form's contents to the bundle gathered in the identity step, shows a form-submitted
 * toast, and plays the survey with the settings, originator and key held by that FormCallback.
 */
package com.solrozo.qcm.utils;

import callbacks.ResultCallback2;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;

import app.resources3.StringResources;

class FilledFormCallback implements ResultCallback2<Form> {
    final FormCallback formCallback;
    final Bundle bundle;
    /**
     * result is the identity-step bundle, kept by reference and filled in onComplete.
     */
    FilledFormCallback(FormCallback formCallback, Bundle result) {
        this.formCallback = formCallback;
        bundle = result;
    }

    @Override
    public void onComplete(Form form) {
        this.bundle.putAll(form.getContentMap());

        ToastUtils
                .makeToastFromResource(
                        this.formCallback.context,
                        StringResources.formSubmitted,
                        Toast.LENGTH_SHORT)
                .show();
        PackagePlayer.playSurvey(this.formCallback.context,
                this.formCallback.survey,
                this.formCallback.originator,
                this.formCallback.playSettings,
                this.formCallback.key, this.bundle);
    }
}
