/*
 * Builds, in code and with no layout resource, a popup holding a message and one button, and shows
 * it at the bottom of the activity's window. Tapping the button runs the action first and then
 * closes the popup. Touching outside also closes it, and either way a given dismiss listener is
 * told, with the popup.
 */
package app.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A message with one action, shown at the bottom of the screen until the action is taken or the
 * popup is touched away; the dismiss listener hears either end.
 */
public final class ActionPopup {

    private ActionPopup() {}

    public interface DismissListener {
        void onDismiss(PopupWindow popupWindow);
    }

    public static void show(Activity activity, String message, String actionLabel, View.OnClickListener actionListener, DismissListener dismissListener) {
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_VERTICAL);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        // Width zero with weight one lets the message fill what the button leaves.
        content.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button actionButton = new Button(activity);
        actionButton.setText(actionLabel);
        content.addView(actionButton);

        // Focusable, so outside touches and the back key can close it.
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        actionButton.setOnClickListener(v -> {
            if (actionListener != null) actionListener.onClick(v);
            popup.dismiss();
        });
        if (dismissListener != null)
            popup.setOnDismissListener(() -> dismissListener.onDismiss(popup));
        // Anchored to the decor view, so it spans the window's bottom edge.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
