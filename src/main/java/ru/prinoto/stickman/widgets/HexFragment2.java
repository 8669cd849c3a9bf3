/*
 * Landing dialog where the user picks a starting background from a strip of thumbnails and starts
 * a new cartoon. Tapping a thumbnail stores its name as the adapter's active entry; the
 * new-cartoon button runs doLoad, which loads an empty scene off the main thread and then opens
 * MainActivity2 with that background. On the very first launch the view setup loads the intro
 * tutorial at once instead. Thumbnails bind only after reload sets mAllowedToLoad, and the view
 * setup calls reload itself.
 */
package ru.prinoto.stickman.widgets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.DevTools;
import com.zalivka.commons.utils.ScrProps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.units.Manifest;

public class HexFragment2 extends DialogFragment {

    private RecyclerView mPacksList;
    private RecyclerView mBgsList;
    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager mGridLayoutManager;
    private BackgroundsAdapter mBgsAdapter;
    private PacksAdapter mPacksAdapter;

    /**
     * Read once when the class loads, so the application instance must already exist; it sizes
     * both the blank thumbnail and every thumbnail view.
     */
    private static int THUMB_SIZE = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.bg_thumb_size);

    /**
     * While false, background items bind nothing and stay empty.
     */
    public boolean mAllowedToLoad = false;

    // is called when ready to proceed
    public void reload(){
        mAllowedToLoad = true;
        // Before the view exists there is no adapter; setting the flag is then enough, since
        // binding checks it later.
        if (mBgsAdapter != null){
            mBgsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.inap.animation.a3danimation.R.layout.landing, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBgsList = new RecyclerView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.fragment_cont))
                .addView(mBgsList, params);

        // reverseLayout is true, so items are laid out from the far end: the first entry, the
        // blank background, sits where a normal horizontal list would put its last item.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        mBgsList.setLayoutManager(mLayoutManager);

        mBgsAdapter = new BackgroundsAdapter();
        mBgsList.setAdapter(mBgsAdapter);
        // Tells the list that adapter changes do not alter its own size.
        mBgsList.setHasFixedSize(true);

        Button newCartoon = (Button) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.landing_new_cartoon);
        newCartoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLoad(false);
            }
        });

        // Enables thumbnail binding now that the adapter exists.
        reload();

        // The very first launch opens the intro scene; the mark keeps the time of that launch.
        File mark = new File(StickmanApp.FIRST_LAUNCH_FILE);
        // When the mark cannot be written the error is only logged and the intro still loads, so a
        // later launch finds no mark and takes this path again.
        if (!mark.exists()) {
            try {
                FileWriter w = new FileWriter(mark);
                w.write(String.valueOf(System.currentTimeMillis()));
                w.close();
            } catch (IOException e) {
                Log.e("HexFragment2", "Cannot mark the first launch", e);
            }
            doLoad(true);
        }
    }

    /**
     * Loads a scene off the main thread and then opens the main screen. firstLaunch chooses the
     * intro tutorial over an empty scene and also decides whether a progress dialog is shown.
     */
    public void doLoad(final boolean firstLaunch){
        new AsyncTask<Void, Void, Exception>(){
            ProgressDialog mPd;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (firstLaunch){
                    // Any Throwable while building or showing the progress dialog is ignored, and
                    // loading goes on without it.
                    try {
                        mPd = new ProgressDialog(getActivity());
                        mPd.setMessage(getString(R.string.loading));
                        mPd.show();
                    } catch (Throwable e){
                    }
                }
            }
            @Override
            protected Exception doInBackground(Void... params) {
                // A failure is returned rather than thrown, so onPostExecute can report it on the
                // main thread.
                try {
                    if (firstLaunch){
                        SceneManager.getInstance().loadIntroTutorial();
                    } else {
                        SceneManager.getInstance().loadEmptyScene();
                    }
                } catch (Exception e) {
                    return e;
                }
                return null;
            }
            @Override
            protected void onPostExecute(Exception e){
                // The fragment may be detached by the time loading ends; with no activity there is
                // nothing to start, and only a dialog whose window is still there is dismissed.
                if (getActivity() == null){
                    if (mPd != null && mPd.getWindow().getDecorView().isAttachedToWindow()){
                        mPd.dismiss();
                    }
                    return;
                }
                // The main screen is started on success and on failure alike; only on success does
                // the intent get the background and first-launch extras.
                final Intent intent = new Intent(getActivity(), MainActivity2.class);
                if (e == null){
                    // pass chosen background to mainActivity
                    if (!TextUtils.isEmpty(mBgsAdapter.mActive)) {
                        intent.putExtra("load_bg", "common:" + mBgsAdapter.mActive);
                    }
                    intent.putExtra("first_launch", firstLaunch);
                } else {
                    DevTools.sendStacktrace(getActivity(), e);
                }
                getActivity().startActivity(intent);
                if (mPd != null){
                    mPd.dismiss();
                }
                // Records the chosen background, with "<blank>" standing for the empty entry.
                Analytics.event("content2", "initial_bg",
                        TextUtils.isEmpty(mBgsAdapter.mActive) ? "<blank>" : mBgsAdapter.mActive);
            }
        }.execute();
    }

    /**
     * Lists the scene packs that SceneManager reports when the adapter is built, each with its
     * translated name and scene thumbnail.
     */
    class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<>();

        PacksAdapter(){
            mPacks.addAll(SceneManager.getAvailablePacks());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.layout.pack_chooser_elem, null);
            PackPosterHolder holder = new PackPosterHolder(view);
            holder.mThumb = (ImageView) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.pack_chooser_elem_thumb);
            holder.mText = (TextView) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.pack_chooser_elem_text);
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Scaled margins of 5 on the left, right and bottom, none on top.
            pars.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(pars);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final String packName = mPacks.get(position);
            PackPosterHolder holder = (PackPosterHolder) viewHolder;
            // Each bind looks the pack up again by name in the manifest and asks SceneManager for
            // its thumbnail; nothing is cached in this adapter.
            Manifest.Pack pack = Manifest.getInstance().getPack(packName);
            holder.mText.setText(pack.getTranslatedName());
            final Bitmap bm = SceneManager.getInstance().getSceneThumb(packName, false);
            holder.mThumb.setImageBitmap(bm);
            holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        private class PackPosterHolder extends RecyclerView.ViewHolder {

            ImageView mThumb;
            TextView mText;

            public PackPosterHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Holds the fixed background choices and which one is active; mActive starts empty, so the
     * blank background is selected until a thumbnail is tapped.
     */
    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        private List<String> mBgs = new LinkedList<String>();
        private String mActive = "";

        BackgroundsAdapter(){
            // The empty name stands for no background and is drawn as a white square.
            mBgs.add("");
            mBgs.add("bigtree");
            mBgs.add("field");
            mBgs.add("green");
            mBgs.add("green2");
            mBgs.add("lava");
            mBgs.add("moonlight");
            mBgs.add("nightcity");
            mBgs.add("office");
            mBgs.add("snowfield");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ImageView view = new ImageView(getActivity());
            ViewHolder h = new ViewHolder(view);
            h.mThumb = view;
            return h;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (!mAllowedToLoad){
                return;
            }
            final String bgString = getItem(position);
            Bitmap thumb;
            // Named backgrounds come from the shared thumbnail cache under a colon-prefixed key,
            // e.g. "lava" is looked up as ":lava".
            if (!TextUtils.isEmpty(bgString)) {
                thumb = BackgroundUtils.sThumbsCache.get(":" + bgString);
            } else {
                // supply empty bg
                thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
                thumb.eraseColor(Color.WHITE);
            }
            viewHolder.mThumb.setImageBitmap(thumb);

            // Set on every bind so each item is a THUMB_SIZE square whatever the recycled view
            // held before.
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE);

            viewHolder.mThumb.setLayoutParams(pars);

            viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActive = bgString;
                    // Rebinding every item moves the highlight: the old selection loses it and the
                    // tapped one gains it.
                    notifyDataSetChanged();
                }
            });
            boolean active = TextUtils.equals(bgString, mActive);
            // The active item gets scaled padding of 5 and a colored background, which shows as a
            // frame around its thumbnail; others get neither, so a recycled view loses a stale
            // highlight.
            final int pad = active ? ScrProps.scale(5) : 0;
            viewHolder.mThumb.setPadding(pad, pad, pad, pad);
            viewHolder.mThumb.setBackgroundColor(active ? Color.parseColor("#00ffff") : Color.TRANSPARENT);
        }

        public String getItem(int position){
            return mBgs.get(position);
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
