/*
 * Handles the help link in the duration picker. A tap shows a short toast, logs an analytics event
 * and opens the sanitized game-mode help text in MarkdownActivity, while a long press does
 * nothing.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;
import app.resources3.StringResources;
import links.LinkDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

class MoreInfoLinkListener implements LinkDialog.LinkClickListener
{
    private final DurationClick click;

    MoreInfoLinkListener(DurationClick click)
    {
        this.click = click;
    }

    @Override
    public void onLinkClicked(String url, LinkDialog.LinkType type, String text)
    {
        ToastUtils.makeToastFromResource(click.listener.activity, StringResources.gameModeHelpToast, Toast.LENGTH_SHORT).show();
        // The event name is a fixed string, so every tap on the link is counted under the same
        // event.
        QcmMaker.getAnalytics().logSimpleEvent("project_more_about_game_mode");
        MarkdownActivity.startWithString(click.listener.activity,
                QcmMaker.sanitizeText(click.listener.activity.getString(StringResources.gameModeHelp)));
    }

    @Override
    public void onLongClick(String url)
    {
    }
}
