/*
 * Stand-in for the Firebase Realtime Database ValueEventListener (the database server can't be had here).
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
