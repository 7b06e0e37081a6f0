// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A location with an order (by key unless orderByChild), optional bounds on the ordered value and a limit. */
public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private String[] orderChild; // null: by key
    private Object start, end;   // null: unbounded
    private int limitLast;       // 0: no limit

    Query(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * An earlier order is replaced here without a check, unlike Firebase, which throws
     * IllegalArgumentException when a second orderBy call is made on a query.
     */
    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderChild = Values.split(childPath);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderChild = null;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query endAt(double value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * No check is made: a limit of zero or less means no limit, and a second call replaces the
     * first. Firebase instead throws IllegalArgumentException for a limit that is not positive or
     * for a limit that is already set.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addSingle(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(this, listener);
    }

    /** Identifies the query (location and parameters) for removeEventListener. */
    String spec() {
        return String.join("/", path) + "|" + (orderChild == null ? "$key" : String.join("/", orderChild))
                + "|" + start + "|" + end + "|" + limitLast;
    }

    /** What the query sees of the tree: node (filtered when bounded or limited) and child keys in order. */
    static final class View {
        final Object node;
        final List<String> keys;

        View(Object node, List<String> keys) {
            this.node = node;
            this.keys = keys;
        }
    }

    static final View EMPTY = new View(null, Collections.<String>emptyList());

    @SuppressWarnings("unchecked")
    View view(Object root) {
        Object node = Values.at(root, path);
        boolean filtered = start != null || end != null || limitLast > 0;
        if (!(node instanceof Map)) return filtered ? EMPTY : new View(node, Collections.<String>emptyList());
        Map<String, Object> m = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(m.keySet());
        if (orderChild != null) {
            keys.sort((a, b) -> {
                int c = Values.compareValues(Values.at(m.get(a), orderChild), Values.at(m.get(b), orderChild));
                return c != 0 ? c : Values.KEYS.compare(a, b);
            });
        }
        if (!filtered) return new View(node, keys);
        keys.removeIf(k -> (start != null && bound(k, m.get(k), start) < 0) || (end != null && bound(k, m.get(k), end) > 0));
        if (limitLast > 0 && keys.size() > limitLast) keys = new ArrayList<>(keys.subList(keys.size() - limitLast, keys.size()));
        Map<String, Object> f = new TreeMap<>(Values.KEYS);
        for (String k : keys) f.put(k, m.get(k));
        return new View(f.isEmpty() ? null : f, keys);
    }

    private int bound(String key, Object child, Object bound) {
        if (orderChild == null) return Values.KEYS.compare(key, String.valueOf(bound));
        return Values.compareValues(Values.at(child, orderChild), bound);
    }
}
