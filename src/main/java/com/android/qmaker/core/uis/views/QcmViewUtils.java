package com.android.qmaker.core.uis.views;

import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.quasatro.core.uis.views.ViewUtils;
import com.quasatro.core.entities.Qcm;

/**
 * Shows the parts of a qcm being edited.
 */
public final class QcmViewUtils {

    private QcmViewUtils() {}

    /**
     * The entity's label in the view, styled when its text engine is html, followed by the
     * appended text if any.
     */
    public static void bindText(TextView view, Qcm.QcmEntity entity, String appendIt) {
        String label = entity.getLabel() == null ? "" : entity.getLabel();
        CharSequence text = "html".equals(entity.getExtras().getString("quasatro_text_engine", "plain")) ? Html.fromHtml(label) : label;
        if (appendIt != null)
            text = TextUtils.concat(text, appendIt);
        view.setText(text);
    }

    /**
     * The scale type chosen for the entity's image, or the default one.
     */
    public static void resetScaleType(ImageView view, Qcm.QcmEntity entity) {
        ViewUtils.bindEntity(view, entity);
    }

    /**
     * The scroll that brings the bottom of the child into the scrolling view; negative when the
     * child is not laid out yet or already shows without scrolling.
     */
    public static int getScrollOffset(ViewGroup scrollView, View child) {
        if (child == null || child.getHeight() == 0)
            return -1;
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        scrollView.offsetDescendantRectToMyCoords(child, rect);
        return rect.bottom - scrollView.getHeight();
    }
}
