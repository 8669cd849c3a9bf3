/*
 * Stand-in for the Firebase Realtime Database DataSnapshot (the database server can't be had here).
 * getValue(Class) maps the node to the class by its public field names; unknown keys are ignored.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String mKey;
    private final JsonElement mNode;

    DataSnapshot(String key, JsonElement node) {
        mKey = key;
        mNode = node;
    }

    public String getKey() {
        return mKey;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (mNode instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) mNode).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        } else if (mNode instanceof JsonArray) {
            JsonArray array = (JsonArray) mNode;
            for (int i = 0; i < array.size(); i++) {
                // the server leaves no child for a missing index
                if (!array.get(i).isJsonNull()) {
                    children.add(new DataSnapshot(String.valueOf(i), array.get(i)));
                }
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        if (mNode == null || mNode.isJsonNull()) {
            return null;
        }
        try {
            // Gson fills every non-transient field, private ones too, and skips setters; Firebase
            // uses public fields and getters/setters.
            return GSON.fromJson(mNode, valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName(), e);
        }
    }
}
