/*
 * Loads the GIF whose file path arrives in the EXTRA_PATH intent extra, plays it on a loop in the
 * layout's image view, and lets the share button hand the same file to other apps as an image/gif
 * send intent.
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity extends BaseRoboActivity {

	public final static String EXTRA_PATH = "gif_path";
	
	private String mPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.gif_player);
		
		ImageView imv = (ImageView) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gif_viewer);
		
		try {
			// The path is kept in a field because the share listener reads it later.
			mPath = getIntent().getStringExtra(EXTRA_PATH);
			File f = new File(mPath);
			GifAnimationDrawable dr = new GifAnimationDrawable(f, true);
			imv.setImageDrawable(dr);	
			// The drawable is set to repeat rather than stop after one pass.
			dr.setOneShot(false);
						
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Button share = (Button) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gif_share);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty or missing path means there is nothing to share, so the tap does
				// nothing.
				if (!TextUtils.isEmpty(mPath)) {
		            Intent sendIntent = new Intent();
		            sendIntent.setAction(Intent.ACTION_SEND);
		            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
		            sendIntent.setType("image/gif");
		            startActivity(sendIntent);
		        }
			}
		});
	}
	
	

}
