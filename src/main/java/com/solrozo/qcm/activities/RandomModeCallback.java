/*
 * Applies the random-mode choice. It updates the row and config and saves, then keeps a
 * max-random-questions entry tagged "maxRandom" at index 2 of the adapter's property list while
 * random mode is on and removes it when random mode is turned off.
 */
package com.solrozo.qcm.activities;

import com.android.qmaker.core.entities.Property;

import app.resources3.StringResources;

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
            // Puts the per-session limit entry at index 2, tagged "maxRandom" so it can be
            // recognised later; an existing tagged entry there is replaced, otherwise it is inserted.
            Property maxRandom =
                    Property.create(click.listener.activity.getString(StringResources.maxRandomQuestions),
                            click.config.getMaxQuestionCountPerSession() + "",
                            "maxRandom");
            // The list must hold at least three entries here, because get(2) throws
            // IndexOutOfBoundsException otherwise.
            if ("maxRandom"
                    .equals(((Property) click.listener.holder.getAdapter().getProperties().get(2))
                            .getExtra()))
            {
                // Replacing rather than inserting keeps a single entry when random mode is enabled
                // twice in a row.
                click.listener.holder.getAdapter().getProperties().set(2, maxRandom);
            } else
            {
                click.listener.holder.getAdapter().getProperties().add(2, maxRandom);
            }
        } else if ("maxRandom"
                .equals(((Property) click.listener.holder.getAdapter().getProperties().get(2))
                        .getExtra())
        )
        {
            // Only a tagged entry is removed, so turning random mode off when no entry exists
            // leaves the list unchanged.
            click.listener.holder.getAdapter().getProperties().remove(2);
        }
    }

    @Override
    public void onComplete(Object result)
    {
        applyRandomMode((Boolean) result);
    }
}
