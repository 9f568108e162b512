package com.quasatro.core.entities;

/**
 * Marks given by a marks policy: a value out of a maximum. A canceled value was annulled by a
 * failure.
 */
public class Marks {
    final int value;
    final int maximum;
    final boolean canceled;

    public Marks(int value, int maximum) {
        this(value, maximum, false);
    }

    public Marks(int value, int maximum, boolean canceled) {
        this.value = value;
        this.maximum = maximum;
        this.canceled = canceled;
    }

    public int getValue() {
        return value;
    }

    public int getMaximum() {
        return maximum;
    }

    public boolean hasBeenCanceled() {
        return canceled;
    }
}
