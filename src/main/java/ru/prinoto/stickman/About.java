/*
 * Shows the app's about screen: an HTML description read from assets with the app version filled
 * in, a video thumbnail that opens an external viewer, a terms button that shows a text asset in a
 * dialog, and a device ID button that shows the stored ID and can copy it. All of the wiring
 * happens in onCreate. The static asset reader serves both the description and the terms dialog.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class About extends RoboActivity {

    @InjectView(R.id.about_descr) private TextView mDescr;
    @InjectView (R.id.about_terms) private Button mTerms;
    @InjectView(R.id.device_id) private Button mDeviceId;
    @InjectView(R.id.video_thumb) private ImageButton mVideoThumb;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
        setContentView(com.google.android.gms.R.layout.about);
        mVideoThumb = (ImageButton) findViewById(R.id.video_thumb);
        // Tapping the thumbnail logs an analytics event and passes a fixed video address to
        // whatever app handles ACTION_VIEW.
        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event("about2", "click_video", "");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.youtube.com/watch?v=Fw3XR5GnooI"));
                startActivity(i);
            }
        });


        // about.html is used as a format string whose first two placeholders receive the version
        // name and code, so any literal percent sign in that asset has to be written as %%.
        String rawString = String.format(getStringFromAssets(getAssets(), "about.html"), EnvUtils.getVersionName(),
                EnvUtils.getVersionCode());
        mDescr.setText(Html.fromHtml(rawString));
        // Anchors in the rendered HTML only respond to taps with this movement method set;
        // otherwise they are just styled text.
        mDescr.setMovementMethod(LinkMovementMethod.getInstance());

        mTerms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(About.this);
                // The terms text is read from assets again on every tap rather than being cached.
                b.setMessage(getStringFromAssets(getAssets(), "terms.txt"));
                b.setTitle("Terms and Conditions ");
                b.create().show();
            }
        });

        mDeviceId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value "<unknown>" marks a missing ID; in that case the tap does nothing and
                // no dialog opens.
                if (!"<unknown>".equals(StickmanApp.sAndroidId)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(About.this);
                    final TextView et = new TextView(About.this);
                    et.setTextSize(30);
                    et.setText(StickmanApp.sAndroidId);

                    b.setTitle("Device ID");
                    b.setView(et);
                    b.setPositiveButton(android.support.v7.appcompat.R.string.copy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the text shown in the dialog under the clip label "id", so
                            // the clipboard gets exactly what the user saw.
                            ClipData clip = ClipData.newPlainText("id", et.getText());
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                    b.create().show();
                }
            }
        });

        Analytics.screenView("about");
    }

    /**
     * Reads an asset line by line and joins the lines with no separator, so line breaks are
     * dropped. Returns null if the asset cannot be opened or read.
     */
    private static String getStringFromAssets(AssetManager assets, String filename) {
        String res;
        try {
            res = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    assets.open(filename)));
            String line;
            while ((line = reader.readLine()) != null) {
                res += line;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }
}
