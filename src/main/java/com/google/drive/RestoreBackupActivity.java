/*
 * Shows the backup archives found in Backup.BACKUP_SAVED_DIR as a list sorted newest first, or a
 * plain text view when there are none. listBackups supplies the sorted array. onCreate keeps that
 * array in mBackups and hands it to both the adapter and the click listener, so a row position
 * always indexes the same file. The row whose file name equals the EXTRA_HIGHLIGHT extra gets a
 * coloured background, and a tap passes that file to Backup.restoreLocalBackup.
 */
package com.google.drive;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import ru.prinoto.stickman.backup.Backup;

/**
 * Lists the backup archives kept in Backup.BACKUP_SAVED_DIR, newest first (the cloud drive is a
 * service that can't be had here; the local folder stands in for it). The one named by the
 * "hightlight" extra is marked; tapping one restores it.
 */
public class RestoreBackupActivity extends Activity {

    /**
     * The value is compared with the file name only, not the full path, using exact equality.
     */
    public static final String EXTRA_HIGHLIGHT = "hightlight";
    private static final int HIGHLIGHT_COLOR = 0x5566dd33;

    /**
     * The adapter and the click listener both index this one array, so it must not be re-sorted or
     * replaced while the list is shown.
     */
    private File[] mBackups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackups = listBackups();
        if (mBackups.length == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.no_backups);
            setContentView(empty);
            return;
        }
        // A missing extra gives null, and name.equals(null) is false, so then no row is marked.
        final String highlight = getIntent().getStringExtra(EXTRA_HIGHLIGHT);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, mBackups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                String name = getItem(position).getName();
                // The name is set explicitly because ArrayAdapter would otherwise show
                // File.toString(), which is the full path.
                v.setText(name);
                // Both branches set a background because recycled row views keep the colour of
                // whichever file they showed before.
                v.setBackgroundColor(name.equals(highlight) ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Backup.restoreLocalBackup(RestoreBackupActivity.this, mBackups[position]);
            }
        });
        setContentView(list);
    }

    /**
     * Every entry in the folder is listed, whatever its extension.
     */
    static File[] listBackups() {
        File[] files = new File(Backup.BACKUP_SAVED_DIR).listFiles();
        // listFiles returns null when the folder is missing or can't be read; that case becomes an
        // empty array, which onCreate shows as "no backups".
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // The newest file comes first. Files with equal times fall back to descending name
                // order, so "b" sorts before "a".
                int byTime = Long.compare(rhs.lastModified(), lhs.lastModified());
                return byTime != 0 ? byTime : rhs.getName().compareTo(lhs.getName());
            }
        });
        return files;
    }
}
