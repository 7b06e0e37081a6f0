// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One in-memory tree per database URL (same instance for the same URL, kept for the life of the process).
 * Writes apply at once; listeners are called on the main looper, and only when what their query sees changes.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    /**
     * The tree lives only in this process, unlike Firebase, which stores it on the server and
     * shares it between clients.
     */
    private Object root; // null, or a map sorted by key
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        // The default database is keyed by this fixed name, not by the URL from the app's
        // configuration as in Firebase, so getInstance() and getInstance(url) never share a tree
        // here.
        return getInstance("(default)");
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url;
        while (key.endsWith("/")) key = key.substring(0, key.length() - 1);
        FirebaseDatabase db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseDatabase();
            INSTANCES.put(key, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.split(path));
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Query.View last;
        boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Every write is kept. No security rules or validation are applied, unlike Firebase, where the
     * server can reject a write and the local change is then reverted, with events for the revert.
     */
    synchronized void write(String[] path, Object node) {
        Object newRoot = Values.put(root, path, 0, node);
        if (newRoot == root) return;
        root = newRoot;
        // Child events before value events, as Firebase raises them.
        for (Registration r : new ArrayList<>(registrations)) if (r.child != null) update(r);
        for (Registration r : new ArrayList<>(registrations)) if (r.value != null) update(r);
    }

    synchronized void addSingle(Query q, ValueEventListener listener) {
        Query.View v = q.view(root);
        DataSnapshot s = new DataSnapshot(q.getRef(), v.node, v.keys);
        // The answer comes from the in-memory tree alone, unlike Firebase, which asks the server
        // for the current value when it is not held locally.
        post(() -> listener.onDataChange(s));
    }

    synchronized void register(Query q, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(q, value, child);
        registrations.add(r);
        update(r);
    }

    synchronized void unregister(Query q, Object listener) {
        String spec = q.spec();
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.value == listener || r.child == listener) && r.query.spec().equals(spec)) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Compares what r's query sees now with what it was last told, and posts the difference. */
    private void update(Registration r) {
        Query.View old = r.last;
        Query.View now = r.query.view(root);
        DatabaseReference ref = r.query.getRef();
        if (r.value != null) {
            if (old != null && Objects.equals(old.node, now.node)) return;
            r.last = now;
            DataSnapshot s = new DataSnapshot(ref, now.node, now.keys);
            post(() -> {
                if (r.active) r.value.onDataChange(s);
            });
            return;
        }
        if (old == null) old = Query.EMPTY;
        r.last = now;
        Map<?, ?> om = old.node instanceof Map ? (Map<?, ?>) old.node : new HashMap<>();
        Map<?, ?> nm = now.node instanceof Map ? (Map<?, ?>) now.node : new HashMap<>();
        List<Runnable> events = new ArrayList<>();
        Set<String> kept = new HashSet<>(now.keys);
        List<String> cur = new ArrayList<>(); // the listener's list as the events so far leave it
        for (String k : old.keys) {
            if (kept.contains(k)) {
                cur.add(k);
                continue;
            }
            DataSnapshot s = new DataSnapshot(ref.child(k), om.get(k), null);
            events.add(() -> r.child.onChildRemoved(s));
        }
        Set<String> stay = inOrder(cur, now.keys); // the rest of the kept children are moved
        for (int i = 0; i < now.keys.size(); i++) {
            String k = now.keys.get(i);
            String prev = i == 0 ? null : now.keys.get(i - 1);
            DataSnapshot s = new DataSnapshot(ref.child(k), nm.get(k), null);
            int at = cur.indexOf(k);
            int target = prev == null ? 0 : cur.indexOf(prev) + 1;
            if (at < 0) {
                cur.add(target, k);
                events.add(() -> r.child.onChildAdded(s, prev));
                continue;
            }
            if (!stay.contains(k) && at != target) {
                cur.remove(at);
                cur.add(at < target ? target - 1 : target, k);
                events.add(() -> r.child.onChildMoved(s, prev));
            }
            if (!Objects.equals(om.get(k), nm.get(k))) events.add(() -> r.child.onChildChanged(s, prev));
        }
        if (events.isEmpty()) return;
        post(() -> {
            for (Runnable e : events) if (r.active) e.run();
        });
    }

    /** A longest run of keys whose order in list already matches their order in target. */
    private static Set<String> inOrder(List<String> list, List<String> target) {
        int n = list.size();
        int[] pos = new int[n], len = new int[n], back = new int[n];
        int best = -1;
        for (int i = 0; i < n; i++) {
            pos[i] = target.indexOf(list.get(i));
            len[i] = 1;
            back[i] = -1;
            for (int j = 0; j < i; j++) {
                if (pos[j] < pos[i] && len[j] + 1 > len[i]) {
                    len[i] = len[j] + 1;
                    back[i] = j;
                }
            }
            if (best < 0 || len[i] > len[best]) best = i;
        }
        Set<String> out = new HashSet<>();
        for (int i = best; i >= 0; i = back[i]) out.add(list.get(i));
        return out;
    }

    /** Compare-and-set: the handler runs again while the value changed under it (25 tries at most). */
    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        for (int tries = 0; tries < 25; tries++) {
            Object start;
            synchronized (this) {
                start = Values.at(root, ref.path);
            }
            Transaction.Result result = handler.doTransaction(new MutableData(start));
            synchronized (this) {
                if (!Objects.equals(Values.at(root, ref.path), start)) continue;
                if (result.success) write(ref.path, result.data.node);
                DataSnapshot s = new DataSnapshot(ref, Values.at(root, ref.path), null);
                post(() -> handler.onComplete(null, result.success, s));
                return;
            }
        }
        DataSnapshot s;
        synchronized (this) {
            s = new DataSnapshot(ref, Values.at(root, ref.path), null);
        }
        post(() -> handler.onComplete(new DatabaseError("The transaction had too many retries"), false, s));
    }
}
