// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase. Writes apply at once; listeners still answer later on the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String key : pathString.split("/"))
            if (!key.isEmpty())
                p.add(key);
        return new DatabaseReference(p);
    }

    // Maps, objects' public fields, booleans, strings and numbers; null (or an empty map) removes.
    public void setValue(Object value) {
        FirebaseDatabase.set(path, FirebaseDatabase.toTree(value));
    }

    public void removeValue() {
        FirebaseDatabase.set(path, null);
    }
}
