/*
 * Receives the identity dialog result when a survey needs agreement before play, and first clears
 * the survey's stored agreement flag. If the form is complete, it plays the survey at once with
 * the survey form's contents merged into the identity result. If the form still has empty fields,
 * it opens the form dialog and hands the rest to FilledFormCallback, which plays the survey once
 * the form is filled.
 */
package com.solrozo.qcm.utils;

import callbacks.ResultCallback2;

import app.io2.ParcelableValueHolder;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Survey;

import app.resources3.StringResources;

import surveys.FormDialogs;

class FormCallback implements ResultCallback2<Bundle> {
    /**
     * Player-settings key whose boolean is set to false as soon as the identity step completes.
     */
    final String agreementKey;
    final Form form;
    final Context context;
    /**
     * Read as a Boolean when the form dialog opens and passed to it.
     */
    final ParcelableValueHolder hideNextTime;
    final Survey survey;
    final String originator;
    final String playSettings;
    final String key;
    FormCallback(String agreementKey, Form form, Context context,
            ParcelableValueHolder hideNextTime, Survey survey,
            String originator, String playSettings, String key) {
        this.agreementKey = agreementKey;
        this.form = form;
        this.context = context;
        this.hideNextTime = hideNextTime;
        this.survey = survey;
        this.originator = originator;
        this.playSettings = playSettings;
        this.key = key;
    }

    @Override
    public void onComplete(Bundle pResult) {
        // result is the same bundle as pResult, so merged fields land in the caller's bundle.
        Bundle result = pResult;
        PackagePlayer.getPlayerSettings().putBoolean(agreementKey, false);


        // A null form counts as complete, so the survey plays with the identity result alone.
        if (form == null || !form.hasEmptyFields()) {
            ToastUtils
                    .makeToastFromResource(
                            context,
                            StringResources.formSubmitted,
                            Toast.LENGTH_SHORT)
                    .show();
            // The form's contents are merged only when it has some, so an empty form leaves result
            // unchanged.
            if (form != null && !form.isEmpty())
                result.putAll(form.getContentMap());
            PackagePlayer.playSurvey(context, survey, originator,
                    playSettings, key, result);
        } else
            FormDialogs.showFormDialog((FragmentActivity) context, form,
                    hideNextTime.getAs(Boolean.class),
                    new FilledFormCallback(this,
                            result));
    }
}
