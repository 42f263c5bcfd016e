package com.galvivo.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the SDK's model objects: their text form lists the public fields, for the logs.
 */
public class DataModel {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" {");
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                sb.append("\n    ").append(field.getName()).append(" = ").append(field.get(this));
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
        return sb.append("\n}").toString();
    }
}
