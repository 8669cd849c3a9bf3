/*
 * Shows the saved scene archives in the save directory as a grid of thumbnails inside a dialog
 * fragment, and lets the user open, play, delete or share them. onCreate registers a local
 * broadcast receiver that re-scans the directory whenever ACTION_SAVED is sent. onViewCreated
 * builds the RecyclerView, sets the column count on the first pre-draw, adds an autosave tile in
 * normal mode and loads the list. A tapped tile loads its archive through SceneManager on a
 * background task, then starts an activity. mModeBest chooses between ordinary archives and those
 * prefixed "best_", so it has to be set before the view is created.
 */
package ru.prinoto.stickman;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.Fonts;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SavedChooserFragment extends DialogFragment {

    /**
     * Action of the local broadcast this fragment listens for between onCreate and onDestroy; any
     * sender causes the list to be re-read from disk.
     */
    public static final String ACTION_SAVED = "action_saved";

    /**
     * Grid cell width in pixels; the pre-draw listener divides the view width by it to get the
     * column count.
     */
    private static final int THUMB_WIDTH =
            (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);
    /**
     * Cell height in pixels, used for the autosave tile and for the stub thumbnail bitmap.
     */
    private static final int THUMB_HEIGHT =
            (int) StickmanApp.sInstance.getResources()
                    .getDimension(
                            com.animationcartoon.drawcartoon.animationmaker.animation3d.R.dimen
                                    .saved_scene_thumb_height);

    static final int OPEN = 0;
    static final int DELETE = 1;
    static final int SHARE = 2;

    private RecyclerView mList;
    /**
     * Created together with the fragment, so a broadcast that arrives before the view exists can
     * still refresh the list.
     */
    private ScenesAdapter mAdapter = new ScenesAdapter();

    /**
     * When true, only "best_" archives are listed, there is no autosave tile and no top padding,
     * and tablets get a dialog title; read in onViewCreated and in every update.
     */
    public boolean mModeBest = false;
    private View mAutosavedWidget;
    private GridLayoutManager mGridLayoutManager;

    /**
     * Re-scans the save directory through the adapter; called at the end of onViewCreated.
     */
    public void reload() {
        mAdapter.update();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the application-wide instance and paired with the unregister in onDestroy,
        // so it lives exactly as long as the fragment instance.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                .registerReceiver(mMsgReceiver, new IntentFilter(ACTION_SAVED));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the RecyclerView is not part of this layout and is added to
        // its rv_container in onViewCreated.
        return inflater.inflate(
                com.animationcartoon.drawcartoon.animationmaker.animation3d.R.layout.saved_chooser2,
                null);
    }

    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.update();
            }
        }
    };

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Built in code with one column, because the real column count needs the laid-out width.
        mList = new RecyclerView(getActivity());
        final FrameLayout rvCont = (FrameLayout) view.findViewById(com.animationcartoon.drawcartoon
                .animationmaker.animation3d.R.id.rv_container);
        rvCont.addView(mList);

        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(mGridLayoutManager);

        mList.setAdapter(mAdapter);

        // Width is only known after layout, so the grid is sized once, on the first pre-draw.
        // Example: width 1080 and THUMB_WIDTH 300 give 3 columns, 180 px left over and 90 px
        // padding on each side, which centres the grid. Returning false cancels this frame so the
        // next one draws with the new span count, and the listener removes itself so it runs only
        // once.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int columnNum = view.getWidth() / THUMB_WIDTH;
                mGridLayoutManager.setSpanCount(columnNum);
                int gridPadding = (view.getWidth() - THUMB_WIDTH * columnNum) / 2;
                // Top padding is 100 scaled units in normal mode and none in best mode.
                mList.setPadding(gridPadding,
                        ScrProps.scale(mModeBest ? 0 : 100),
                        gridPadding,
                        0);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        if (!mModeBest) {
            // Normal mode gets a fixed-size tile for the autosaved scene that reuses the grid item
            // layout, label typeface and scale type; tapping it opens the "aaa_autosaved" archive,
            // and onStart shows or hides it.
            mAutosavedWidget = LayoutInflater.from(getActivity())
                    .inflate(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.layout
                            .saved_scenes_new, null);
            mAutosavedWidget.setBackgroundColor(getResources().getColor(com.zalivka.newvp.R.color.bright_green));
            ((FrameLayout) view.findViewById(com.animationcartoon
                    .drawcartoon.animationmaker.animation3d.R.id.autosaved_container))
                    .addView(mAutosavedWidget);
            ImageView asThumb = (ImageView) mAutosavedWidget
                    .findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R
                            .id.save_thumb);
            TextView asText = (TextView) mAutosavedWidget
                    .findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R
                            .id.saved_label);
            asText.setText(R.string.autosaved);
            asText.setTypeface(mAdapter.mTypeface);
            asThumb.setScaleType(ImageView.ScaleType.FIT_XY);
            mAutosavedWidget.setLayoutParams(new FrameLayout.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));
            mAutosavedWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSceneByName("aaa_autosaved");
                }
            });
        } else {
            // In best mode only the title changes, and only when the fragment is shown as a dialog
            // on a tablet.
            if (getDialog() != null && EnvUtils.isTablet()) {
                getDialog().setTitle(R.string.best_scenes);
            }
        }

        reload();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked on every onStart, so an autosave written while the fragment was stopped shows up
        // on return; INVISIBLE keeps the tile's space in the layout.
        if (mAutosavedWidget != null) {
            mAutosavedWidget
                    .setVisibility(new File(StickmanApp.getSaveArchiveName(
                            "aaa_autosaved")).exists() ?
                            View.VISIBLE : View.INVISIBLE);
        }
    }

    @NonNull
    static String extractArchiveName(String in) {
        return in.replace(".ats", "");
    }

    /**
     * Returns the listed file name with its extension; pos must lie within the list built by the
     * last update.
     */
    public String getNameByPosition(int pos) {
        return mAdapter.getItem(pos);
    }

    /**
     * Opens the scene with autoplay off, which leads to MainActivity2; playSceneByName below
     * differs only in its analytics label and autoplay on.
     */
    public void openSceneByName(String nameNoExt) {
        Analytics.event("content", "load_saved", nameNoExt);
        openSceneByPath(StickmanApp.getSaveArchiveName(nameNoExt), false);
    }

    public void playSceneByName(String nameNoExt) {
        Analytics.event("content", "load_played", nameNoExt);
        openSceneByPath(StickmanApp.getSaveArchiveName(nameNoExt), true);
    }

    /**
     * Shows a progress dialog on the UI thread, loads the archive and calls ffToEnd on the
     * background thread, then acts on the outcome back on the UI thread. The exception is returned
     * instead of thrown so that onPostExecute can report it.
     */
    private void openSceneByPath(String path, final boolean autoplay) {
        new AsyncTask<String, Void, Exception>() {

            // Created when the task object is built, on the calling thread, while the fragment
            // still has its activity.
            private ProgressDialog mPd = new ProgressDialog(getActivity());

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mPd.setMessage(getString(R.string.loading));
                mPd.show();
            }

            @Override
            protected Exception doInBackground(String... paths) {
                try {
                    SceneManager.getInstance().loadFromPath(paths[0]);
                    SceneManager.getInstance().getCurrentScene().ffToEnd();
                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                // Detached while loading (e.g. by rotation): no activity to start from, and a
                // dialog whose window went with the old activity is not dismissed again.
                if (getActivity() == null) {
                    if (mPd.getWindow().getDecorView().isAttachedToWindow()) {
                        mPd.dismiss();
                    }
                    return;
                }
                if (e == null) {
                    // Autoplay starts FullPreviewOld with the credits and no_ads extras set;
                    // otherwise MainActivity2 is started.
                    if (autoplay) {
                        Intent i = new Intent(getActivity(), FullPreviewOld.class);
                        i.putExtra("credits", true);
                        i.putExtra("no_ads", true);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getActivity(), MainActivity2.class);
                        getActivity().startActivity(i);
                    }
                } else {
                    // On failure the trace is printed and a short toast shown; the dialog is
                    // dismissed on both paths by the last line.
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            com.zalivka.newvp.R.string.error,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                mPd.dismiss();
            }
        }.execute(path);
    }

    /**
     * Takes the file name with extension and joins it straight to SAVED_DIR, unlike the open
     * methods, which take the name without extension. The result of delete is not checked, and the
     * list is re-read either way.
     */
    public void deleteScene(String filename) {
        new File(StickmanApp.SAVED_DIR + "/" + filename).delete();
        mAdapter.update();
    }

    public void share(String filename) {
        String fullpath = StickmanApp.getSaveArchiveName(extractArchiveName(filename));
        String temppath = StickmanApp.APP_DIR + "/" + filename;
        File targ = new File(temppath);
        try {
            // Returns false when the file already exists; the FileOutputStream then truncates and
            // overwrites it, so an earlier copy is replaced.
            targ.createNewFile();
            IOUtils.copy(new FileInputStream(new File(fullpath)), new FileOutputStream(targ));
        } catch (IOException e) {
            e.printStackTrace();
            // nothing to attach
            return;
        }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/x-zip-compressed");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Animating Touch Saved");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "extra text");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + temppath));
        startActivity(Intent.createChooser(emailIntent, "Send the file"));
    }

    class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

        /**
         * File names with extension, newest first; cleared and refilled by each update.
         */
        private List<String> mScenes = new LinkedList<String>();
        Typeface mTypeface;
        private Drawable mStarDrawable;
        /**
         * Keyed by the scene name without extension, as bound in onBindViewHolder.
         */
        private LruCache<String, Bitmap> mCache;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }

            ImageView mThumb;
            TextView mName;
        }

        ScenesAdapter() {
            mTypeface = Fonts.getTypeface(2);
            Bitmap bm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(),
                    com.inap.animation.a3danimation.R.drawable.star);
            mStarDrawable = new BitmapDrawable(StickmanApp.sInstance.getResources(), bm);
            // Needed because setCompoundDrawables uses the drawable's own bounds; without them the
            // star would be drawn with zero size.
            mStarDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());

            // With the default entry size it holds up to 100 thumbnails. On a miss, get calls
            // create on the calling thread, which reads thumb_big.png from the archive if it is
            // there and thumb.png otherwise. On IOException the shared ALPHA_8 stub is returned
            // and cached under that key, so that archive is not read again until the entry is
            // evicted.
            mCache = new LruCache<String, Bitmap>(100) {
                private Bitmap mStub = Bitmap.createBitmap(THUMB_WIDTH,
                        THUMB_HEIGHT, Bitmap.Config.ALPHA_8);

                @Override
                protected Bitmap create(String key) {
                    File archFile = new File(StickmanApp.getSaveArchiveName(key));
                    Bitmap bm = null;
                    try {
                        if (ZipUtils.hasFile(archFile.getAbsolutePath(), "thumb_big.png")) {
                            bm = ZipUtils.getBitmap(archFile, "thumb_big.png");
                        } else {
                            bm = ZipUtils.getBitmap(archFile, "thumb.png");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bm = mStub;
                    }
                    return bm;
                }
            };
        }

        public void update() {
            mScenes.clear();
            File dir = new File(StickmanApp.SAVED_DIR);

            // Keeps ".ats" files that start with neither "~" nor "aaa_autosaved", then requires
            // the "best_" prefix to match the mode. Example: "best_run.ats" appears only in best
            // mode, "run.ats" only in normal mode, and "~tmp.ats" never.
            String names[] = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    boolean hidden = filename.startsWith("~");
                    boolean autosaved = filename.startsWith("aaa_autosaved");
                    boolean commonCrit = filename.endsWith(".ats") && !hidden && !autosaved;
                    return commonCrit ? mModeBest == filename.startsWith("best_") : false;
                }
            });

            // File.list returns null when the directory is missing or can't be read; that is
            // treated as an empty list.
            if (names == null) {
                names = new String[0];
            }

            // Orders archives by lastModified in whole seconds, newest first; files changed within
            // the same second compare equal and keep their order.
            Arrays.sort(names, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return (int) (new File(StickmanApp.getSaveArchiveName(rhs)).lastModified() / 1000 -
                            new File(StickmanApp.getSaveArchiveName(lhs)).lastModified() / 1000);
                }
            });

            mScenes.addAll(Arrays.asList(names));
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated without a parent, so the item gets the RecyclerView's default layout
            // params.
            View rootlay = LayoutInflater.from(getActivity())
                    .inflate(com.animationcartoon.drawcartoon
                                    .animationmaker.animation3d.R.layout.saved_scenes_new,
                            null);
            ViewHolder h = new ViewHolder(rootlay);

            h.mThumb = (ImageView) rootlay.findViewById(com.animationcartoon
                    .drawcartoon.animationmaker.animation3d.R.id.save_thumb);
            h.mName = (TextView) rootlay.findViewById(com.animationcartoon
                    .drawcartoon.animationmaker.animation3d.R.id.saved_label);

            // KDDI builds hide the label and show only the thumbnail.
            if (BuildType.isKDDI()) {
                h.mName.setVisibility(View.GONE);
            }

            return h;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final String name = extractArchiveName(getItem(position));

            viewHolder.mName.setTypeface(mTypeface);
            viewHolder.mName.setText(name);
            // A "best_" prefix puts the star to the left of the label and makes a tap play the
            // scene instead of opening it.
            final boolean isBest = name.startsWith("best_");
            viewHolder.mName.setCompoundDrawables(isBest ? mStarDrawable : null, null, null, null);
            viewHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);
            // On the first bind of a name this decodes from the zip on the UI thread; later binds
            // are served from the cache.
            viewHolder.mThumb.setImageBitmap(mCache.get(name));

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The adapter position is stored as the view's tag so the context menu handler
                    // can look the file up with getNameByPosition; the view is registered and its
                    // menu opened in the same step.
                    v.setTag(position);
                    getActivity().registerForContextMenu(v);
                    getActivity().openContextMenu(v);
                    return true;
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isBest) {
                        playSceneByName(name);
                    } else {
                        openSceneByName(name);
                    }
                }
            });
        }

        /**
         * Returns the raw file name, extension included; extractArchiveName gives the display and
         * cache form.
         */
        public String getItem(int pos) {
            return mScenes.get(pos);
        }

        @Override
        public int getItemCount() {
            return mScenes.size();
        }
    }
}
