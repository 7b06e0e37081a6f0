// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Arrays;

/** A location in one database's tree. */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path);
    }

    /** pathString may hold several segments separated by '/'. */
    public DatabaseReference child(String pathString) {
        String[] more = Values.split(pathString);
        String[] p = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, p, path.length, more.length);
        return new DatabaseReference(db, p);
    }

    /** Last segment; null at the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** Applies at once; listeners are told on the main looper. The task is already complete. */
    public Task<Void> setValue(Object value) {
        db.write(path, Values.toNode(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.runTransaction(this, handler);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).db == db
                && Arrays.equals(((DatabaseReference) o).path, path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }
}
