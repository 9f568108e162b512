package com.android.qmaker.core.entities;

/**
 * One row of a package's settings as shown to the user: a label, the value as text, and the key
 * of the setting it shows (the extra).
 */
public class Property {
    public String name;
    public String value;
    String extra;

    public static Property create(String name, String value, String extra) {
        Property property = new Property();
        property.name = name;
        property.value = value;
        property.extra = extra;
        return property;
    }

    public String getExtra() {
        return extra;
    }
}
