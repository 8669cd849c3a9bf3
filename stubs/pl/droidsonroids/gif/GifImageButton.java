// Stand-in for pl.droidsonroids.gif.GifImageButton (android-gif-drawable library): an ImageButton
// that hosts a GifDrawable set in code.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GifImageButton extends ImageButton {

    public GifImageButton(Context context) {
        super(context);
    }

    /**
     * A GIF named by the XML src or background is not loaded here, unlike the library's button.
     */
    public GifImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
