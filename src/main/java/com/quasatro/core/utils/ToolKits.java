package com.quasatro.core.utils;

import com.quasatro.core.entities.QSummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import matrix.Matrix;

public class ToolKits {

    public static String generateID() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new unique id starting with the seed.
     */
    public static String generateID(Object seed) {
        return seed == null || String.valueOf(seed).isEmpty() ? generateID() : seed + "-" + generateID();
    }

    /**
     * "h:mm:ss" from one hour on, "mm:ss" below; 90500 ms gives "01:30".
     */
    public static String timeToString(long millis) {
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * One row per unit (milliseconds, days, hours, minutes, seconds): column 0 holds the unit in
     * milliseconds, column 1 how many of it the time holds once the bigger units are taken out.
     */
    public static Matrix getMatrixFromTime(long millis) {
        long[] units = {1, 86_400_000L, 3_600_000L, 60_000L, 1000L};
        Number[][] rows = new Number[units.length][2];
        long rest = millis;
        for (int i = 1; i < units.length; i++) {
            rows[i][0] = units[i];
            rows[i][1] = rest / units[i];
            rest %= units[i];
        }
        rows[0][0] = 1L;
        rows[0][1] = rest;
        return new Matrix(rows);
    }

    public static String beginByUpperCase(String text) {
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * The text with an upper case first letter, ended by end unless it already ends that way.
     */
    public static String toSentence(String text, String end) {
        if (text == null)
            return null;
        String sentence = beginByUpperCase(text.trim());
        return end == null || sentence.endsWith(end) ? sentence : sentence + end;
    }

    /**
     * null when the value can't be read with the pattern.
     */
    public static Date parseDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String dateNowFormatted() {
        return dateTimeFormatted(System.currentTimeMillis());
    }

    public static String dateTimeFormatted(long time) {
        synchronized (QSummary.DATE_FORMAT) {
            return QSummary.DATE_FORMAT.format(new Date(time));
        }
    }
}
