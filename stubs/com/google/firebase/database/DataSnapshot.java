// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable view of a location (or of what a query sees there). */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final List<String> order; // children in query order; null: key order

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** Long / Double / String / Boolean for leaves, Map for nodes, null when missing. */
    public Object getValue() {
        return Values.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Values.at(node, Values.split(path)), null);
    }

    public boolean hasChild(String path) {
        String[] p = Values.split(path);
        return p.length > 0 && Values.at(node, p) != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (!(node instanceof Map)) return out;
        Map<?, ?> m = (Map<?, ?>) node;
        Iterable<?> keys = order != null ? order : m.keySet();
        for (Object k : keys) out.add(new DataSnapshot(ref.child((String) k), m.get(k), null));
        return out;
    }
}
