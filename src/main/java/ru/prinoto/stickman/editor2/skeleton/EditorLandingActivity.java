/*
 * Screen with a text and a list. Started with action "restored" and a string-list extra
 * "extra_restored", it shows the restored-items text and lists those names; any other start, or
 * that action without the extra, shows the default text over an empty list.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import java.util.ArrayList;

/**
 * Landing screen of the item editor. Backup opens it with action "restored" and the names of the
 * restored items in "extra_restored"; they are listed.
 */
public class EditorLandingActivity extends Activity {

    public static final String ACTION_RESTORED = "restored";
    public static final String EXTRA_RESTORED = "extra_restored";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_landing);

        TextView text = (TextView) findViewById(R.id.editor_landing_text);
        ListView list = (ListView) findViewById(R.id.editor_landing_list);
        ArrayList<String> restored = null;
        if (ACTION_RESTORED.equals(getIntent().getAction())) {
            restored = getIntent().getStringArrayListExtra(EXTRA_RESTORED);
        }
        // null covers both another action and the restored action without the extra.
        if (restored == null) {
            restored = new ArrayList<>();
            text.setText(R.string.editor_landing_text);
        } else {
            text.setText(R.string.editor_landing_restored);
        }
        // Each name is shown as one line of text.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, restored));
    }
}
