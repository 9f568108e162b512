package toolkit;

import utils.ResourceUtils;

/**
 * The values that go with an event, read by position.
 */
public class EventData {

    private final Object[] variables;

    public EventData(Object... variables) {
        this.variables = variables == null ? new Object[0] : variables;
    }

    public int length() {
        return variables.length;
    }

    public boolean isEmpty() {
        return variables.length == 0;
    }

    // A position that holds a value (not null).
    public boolean isVariableDefined(int index) {
        return index >= 0 && index < variables.length && variables[index] != null;
    }

    public Object getVariable(int index) {
        return index >= 0 && index < variables.length ? variables[index] : null;
    }

    public Object getVariable(int index, Object defaultValue) {
        Object value = getVariable(index);
        return value != null ? value : defaultValue;
    }

    // null when the value there is not of that type.
    public <T> T getVariable(int index, Class<T> type) {
        return getVariable(index, type, null);
    }

    public <T> T getVariable(int index, Class<T> type, T defaultValue) {
        Object value = getVariable(index);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public boolean isVarInstanceOf(int index, Class<?> type) {
        return type.isInstance(getVariable(index));
    }

    public String getStringVariable(int index) {
        Object value = getVariable(index);
        return value == null ? null : value.toString();
    }

    // -1 when the value there is no number.
    public int getIntVariable(int index) {
        return ResourceUtils.toIntOrDefault(getVariable(index), -1);
    }
}
