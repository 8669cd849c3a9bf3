/*
 * Stand-in for the Firebase Realtime Database DatabaseReference (the database server can't be had here).
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        // No path check here; Firebase throws on '.', '#', '$', '[' or ']' in a child path.
        return new DatabaseReference(mDatabase, mPath.length() == 0 ? pathString : mPath + "/" + pathString);
    }
}
