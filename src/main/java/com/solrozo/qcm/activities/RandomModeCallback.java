package com.solrozo.qcm.activities;

import com.android.qmaker.core.entities.Property;

import app.resources3.StringResources;

/**
 * Result of the random-mode popup; it also keeps the max-random entry in the summary properties in
 * step.
 */
class RandomModeCallback implements callbacks.ResultCallback2
{
    private final RandomModeClick click;

    RandomModeCallback(RandomModeClick click)
    {
        this.click = click;
    }

    public void applyRandomMode(Boolean result)
    {
        click.row.valueView.setText(result ? StringResources.enabled : StringResources.disabled);
        click.config.setRandomEnable(result);
        click.listener.activity.saveAsync();
        if (result)
        {
            // Overwrites index 2 with the per-session limit entry, tagged "maxRandom" so it can be
            // recognised later.
            click.listener.holder.getAdapter().getProperties().set(2,
                    Property.create(click.listener.activity.getString(StringResources.maxRandomQuestions),
                            click.config.getMaxQuestionCountPerSession() + "",
                            "maxRandom"));
        } else if ("maxRandom"
                .equals(((Property) click.listener.holder.getAdapter().getProperties().get(2))
                        .getExtra())
        )
        {
            // Only removes index 2 when it carries the "maxRandom" tag; any other property there
            // is left alone.
            click.listener.holder.getAdapter().getProperties().remove(2);
        }
    }

    @Override
    public void onComplete(Object result)
    {
        applyRandomMode((Boolean) result);
    }
}
