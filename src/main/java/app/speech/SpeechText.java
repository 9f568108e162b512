package app.speech;

import android.text.Html;
import android.text.TextUtils;

import com.quasatro.core.entities.Qcm;

/**
 * The text a question or a proposition is read aloud with.
 */
public final class SpeechText {

    private SpeechText() {}

    /**
     * The entity's label without its markup (html or markdown); null when it has no text.
     */
    public static String toSpeech(Qcm.QcmEntity entity) {
        if (entity == null || TextUtils.isEmpty(entity.getLabel()))
            return null;

        String label = entity.getLabel();
        String engine = entity.getExtras().getString("quasatro_text_engine", "plain");

        if ("html".equals(engine))
            label = Html.fromHtml(label).toString();
        else if ("md".equals(engine))
            label = label.replaceAll("[*_`#>\\[\\]]", "");

        label = label.trim();

        return label.isEmpty() ? null : label;
    }
}
