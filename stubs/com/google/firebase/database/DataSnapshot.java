// Part of the Firebase Realtime Database stand-in: a child's key and a copy of its value.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /** Maps the value onto the public fields of valueType; keys the class lacks are ignored. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(convert(mValue, valueType));
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (type == boolean.class && value instanceof Boolean) return value;
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        try {
            Object object = type.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Field f;
                try {
                    // Only public fields are filled and unknown keys are skipped quietly; the real
                    // mapper also uses setters and logs a warning for a key with no match.
                    f = type.getField(e.getKey());
                } catch (NoSuchFieldException ignored) {
                    continue;
                }
                if (!Modifier.isStatic(f.getModifiers())) f.set(object, convert(e.getValue(), f.getType()));
            }
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new DatabaseException(type.getName() + " needs a public constructor with no arguments");
        }
    }
}
