/*
 * Holds the ordered fields of a form and reports which still lack a value and what each field
 * holds by name.
 */
package com.quasatro.survey.core.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields for a player to fill before a survey starts.
 */
public class Form {
    final List<Field> fields;

    public Form(List<Field> fields) {
        // The given list is kept as is, not copied, so later changes to it show in the form; null
        // gives an empty list.
        this.fields = fields != null ? fields : new ArrayList<>();
    }

    public List<Field> getFields() {
        return fields;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public List<Field> getEmptyFields() {
        List<Field> empty = new ArrayList<>();
        for (Field field : fields) {
            // A field holding only spaces counts as empty, as Field.isEmpty decides.
            if (field.isEmpty())
                empty.add(field);
        }
        return empty;
    }

    public boolean hasEmptyFields() {
        return !getEmptyFields().isEmpty();
    }

    /**
     * The value of each field by its name.
     */
    public Map<String, Object> getContentMap() {
        Map<String, Object> content = new LinkedHashMap<>();
        for (Field field : fields)
            content.put(field.name, field.value);
        return content;
    }

    public static class Field {
        String name;
        String label;
        String value;

        public Field(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isEmpty() {
            // Whitespace-only values count as empty though they are stored unchanged.
            return value == null || value.trim().isEmpty();
        }
    }
}
