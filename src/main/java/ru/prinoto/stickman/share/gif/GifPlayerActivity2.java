/*
 * Plays or shares a GIF file named by the EXTRA_PATH extra. With EXTRA_SHARE_ONLY set, the
 * activity only fires the send intent and finishes without showing anything. Otherwise it shows
 * the GIF in a GifImageButton, whose taps bring up a MediaController driving the GifDrawable. It
 * also wires a share button to the same share() routine. A missing path or an unreadable file ends
 * the activity at once.
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.EnvUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity2 extends BaseRoboActivity {

	public final static String EXTRA_PATH = "gif_path";
	public final static String EXTRA_SHARE_ONLY = "share_only";
	
	private String mPath;
	private boolean mShareOnly;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before the path check so that share-only mode can skip all view setup.
		mShareOnly = getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false);
		
		mPath = getIntent().getStringExtra(EXTRA_PATH);
		// Both modes need a path, so without one the activity closes before any layout is set.
		if (TextUtils.isEmpty(mPath)) {
			finish();
			return;
		}
		
		// Share-only mode shows no player UI; the share chooser is started and the activity
		// finishes straight away.
		if (mShareOnly) {
			share();
			finish();
			return;
		}
		
		setContentView(R.layout.gif_player2);
		
		GifImageButton gib = (GifImageButton) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gif_viewer2);
		try {
			// Decoding happens here, so a bad or unreadable file is caught below and closes the
			// activity instead of leaving an empty player.
			GifDrawable gifFromPath = new GifDrawable(mPath);
			gib.setImageDrawable(gifFromPath);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		final MediaController mc = new MediaController(this);
		// The drawable set just above is cast back to GifDrawable, which the controller uses as
		// its playback control for play, pause and seek.
		mc.setMediaPlayer((GifDrawable) gib.getDrawable());
		mc.setAnchorView(gib);

		gib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mc.show();
			}
		});
				
		findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gif_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}
	
	private void share() {
		Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
        sendIntent.setType("image/gif");
        // safeStartActivity reports whether the intent could be started; only a failure leads to
        // the error toast.
        if (EnvUtils.safeStartActivity(GifPlayerActivity2.this, sendIntent)) {
        } else {
        	Toast.makeText(GifPlayerActivity2.this, com.zalivka.newvp.R.string.error, Toast.LENGTH_SHORT).show();
        }
	}

}
