/*
 * Inflates the tutorials layout into a frame. It wires two buttons to open HtmlTutorial on a page
 * chosen by the device language, and hides a third. showDialog wraps a new instance in a titled
 * AlertDialog.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import java.util.Locale;

import ru.prinoto.stickman.help.HtmlTutorial;

public class Tutorials extends FrameLayout {
    public Tutorials(Context context) {
        super(context);
        init(context);
    }

    public Tutorials(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.tutorials, this);

        // Read once when the view is built, so "ru" gives the *_ru pages and any other language
        // the *_en pages.
        final String lang = Locale.getDefault().getLanguage().toLowerCase();

        findViewById(R.id.do_watch_tut_1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, HtmlTutorial.class);
                i.putExtra("tut_extra", "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
                context.startActivity(i);
            }
        });

        findViewById(R.id.do_watch_tut_2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, HtmlTutorial.class);
                i.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
                context.startActivity(i);
            }
        });

        // The first tutorial button from the layout is never shown.
        findViewById(R.id.do_watch_tut_0).setVisibility(GONE);
    }

    /**
     * Each call builds a new Tutorials view. The dialog has no buttons, so it only closes by the
     * platform's usual cancel actions.
     */
    public static void showDialog(Activity host) {

        AlertDialog.Builder b = new AlertDialog.Builder(host);
        Tutorials tutorials = new Tutorials(host);

        b.setTitle(R.string.tutorials);
        b.setView(tutorials);

        Dialog d = b.create();
        d.show();
    }

}
