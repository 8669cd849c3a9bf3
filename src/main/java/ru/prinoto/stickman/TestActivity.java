package ru.prinoto.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import ru.prinoto.stickman.widgets.WhatsNewFragment;

/**
 * Shows only WhatsNewFragment inside a full-screen container made in code.
 */
public class TestActivity  extends BaseRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewFragment whatsNewFragment = new WhatsNewFragment();

        FrameLayout f = new FrameLayout(this);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        f.setLayoutParams(params);
        // The container needs this id so that the fragment transaction below can attach to it.
        f.setId(R.id.gift_id);
        setContentView(f);

        // A recreated activity keeps the fragment the manager restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.gift_id, whatsNewFragment).commit();
        }

    }
}
