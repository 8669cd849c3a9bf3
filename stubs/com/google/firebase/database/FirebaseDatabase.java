/*
 * Stand-in for the Firebase Realtime Database client (the database server can't be had here).
 * The tree is a local JSON file: the default-preferences key PREF_DB_FILE, else the system
 * property PROP_DB_FILE, else the asset DEFAULT_ASSET.
 */
package com.google.firebase.database;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalivka.commons.utils.StaticContextHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FirebaseDatabase {

    public static final String PREF_DB_FILE = "firebase_db_file";
    public static final String PROP_DB_FILE = "stickman.firebase.db";
    public static final String DEFAULT_ASSET = "firebase_db.json";

    private static FirebaseDatabase sInstance;

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Reads the whole tree again on every query, as a server would answer with its current data.
     */
    JsonElement readTree() throws IOException {
        Context context = StaticContextHolder.mCtx;
        String file = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DB_FILE, null);
        if (file == null) {
            file = System.getProperty(PROP_DB_FILE);
        }
        InputStream in = file != null ? new FileInputStream(file) : context.getAssets().open(DEFAULT_ASSET);
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new IOException("Bad database file", e);
        } finally {
            reader.close();
        }
    }
}
