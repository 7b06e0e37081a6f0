// Stand-in for Firebase Realtime Database, written for this project (the real one is not served here).
package com.google.firebase.database;

/** The value a transaction handler reads and replaces. */
public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Values.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.convert(node, valueType);
    }

    public void setValue(Object value) {
        node = Values.toNode(value);
    }
}
