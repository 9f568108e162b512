/*
 * Applies the language chosen from the activity's language menu. The returned string is shown on
 * the row unchanged, stored on the config and saved asynchronously.
 */
package com.solrozo.qcm.activities;

class LanguageCallback implements callbacks.ResultCallback2
{
    private final com.solrozo.qcm.activities.LanguageClick click;

    LanguageCallback(com.solrozo.qcm.activities.LanguageClick click)
    {
        this.click = click;
    }

    public void applyLanguage(String result)
    {
        click.row.valueView.setText(result);
        click.config.setLanguage(result);
        click.listener.activity.saveAsync();
    }

    @Override
    public void onComplete(Object result)
    {
        applyLanguage((String) result);
    }
}
