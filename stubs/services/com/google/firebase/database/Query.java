// Stand-in for Firebase Realtime Database's Query: a path with an optional order by a child key,
// an endAt bound and a limitToLast cap, read from the in-memory tree. Like the real one it answers
// listeners later on the main thread, never inside the call.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final List<String> path;
    private final String orderKey;
    private final Double end;
    private final int limit;

    Query(List<String> path, String orderKey, Double end, int limit) {
        this.path = path;
        this.orderKey = orderKey;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, end, limit);
    }

    public Query endAt(double value) {
        return new Query(path, orderKey, value, limit);
    }

    public Query limitToLast(int n) {
        return new Query(path, orderKey, end, n);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    // The data as it is now: children without the order key first, then by its value, ties by key.
    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = DataSnapshot.copy(FirebaseDatabase.get(path));
        if (value instanceof Map) {
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
            entries.sort((a, b) -> {
                int c = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            });
            if (end != null)
                entries.removeIf(e -> compareValues(orderValue(e.getValue()), end) > 0);
            if (limit > 0 && entries.size() > limit)
                entries = entries.subList(entries.size() - limit, entries.size());
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : entries)
                result.put(e.getKey(), e.getValue());
            value = result.isEmpty() ? null : result;
        }
        return new DataSnapshot(new DatabaseReference(path), value);
    }

    private Object orderValue(Object child) {
        return orderKey != null && child instanceof Map ? ((Map<?, ?>) child).get(orderKey) : null;
    }

    // null < false < true < numbers < strings < maps
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map)
            return c;
        if (a instanceof Boolean)
            return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    // Keys that are 32-bit integers come first, by number; then the rest as strings.
    static int compareKeys(String a, String b) {
        boolean ia = a.matches("-?\\d{1,9}"), ib = b.matches("-?\\d{1,9}");
        if (ia && ib)
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib)
            return ia ? -1 : 1;
        return a.compareTo(b);
    }
}
