package ru.prinoto.stickman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shows a just imported custom item: its thumb and its name (extra "item"). A tap closes it.
 */
public class ItemPreview extends Activity {

    private static final String TAG = "ItemPreview";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("item");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        ImageView thumb = new ImageView(this);
        Bitmap bm = loadThumb(name);
        if (bm != null) {
            thumb.setImageBitmap(bm);
        }
        root.addView(thumb);

        TextView label = new TextView(this);
        label.setText(name);
        label.setTextSize(24);
        label.setGravity(Gravity.CENTER);
        root.addView(label);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(root);
    }

    private static Bitmap loadThumb(String name) {
        if (name == null) {
            return null;
        }
        File item = new File(StickmanApp.getCustomItemsDir(), name + StickmanApp.EXT_ITEM);
        try {
            return ZipUtils.getBitmap(item, "thumb.png");
        } catch (IOException e) {
            Log.w(TAG, "No thumb for " + item, e);
            return null;
        }
    }
}
