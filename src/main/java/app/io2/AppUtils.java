/*
 * Static helpers for an Android app: reordering items in a ConcurrentLinkedQueue, drawing
 * drawables into bitmaps, formatting and re-parsing dates, converting between platform and
 * quasatro Bundles, resolving resource ids from qualified names, and building localized labels for
 * quiz settings. The only shared state is the two static date formats, which formatDate,
 * formatDateTime and the reformat helpers pass in.
 */
package app.io2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.android.qmaker.core.entities.Property;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

import res.ArrayRes;
import res.StringRes;
import callbacks.ResultCallback2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.ResourceUtils;
import utils.StringUtils;

public abstract class AppUtils {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public static boolean addToQueue(ConcurrentLinkedQueue queue, Object item, boolean noRepretition, int position) {
        return insertIntoQueue(queue, item, noRepretition, position, null);
    }

    /**
     * A negative position appends, and refuses a duplicate only when noRepretition is set. A
     * position of zero or more works on a list copy that then replaces the queue's contents; there
     * an existing item is moved, never duplicated. The callback receives the final index: for
     * queue [a, b, c], inserting d at 1 gives [a, d, b, c] and reports 1, and moving c to 0 gives
     * [c, a, b] and reports 0. A null queue or null item returns false.
     */
    public static boolean insertIntoQueue(ConcurrentLinkedQueue queue, Object item, boolean noRepretition, int position, ResultCallback2 callback) {
        if (queue == null)
            return false;

        if (item != null) {
            if (position<0){
                if (noRepretition && queue.contains(item))
                    return false;

                queue.add(item);
                if (callback!= null) callback.onComplete(queue.size()-1);
                return true;
            }

            List list = new ArrayList(queue);

            if (queue.contains(item)) {
                // The move happens only for a position inside the list that differs from the
                // item's current index; otherwise nothing changes and no callback fires, though
                // true is still returned.
                if (position < list.size() && list.indexOf(item) != position) {
                    list.remove(item);
                    list.add(position, item);
                    if (callback!= null) callback.onComplete(position);
                }
            } else if (position < list.size()) {
                list.add(position, item);
                if (callback!= null) callback.onComplete(position);
            } else {
                // A new item with a position at or past the end is appended, and the last index is
                // reported.
                list.add(item);
                if (callback!= null) callback.onComplete(list.size()-1);
            }
            queue.clear();
            queue.addAll(list);
            return true;

        }

        return false;
    }


    public static Bitmap getDrawableBitmap(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable == null)
            return null;
        // Drawables that report -1 as their intrinsic size make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Without bounds the drawable's rectangle is empty and nothing is drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    public static boolean stringsEqual(String s1, String s2, boolean sensitive) {
        if (sensitive)
            return Objects.equals(s1, s2);
        // Lowercasing uses the default locale, and null equals only null, so ("Abc", "aBC") gives
        // true and (null, "") gives false.
        return Objects.equals(s1 == null ? null : s1.toLowerCase(), s2 == null ? null : s2.toLowerCase());
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A label resource id of 0 means the app has a literal label, so nonLocalizedLabel is used
        // instead of a string lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String formatDate(long date, String errorMessage) {
        return formatWithPattern(dateFormat, date, errorMessage);
    }

    public static String reformatDateOrDefault(String value, String returnOnFailure) {
        return reformatWithPattern(dateFormat, value, returnOnFailure);
    }

    public static String formatWithPattern(DateFormat format, long date, String errorMessage) {
        try {
            TimeZone utc = TimeZone.getDefault();
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").setTimeZone(utc);
            return format.format(new Date(date));
        } catch (Exception e) {
        }

        return errorMessage;
    }

    /**
     * Input must match yyyy-MM-dd'T'HH:mm:ss.SSSZ, with milliseconds and a numeric offset such as
     * +0100, and is re-emitted in the target format; a null value, non-matching text or any other
     * exception yields returnOnFailure.
     */
    public static String reformatWithPattern(DateFormat format, String value, String returnOnFailure) {
        try {
            TimeZone utc = TimeZone.getDefault();
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            formatter.setTimeZone(utc);
            Date date = formatter.parse(value);
            return format.format(date);
        } catch (Exception e) {
        }

        return returnOnFailure;
    }

    public static String formatDateTime(long date, String errorMessage) {
        return formatWithPattern(dateTimeFormat, date, errorMessage);
    }

    public static String reformatDateTime(String date) {
        // Unparseable input comes back unchanged, since the input is its own fallback.
        return reformatDateTimeOrDefault(date, date);
    }

    public static String reformatDateTimeOrDefault(String value, String returnOnFailure) {
        return reformatWithPattern(dateTimeFormat, value, returnOnFailure);
    }

    /**
     * Copies only non-null Byte, Number and CharSequence values. Byte is tested first because it
     * is also a Number, and is stored as an int; other numbers are stored as doubles and text as a
     * String. Values of any other type are dropped.
     */
    public static Bundle toAndroidBundle(com.quasatro.core.utils.Bundle bundle) {
        Bundle b = new Bundle();

        Set<Map.Entry<String, Object>> set = bundle.entrySet();

        for (Map.Entry<String, Object> entry : set) {
            Object v = entry.getValue();
            String k = entry.getKey();
            if (v == null)
                continue;
            else if (v instanceof Byte)
                b.putInt(k, (Byte) v);
            else if (v instanceof Number)
                b.putDouble(k, ResourceUtils.toDouble(v));
            else if (v instanceof CharSequence)
                b.putString(k, v.toString());
        }
        return b;
    }

    public static com.quasatro.core.utils.Bundle toQuasatroBundle(Bundle b) {
        if (b == null)
            return null;
        com.quasatro.core.utils.Bundle bundle = new com.quasatro.core.utils.Bundle();
        for (String k : b.keySet()) {
            bundle.put(k, b.get(k));
        }
        return bundle;
    }

    public static String getDifficultyLabel(Context context, int difficulty) {
        String[] labels = context.getResources().getStringArray(ArrayRes.difficulties);
        // An index outside the difficulties array yields an empty string instead of throwing.
        return difficulty >= 0 && difficulty < labels.length ? labels[difficulty] : "";
    }

    public static String getLevelTitle(Context context, KnowledgeLevel level) {
        String title = level.getTitle();

        // A non-negative difficulty with a non-empty label is appended in parentheses, so title
        // Basics with label L gives "Basics (L)".
        if (level.getDifficulty() >= 0) {
            String label = getDifficultyLabel(context, level.getDifficulty());
            if (!StringUtils.isEmpty(label))
                title += " (" + label + ")";
        }
        return title;
    }

    public static String toFileSafeName(String value) {
        // The value is trimmed and lowercased, then the replacements run in order, so " A/B?%"
        // becomes "a-b+--"; brackets, braces and angle brackets become parentheses, and both quote
        // kinds become apostrophes.
        return value.trim().toLowerCase().replace("/", "-").replace("\\", "_").replace("#", "~").replace("?", "+").replace("%", "--").replace("^", "++").replace("[", "(").replace("]", ")").replace("{", "(").replace("}", ")").replace("<", "(").replace(">", ")").replace("`", "\'").replace("\"", "\'");
    }

    public static int getResourceId(Context context, String qualifiedID) {
        // The pattern splits app.io2.R.string.title into the package app.io2 and string.title,
        // then into the type string and the name title. For R.string.title the package part is
        // empty, so the app's own package is used. A name that lacks a type and a name after R.
        // throws on the array indexing.
        String[] xx = qualifiedID.split("\\.?R\\.");
        String packageName = xx[0];
        xx = xx[1].split("[.]");
        String def = xx[0];
        String name = xx[1];
        return getIdentifier2(context, TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName, def, name);
    }

    /**
     * getIdentifier returns 0 for an unknown resource; -1 comes back only when the lookup itself
     * throws.
     */
    public static int getIdentifier2(Context context, String packageName, String resDef, String resName) {
        try {
            return context.getResources().getIdentifier(resName, resDef, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getCorrectionModeLabel(Context context, int mode) {
        // Mode 0 and any unknown value both fall through to yes.
        switch (mode) {
            case 1:
                return context.getString(StringRes.no);
            case 2:
                return context.getString(StringRes.always);
            case 0:
            default:
                return context.getString(StringRes.yes);
        }
    }

    /*
     * Check whether a string is made only of letters, digits, punctuation, symbols, spaces or ASCII characters
     * */
    public static boolean isPrintableText(String text) {
        return text != null && text.matches("[\\p{L}\\p{Digit}\\p{P}\\p{S}\\s\\p{ASCII}]*");
    }

    /**
     * Each row has a localized label, display text and a key. The maximum-random row exists only
     * when random is on, which gives eight or nine rows.
     */
    public static List buildConfigProperties(Context context, QSummary.Config config) {
        final String YES = context.getString(StringRes.yes);
        final String NO = context.getString(StringRes.no);

        List<Property> properties = new ArrayList();
        properties.add(Property.create(context.getString(StringRes.totalQuestionCountLabel), "" + config.getTotalQuestionCount(), "totalQuestionCount"));
        properties.add(Property.create(context.getString(StringRes.randomLabel), config.isRandomEnable() ? YES : NO, "randomEnable"));
        if (config.isRandomEnable())
            properties.add(Property.create(context.getString(StringRes.maxRandomLabel), "" + config.getMaxQuestionCountPerSession(), "maxRandom"));
        // 5 * 60 * 60 * 1000 = 18,000,000 ms, which is five hours; a duration of that or more, or
        // a negative one, shows as unlimited.
        properties.add(Property.create(context.getString(StringRes.durationLabel), (config.getDuration() >= 5 * 60 * 60 * 1000 || config.getDuration() < 0) ? context.getString(StringRes.unlimitedLabel) : ToolKits.timeToString(config.getDuration()), "duration"));
        properties.add(Property.create(context.getString(StringRes.languageLabel), "" + config.getLanguage(), "language"));
        properties.add(Property.create(context.getString(StringRes.correctionLabel), getCorrectionModeLabel(context, config.getShowCorrectionMode()), "showCorrectionEnable"));
        properties.add(Property.create(context.getString(StringRes.smartChoiceLabel), config.isSmartChoiceEnable() ? YES : NO, "smartChoiceEnable"));
        properties.add(Property.create(context.getString(StringRes.codeVersionLabel), config.getCodeVersion() + "", "codeVersion"));
        properties.add(Property.create(context.getString(StringRes.buildToolsLabel), "V." + config.getBuildToolsVersion(), "buildToolsVersion"));
        return properties;
    }

}
