/*
 * Parses and writes a scene archive's key=value metadata text. create fills an insertion-ordered
 * map and copies its "name" entry into mName; toText first writes mName back into that map, then
 * writes every entry, one per line.
 */
package ru.prinoto.stickman.units;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * metadata.txt of a scene archive: lines key=value, at least name=.
 */
public class SceneMetadata {
    public String mName;
    public final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public static SceneMetadata create(String text) throws IOException {
        SceneMetadata m = new SceneMetadata();
        BufferedReader r = new BufferedReader(new StringReader(text));
        String line;
        while ((line = r.readLine()) != null) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines with an empty key; a value may itself hold
            // '=', since only the first one splits the line.
            if (eq > 0) {
                m.mValues.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        m.mName = m.mValues.get("name");
        return m;
    }

    public String toText() {
        if (mName != null) {
            mValues.put("name", mName);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
