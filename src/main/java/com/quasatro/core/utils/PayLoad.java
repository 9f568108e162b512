/*
 * Holds event values in an array read by index. Out-of-range or null lookups give null, and the
 * typed getters convert the value or fall back.
 */
package com.quasatro.core.utils;

/**
 * Values handed along with an event, read by position.
 */
public class PayLoad {
    final Object[] variables;

    public PayLoad(Object... variables) {
        // A null array, as from PayLoad((Object[]) null), becomes empty, so length and the lookups
        // never meet null.
        this.variables = variables != null ? variables : new Object[0];
    }

    // A copy of the values, in order.
    public Object[] asArray() {
        // clone gives a new array, so callers cannot change the stored one; the values inside are
        // shared.
        return variables.clone();
    }

    public int length() {
        return variables.length;
    }

    public boolean isVariableDefined(int index) {
        // An out-of-range index and a null value both count as undefined.
        return index >= 0 && index < variables.length && variables[index] != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariable(int index) {
        // The cast is unchecked: a wrong T fails only where the caller uses the result.
        return isVariableDefined(index) ? (T) variables[index] : null;
    }

    public <T> T getVariable(int index, Class<T> type) {
        return getVariable(index, type, null);
    }

    /**
     * The value at index when it is of the given type, fallback otherwise.
     */
    public <T> T getVariable(int index, Class<T> type, T fallback) {
        Object value = getVariable(index);
        // isInstance is false for null, so a missing value gives the fallback.
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public boolean getBooleanVariable(int index) {
        Object value = getVariable(index);
        // Values that are not Boolean are parsed from their text. A missing value becomes "null",
        // which parses to false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public int getIntVariable(int index) {
        Object value = getVariable(index);
        // intValue truncates Numbers. Other values are parsed as text, so a missing value or
        // non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    public String getStringVariable(int index) {
        Object value = getVariable(index);
        return value != null ? String.valueOf(value) : null;
    }
}
