/*
 * Stand-in for the Firebase Realtime Database Query (the database server can't be had here).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;

public class Query {

    final FirebaseDatabase mDatabase;
    final String mPath;

    Query(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    /** A server's answer comes over the network, well after the asking screen is laid out. */
    private static final long ANSWER_DELAY_MS = 300;

    /**
     * Reads the node once and answers on the main looper, ANSWER_DELAY_MS after this call.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Runnable answer;
        try {
            // The file is read on the calling thread before this returns; Firebase does its
            // reading on its own thread.
            final DataSnapshot snapshot = new DataSnapshot(key(), find(mDatabase.readTree()));
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            };
        } catch (IOException e) {
            final DatabaseError error = new DatabaseError(e.getMessage());
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(error);
                }
            };
        }
        new Handler(Looper.getMainLooper()).postDelayed(answer, ANSWER_DELAY_MS);
    }

    private String key() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    private JsonElement find(JsonElement root) {
        JsonElement node = root;
        for (String part : mPath.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            if (!(node instanceof JsonObject) || !((JsonObject) node).has(part)) {
                return JsonNull.INSTANCE;
            }
            node = ((JsonObject) node).get(part);
        }
        return node;
    }
}
