package com.android.qmaker.core.entities;

/**
 * A labelled value shown in a property list (a package's settings ...); the extra is the key that
 * tells which setting the row stands for.
 */
public class Property {

    public String name;
    public String value;
    String extra;

    public Property(String name, String value, String extra) {
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    public static Property create(String name, String value, String extra) {
        return new Property(name, value, extra);
    }

    public String getExtra() {
        return extra;
    }
}
