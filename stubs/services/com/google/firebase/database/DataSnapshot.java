// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of a node of the in-memory tree
// (maps as HashMaps in order, whole numbers as Long), read back as the class asked.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object node = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size()))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return new DataSnapshot(childRef, node);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    // A deep copy with every map's keys in key order.
    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> map = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort(Query::compareKeys);
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys)
            result.put(key, copy(map.get(key)));
        return result;
    }

    // Numbers become the asked number type; a map fills a new object's public fields.
    private static Object convert(Object value, Class<?> type) {
        if (value == null)
            return null;
        if (value instanceof Number) {
            Number n = (Number) value;
            // A whole number outside the int range is silently cut by intValue here, while the
            // Firebase SDK throws a DatabaseException for it.
            if (type == int.class || type == Integer.class)
                return n.intValue();
            if (type == long.class || type == Long.class)
                return n.longValue();
            if (type == double.class || type == Double.class)
                return n.doubleValue();
            if (type == float.class || type == Float.class)
                return n.floatValue();
        }
        if (type == boolean.class)
            type = Boolean.class;
        if (type.isInstance(value))
            return value;
        if (!(value instanceof Map))
            throw new RuntimeException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        try {
            // Only public fields are filled, and a failure surfaces as RuntimeException; the
            // Firebase SDK also uses public setters and reports a failed conversion as a
            // DatabaseException.
            Object obj = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getFields()) {
                Object v = ((Map<?, ?>) value).get(f.getName());
                if (v != null && !Modifier.isStatic(f.getModifiers()))
                    f.set(obj, convert(v, f.getType()));
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
