package tips;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short tip shown under a view for a few seconds. Tapping the tip closes it and tells the
 * listener; otherwise it goes away by itself.
 */
public class TipView {

    /**
     * Told when the user taps the tip.
     */
    public interface TipListener {
        void onTipClicked(View v);
    }

    /**
     * Shows the text under the anchor once the anchor is attached to its window, for that many
     * seconds. Nothing is shown for a null anchor.
     */
    public static void show(View anchor, int seconds, String text, TipListener listener) {
        if (anchor == null)
            return;
        anchor.post(() -> {
            if (anchor.getWindowToken() == null)
                return;
            TextView tip = new TextView(anchor.getContext());
            tip.setText(text);
            int padding = (int) (8 * anchor.getResources().getDisplayMetrics().density);
            tip.setPadding(padding, padding, padding, padding);
            tip.setBackgroundColor(0xEE323232);
            tip.setTextColor(0xFFFFFFFF);
            PopupWindow popup = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setOutsideTouchable(true);
            tip.setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null)
                    listener.onTipClicked(v);
            });
            popup.showAsDropDown(anchor, 0, 0, Gravity.CENTER_HORIZONTAL);
            tip.postDelayed(() -> {
                if (popup.isShowing())
                    popup.dismiss();
            }, seconds * 1000L);
        });
    }
}
