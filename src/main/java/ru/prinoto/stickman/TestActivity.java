/*
 * Shows a WhatsNewFragment full-screen inside a FrameLayout that is built in code rather than
 * inflated from a layout file.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import ru.prinoto.stickman.widgets.WhatsNewFragment;

public class TestActivity  extends BaseRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewFragment whatsNewFragment = new WhatsNewFragment();

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // The container needs this id because the fragment is added, and restored after
        // recreation, by container id.
        container.setId(R.id.gift_id);
        setContentView(container);

        // A recreated activity keeps the fragment the manager restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.gift_id, whatsNewFragment).commit();
        }

    }
}
