package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.io.IOException;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.Stuff;

import ru.prinoto.stickman.firebase.ChannelsFragment;
import ru.prinoto.stickman.share.Export;
import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.widgets.FontFragment;
import ru.prinoto.stickman.widgets.HexFragment2;
import ru.prinoto.stickman.widgets.KddiPushDialog;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * The launcher and the editor host: with no scene it shows the start screen (HexFragment2),
 * otherwise the scene in StickmanView with the frames strip.
 */
public class MainActivity2 extends BaseRoboActivity implements IRangeDialog {
    private static final String TAG = "MainActivity2";
    public static final String EXTRA_LOAD_BG = "load_bg";
    public static final String TAG_LANDING = "landing";
    public static final String TAG_ITEMS = "items";
    public static final String TAG_LICENSING = "licensing";
    /** The scene is kept under this name whenever the editor goes to the background. */
    public static final String AUTOSAVE_NAME = "aaa_autosaved";

    private static final int MENU_ADD_FRAME = 1;
    private static final int MENU_UNDO = 2;
    private static final int MENU_ITEMS = 10;
    private static final int MENU_SAVED = 15, MENU_BEST = 16;
    private static final int MENU_CHANNELS = 22, MENU_BACKGROUND = 23;
    private static final int MENU_SETTINGS = 30, MENU_TUTORIALS = 31, MENU_FONTS = 32;
    private static final int MENU_EXPORT_VIDEO = 40, MENU_EXPORT_GIF = 41, MENU_VK_SHARE = 42;
    private static final int MENU_YT_SHARE = 43;

    public StickmanView mStickmanView;
    public SeekFramesBar mSeekFramesBar;
    private Scene mScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && !BuildType.isKDDI() && !BuildType.isAmazon()) {
            LicensingFragment licensing = new LicensingFragment();
            if (!licensing.quickCheck()) {
                licensing.show(getFragmentManager(), TAG_LICENSING);
            }
        }
        mScene = SceneManager.getInstance().getCurrentScene();
        String bg = getIntent().getStringExtra(EXTRA_LOAD_BG);
        if (mScene == null && bg != null) {
            try {
                SceneManager.getInstance().loadEmptyScene();
                mScene = SceneManager.getInstance().getCurrentScene();
            } catch (Exception e) {
                Log.e(TAG, "Cannot make a scene", e);
            }
        }
        if (mScene == null) {
            showLanding(savedInstanceState);
            return;
        }
        if (bg != null) {
            mScene.mBackground = bg;
        }
        showEditor();
    }

    private void showLanding(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HexFragment2(), TAG_LANDING).commit();
            AppRater2.maybeOffer(this);
            if (BuildType.isKDDI() && KddiPushDialog.shouldShowDialogOnLaunch()) {
                new KddiPushDialog().show(getFragmentManager(), "kddi_push");
            }
        }
    }

    private void showEditor() {
        setContentView(R.layout.editor);
        mStickmanView = (StickmanView) findViewById(R.id.editor_stickman_view);
        mSeekFramesBar = (SeekFramesBar) findViewById(R.id.editor_seek_frames);
        mStickmanView.setScene(mScene);
        mSeekFramesBar.setScene(mScene);
        mSeekFramesBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    showFrame(progress);
                }
            }
        });
        findViewById(R.id.editor_prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekFramesBar.prevPage();
            }
        });
        findViewById(R.id.editor_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekFramesBar.nextPage();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScene != null) {
            try {
                SceneManager.getInstance().saveScene(mScene, AUTOSAVE_NAME);
            } catch (IOException e) {
                Log.e(TAG, "Autosave failed", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        ItemChooserFragment2 items = (ItemChooserFragment2) getSupportFragmentManager().findFragmentByTag(TAG_ITEMS);
        if (items == null || !items.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Makes frame index current in the scene and shows it. */
    public void showFrame(int index) {
        mScene.setFrame(index);
        mStickmanView.select(null);
        mSeekFramesBar.refresh();
        mStickmanView.invalidate();
    }

    @Override
    public void showRangeDialog(final Scene scene, Bundle args) {
        int[] range = scene.getActiveRange();
        final NumberPicker from = makePicker(scene, range[0]);
        final NumberPicker to = makePicker(scene, range[1]);
        LinearLayout lay = new LinearLayout(this);
        lay.setGravity(Gravity.CENTER);
        lay.addView(from);
        lay.addView(to);
        new AlertDialog.Builder(this)
                .setTitle(R.string.range_title)
                .setView(lay)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scene.setActiveRange(from.getValue() - 1, to.getValue() - 1);
                        mSeekFramesBar.invalidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private NumberPicker makePicker(Scene scene, int value) {
        NumberPicker p = new NumberPicker(this);
        p.setMinValue(1);
        p.setMaxValue(scene.getFramesNumber());
        p.setValue(value + 1);
        return p;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mScene == null) {
            return super.onCreateOptionsMenu(menu);
        }
        menu.add(Menu.NONE, MENU_ADD_FRAME, Menu.NONE, R.string.menu_add_frame);
        menu.add(Menu.NONE, MENU_UNDO, Menu.NONE, R.string.menu_undo);
        menu.add(Menu.NONE, MENU_SAVED, Menu.NONE, R.string.saved_scenes);
        menu.add(Menu.NONE, MENU_BEST, Menu.NONE, R.string.best_scenes);
        menu.add(Menu.NONE, MENU_EXPORT_VIDEO, Menu.NONE, R.string.menu_export_video);
        menu.add(Menu.NONE, MENU_EXPORT_GIF, Menu.NONE, R.string.menu_export_gif);
        menu.add(Menu.NONE, MENU_VK_SHARE, Menu.NONE, R.string.menu_vk_share);
        menu.add(Menu.NONE, MENU_YT_SHARE, Menu.NONE, R.string.menu_yt_share);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        menu.add(Menu.NONE, MENU_TUTORIALS, Menu.NONE, R.string.menu_tutorials);
        menu.add(Menu.NONE, MENU_FONTS, Menu.NONE, R.string.menu_fonts);
        menu.add(Menu.NONE, MENU_ITEMS, Menu.NONE, R.string.menu_catalog_items);
        menu.add(Menu.NONE, MENU_CHANNELS, Menu.NONE, R.string.menu_channels);
        menu.add(Menu.NONE, MENU_BACKGROUND, Menu.NONE, R.string.menu_background);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_SAVED || id == MENU_BEST) {
            SavedChooserFragment saved = new SavedChooserFragment();
            saved.mModeBest = id == MENU_BEST;
            saved.show(getSupportFragmentManager(), TAG_SAVED);
            return true;
        }
        if (id == MENU_EXPORT_VIDEO || id == MENU_EXPORT_GIF) {
            Export.start(this, mScene, id == MENU_EXPORT_VIDEO ? FramesGeneratorService.FORMAT_VIDEO
                    : FramesGeneratorService.FORMAT_GIF, FramesGeneratorService.SDCARD);
            return true;
        }
        if (id == MENU_VK_SHARE) {
            Export.shareVk(this, mScene);
            return true;
        }
        if (id == MENU_YT_SHARE) {
            Export.start(this, mScene, FramesGeneratorService.FORMAT_VIDEO, FramesGeneratorService.YOUTUBE);
            return true;
        }
        if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        if (id == MENU_TUTORIALS) {
            Stuff.sWidgetsInterface.showTutorials(this);
            return true;
        }
        if (id == MENU_FONTS) {
            new FontFragment().show(getFragmentManager(), "fonts");
            return true;
        }
        if (id == MENU_ITEMS) {
            ItemChooserFragment2 items = new ItemChooserFragment2();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, items, TAG_ITEMS)
                    .addToBackStack(TAG_ITEMS).commit();
            getSupportFragmentManager().executePendingTransactions();
            items.init(new UPoint(mScene.mSize.w / 2f, mScene.mSize.h / 2f));
            return true;
        }
        if (id == MENU_CHANNELS) {
            new ChannelsFragment().show(getSupportFragmentManager(), "channels");
            return true;
        }
        if (id == MENU_BACKGROUND) {
            BgCropFragment.start(this);
            return true;
        }
        if (id == MENU_ADD_FRAME) {
            mScene.addFrame();
            mScene.writeUndo();
            showFrame(mScene.getCurrentIndex());
            return true;
        }
        if (id == MENU_UNDO) {
            if (mScene.undo()) {
                showFrame(mScene.getCurrentIndex());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // SAVED SCENES: the rows of SavedChooserFragment register themselves for this context menu,
    // with their position as the view tag; the entries route to deleteScene / share.
    public static final String TAG_SAVED = "saved";

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final SavedChooserFragment saved =
                (SavedChooserFragment) getSupportFragmentManager().findFragmentByTag(TAG_SAVED);
        if (saved == null || !(v.getTag() instanceof Integer)) {
            return;
        }
        final int pos = (Integer) v.getTag();
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onSavedSceneAction(saved, item.getItemId(), pos);
                return true;
            }
        };
        menu.add(Menu.NONE, SavedChooserFragment.DELETE, Menu.NONE, R.string.scene_delete)
                .setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, SavedChooserFragment.SHARE, Menu.NONE, R.string.scene_share)
                .setOnMenuItemClickListener(listener);
    }

    void onSavedSceneAction(SavedChooserFragment saved, int action, int pos) {
        String name = saved.getNameByPosition(pos);
        if (action == SavedChooserFragment.DELETE) {
            saved.deleteScene(name);
        } else if (action == SavedChooserFragment.SHARE) {
            saved.share(name);
        }
    }
}
