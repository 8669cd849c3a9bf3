/*
 * Shows a rate-the-app prompt at most once, on the third counted launch, and sends the answer
 * either to a store page or to a feedback email. maybeOffer keeps a launch count and a don't-ask
 * flag in a private SharedPreferences file. show builds a dialog whose panels swap as the user
 * answers, and it logs the outcomes through Analytics.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;

public class AppRater2 {

	private final static String PREF_NAME = "apprater";
	private final static String LAUNCH_COUNT = "launch_count";
	private final static String DONT_ASK = "dontask";
	private final static int LAUNCHES_UNTIL_PROMPT = 3;
	
	public static void maybeOffer(Context context) {
		
		if (BuildType.isKDDI()) {
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 
				Context.MODE_PRIVATE);
		
		boolean dontask = prefs.getBoolean(DONT_ASK, false);
		
		if (dontask) {
			return;
		}
		
		// Counts this call before deciding. Calls one and two only store 1 and 2; the third stores
		// 3 and shows the dialog. After that, DONT_ASK ends every later call before the count
		// changes.
		long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAUNCH_COUNT, launch_count);
		editor.apply();

		if (launch_count == LAUNCHES_UNTIL_PROMPT) {
			show(context);
			// Set right after showing, so the prompt does not come back whatever the user taps or
			// if the dialog is cancelled.
			editor.putBoolean(DONT_ASK, true);
			editor.apply();
		}
	}
	
	public static void show(final Context ctx) {
		
		Analytics.event("ui", "app_rater2", "shown");
		
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(ctx).inflate(R.layout.apprater, null);
		dialog.setContentView(root);
		
		final TextView msg = (TextView) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_msg);
		
		final LinearLayout lay_main = (LinearLayout) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_lay_main);
		final LinearLayout lay_fuck = (LinearLayout) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_lay_fuck);
		final LinearLayout lay_great = (LinearLayout) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_lay_great);
		
		final Button main_yes = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_yes1);
		final Button main_no = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_no1);
		final Button great_yes = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_yes1_yes2);
		final Button great_no = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_yes1_no2);
		final Button fuck_no = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_no1_no2);
		final Button fuck_yes = (Button) root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.apprater_no1_yes2);
		
		// Closes the dialog without logging any event. great_no and fuck_no keep this listener.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		};
		main_no.setOnClickListener(close);
		great_no.setOnClickListener(close);
		fuck_no.setOnClickListener(close);

		// Tapping yes hides the main panel and shows the great panel, and only then gives
		// great_yes its listener.
		main_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lay_main.setVisibility(View.INVISIBLE);
				lay_great.setVisibility(View.VISIBLE);
				msg.setText(android.support.v7.appcompat.R.string.apprater_msg_great);

				great_yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// If the store cannot be opened, for example when no app handles the link,
						// the error is only printed. The event is still logged and the dialog
						// still closed.
						try {
							// BuildType chooses between a fixed store link and a market URI built
							// from this package name.
							Uri uri = Uri.parse(BuildType.isAmazon() ? "https://www.amazon.com/Example-Cartoon-App/dp/B000000000"
									: "market://details?id=" + ctx.getPackageName());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
							ctx.startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Analytics.event("ui", "app_rater2", "good");
						dialog.dismiss();
					}
				});
			}
		});

		// This replaces the close listener set on main_no above, since a View holds one click
		// listener, so no opens the feedback panel instead of closing.
		main_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lay_main.setVisibility(View.INVISIBLE);
				lay_fuck.setVisibility(View.VISIBLE);
				msg.setText(android.support.v7.appcompat.R.string.apprater_msg_bad);

				fuck_yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A mailto SENDTO intent with the app name as its subject, offered through
						// a chooser.
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto",
								"feedback@mail.example", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(android.support.v7.appcompat.R.string.app_name));
						ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.whattodo)));

						Analytics.event("ui", "app_rater2", "bad+feedback");

						dialog.dismiss();
					}
				});
			}
		});

		// Touches outside the dialog do not dismiss it, so only its buttons or the back key close
		// it.
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
	}
}
