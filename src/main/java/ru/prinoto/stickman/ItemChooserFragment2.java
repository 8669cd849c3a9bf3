/*
 * A fragment that lets the user pick items to place on the current scene, using one RecyclerView
 * that swaps between a pack chooser (PacksAdapter) and an item list (ItemsAdapter). Tapping a pack
 * writes it into the shared Manifest.getInstance().mCurrentConfig and rebuilds the item list from
 * the packs in that config. Tapping an item instantiates it on the scene's active frames at
 * mInsertPoint, or opens the purchase screen if the item is locked. Other rows in the item list
 * open folders, the pack-config dialog, the editor or a debounced search. The show* methods use
 * mList and mOverlay, so onViewCreated must run before them.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.CountryPolicy;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.Fonts;
import com.zalivka.commons.utils.ScrProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * Kept across configuration changes (see onCreate), so its adapters, insert point and search
 * results last for the whole retained lifetime.
 */
public class ItemChooserFragment2 extends RoboFragment {

    /**
     * Read once in onCreate. Item insertion and setAll both depend on it, and setAll closes the
     * host activity when it is null.
     */
    private Scene mCurrentScene;
    private SceneManager mSceneManager = SceneManager.getInstance();
    private RecyclerView mList;
    private ItemsAdapter mItemsAdapter = new ItemsAdapter();
    private PacksAdapter mPacksAdapter = new PacksAdapter();
    private TextView mOverlay;
    /**
     * Where new items are placed. It stays at (0, 0) until init supplies a point.
     */
    private UPoint mInsertPoint = new UPoint(0, 0);
    /**
     * Pack key for the row that opens the community downloader instead of an item list.
     */
    private static final String PACK_DOWNLOAD_SUBST = "~download";
    /**
     * Filled in place by Manifest.search from the debounced search handler, then copied into the
     * item list by setSearchResult.
     */
    private List<Manifest.Item> mSearchResult = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentScene = mSceneManager.getCurrentScene();
        // there may be no current scene at this point
        if (mCurrentScene == null) {
            // finish only schedules closing, so onCreate keeps going and still registers the
            // receivers below; onDestroy unregisters them.
            getActivity().finish();
        }
        // Because the instance is retained, onCreate and onDestroy run once for the fragment's
        // lifetime, not once per rotation. The receivers therefore stay registered, and the
        // adapters keep their lists, while views are recreated.
        setRetainInstance(true);

        // Both receivers go through the app-level LocalBroadcastManager, so the instance passed to
        // unregisterReceiver in onDestroy is the same one.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mManifestUpdateListener,
                new IntentFilter("manifest.reloaded"));
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mPacksUpdateListener,
                new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate. Otherwise the retained listeners would keep the
        // destroyed fragment reachable.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mManifestUpdateListener);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mPacksUpdateListener);
    }

    /**
     * When the manifest reloads, cached bitmaps may belong to items that changed, so the scene
     * manager's cache is cleared and thumbnails are fetched again on the next bind.
     */
    private BroadcastReceiver mManifestUpdateListener =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSceneManager.clearBitmapsCache();
        }
    };

    /**
     * Runs when unpacking finishes and re-reads the available packs, so a newly unpacked pack
     * appears in the chooser.
     */
    private BroadcastReceiver mPacksUpdateListener =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPacksAdapter.update();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The item list itself is not part of this layout;
        // onViewCreated adds it.
        return inflater.inflate(R.layout.item_chooser, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built in code on each view creation and fills the item container. Both
        // adapters outlive it because they are fields of the retained fragment.
        mList = new RecyclerView(getActivity());
        FrameLayout container = (FrameLayout)view.findViewById(R.id.item_chooser_cont_items);
        container.addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mOverlay = (TextView)view.findViewById(R.id.item_chooser_overlay);
        // The helper text is HTML. It only becomes visible through showOverlay, when the
        // user-defined pack is empty.
        mOverlay.setText(Html.fromHtml(getString(R.string.helper_overlay)));
    }

    /**
     * Switches the shared list to the pack chooser in a single-column grid and hides the helper
     * overlay.
     */
    public void showPacksList() {
        GridLayoutManager lm;
        FragmentActivity activity = getActivity();
        if (EnvUtils.isTablet()) {
        }
        lm = new GridLayoutManager(activity,1);
        mList.setLayoutManager(lm);
        mList.setAdapter(mPacksAdapter);
        mPacksAdapter.notifyDataSetChanged();

        mOverlay.setVisibility(View.GONE);
    }

    /**
     * Switches the shared list to the item adapter in a single-column grid. Through
     * onConfigChanged, the item rows are rebuilt from the current config right away.
     */
    public void showItemsList() {
        GridLayoutManager glm;
        if (EnvUtils.isTablet()) {
        }
        glm = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(glm);
        mList.setAdapter(mItemsAdapter);
        // onConfigChanged only calls setAll, which also finishes the activity if there is no
        // current scene.
        mItemsAdapter.onConfigChanged();

        mOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // An empty config means no pack has been chosen yet, so the user starts on the pack
        // chooser. Otherwise the item list for the saved config is shown.
        if (Manifest.getInstance().mCurrentConfig.isEmpty()) {
            showPacksList();
        } else {
            showItemsList();
            mItemsAdapter.setAll();
        }


    }

    /**
     * The host calls this to set where the next chosen item goes. It also resets the list to the
     * full item view.
     */
    public void init(UPoint insertPoint) {
        mInsertPoint = insertPoint;
        mItemsAdapter.setAll();
    }

    /**
     * An item counts as available when it has a full name (see isAvailable). Available items are
     * placed on every active frame. Locked ones lead to the purchase screen instead.
     */
    private void addItemOnScene(Manifest.Item item) {
        if (mItemsAdapter.isAvailable(item)) {
            Unit added = mCurrentScene.instantiateItemOnFrames(item, mInsertPoint, mCurrentScene.getActiveFrames());
            // The undo snapshot is taken after the unit is added, so it already contains the new
            // item.
            mCurrentScene.writeUndo();
            Analytics.event("chars", "added", item.mSystemName);
            mItemsAdapter.notifyDataSetChanged();
            // Assumes the host is MainActivity2, which redraws the stick view and is told that the
            // new unit is now present.
            MainActivity2 host = (MainActivity2) getActivity();
            host.mStickmanView.invalidate();
            host.mStickmanView.onItemPresenceChanged(added, true);
        } else {
            Analytics.event("purchase", "purchase_screen_opened", "from_items");
            // This path logs a purchase-screen event instead of adding anything.
            startActivity(IntentConnections.purchase());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any started activity returns, the rows are rebound so that the availability colour
        // and lock tint are recomputed.
        mItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a multi-choice dialog over the installed packs, excluding the "@" and "common" packs
     * and, under the country policy, the community pack. It rewrites the current config from the
     * checked rows when OK is pressed.
     */
    private void showConfigDialog() {
        // show config menu
        Set<String> packs = new HashSet<>();
        packs.addAll(Manifest.getInstance().getPacksNames());
        // Only packs the user can choose appear. The "@" pack is the one searched for custom items
        // after a delete.
        packs.remove("@");
        packs.remove("common");

        if (CountryPolicy.hideCommunityPack()) {
            packs.remove("vk.gr1");
        }

        // fullList takes the HashSet's iteration order. humanList and checked are filled by index,
        // so index j means the same pack in all three.
        final ArrayList<CharSequence> fullList = new ArrayList<>();
        for (String s : packs) {
            fullList.add(s);
        }

        CharSequence[] humanList = new CharSequence[fullList.size()];
        for (int j = 0; j < fullList.size(); j++) {
            String packKey = fullList.get(j).toString();
            Manifest.Pack pack = Manifest.getInstance().getPack(packKey);
            String packTitle = pack.getTranslatedName();
            humanList[j] = packTitle;
        }

        // Packs already in the config start checked. Config entries not shown in the dialog are
        // ignored, because indexOf gives -1.
        boolean[] checked = new boolean[fullList.size()];
        final Manifest.Config config = Manifest.getInstance().mCurrentConfig;
        for (String s : config) {
            int indx = fullList.indexOf(s);
            if (indx != -1)
                checked[indx] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_theme_default)
                .setMultiChoiceItems(humanList, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    // Nothing is done per click; the checked positions are read from the dialog's
                    // ListView when OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getCheckedItemPositions can also hold positions mapped to false
                        // (unchecked after being checked), which is why valueAt is tested. For
                        // example, keys {0, 2} with values {true, false} add only fullList.get(0).
                        SparseBooleanArray checkedItems = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                        config.clear(true);

                        // A config made in this dialog never shows the author ad row. That flag is
                        // only set to true by tapping one of the two community packs in the
                        // chooser.
                        config.mShowVkAd = false;
                        for (int i = 0; i < checkedItems.size(); i++) {
                            if (checkedItems.valueAt(i)) {
                                int key = checkedItems.keyAt(i);
                                config.add(fullList.get(key).toString());
                            }
                        }
                        // If every pack was unchecked, there is nothing to list, so the user goes
                        // back to the pack chooser.
                        if (config.isEmpty()) {
                            showPacksList();
                        } else {
                            mItemsAdapter.onConfigChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Returns false only when the pack chooser is showing, which lets the host handle the back
     * key. Otherwise it moves up one level inside the fragment.
     */
    public boolean onBackPressed() {
        boolean handled;
        if (mList.getAdapter() == mPacksAdapter) { // on packs chooser page
            handled = false;
        } else {
            // if "too far", navigate back to packs
            int navInd = mItemsAdapter.mGoods.indexOf(new Manifest.Navigate(true));
            // A row equal to Navigate(true) that is not a back-to-packs row sends back to the full
            // item list. In all other cases, including search results that have no navigate row,
            // back opens the pack chooser.
            if (navInd != -1 && !((Manifest.Navigate)mItemsAdapter.getItem(navInd)).mBackToPacks) {
                mItemsAdapter.setAll();
            } else {
                showPacksList();
            }

            handled = true;
        }

        return handled;
    }

    private void launchPackDownloader() {
        Intent i = new Intent(getActivity(), FirebaseDlActivity.class);
        startActivity(i);
    }

    /**
     * Builds the item list in mGoods from the manifest for four views: the full config, a folder,
     * the search result and the user-defined pack. Rows are typed by class for binding and click
     * handling.
     */
    class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows in display order. Every set* method clears it, refills it and then notifies the
         * adapter.
         */
        private LinkedList<Manifest.IItem> mGoods = new LinkedList<>();
        /**
         * True only while the full config view is shown. toggleRewardOption rebuilds only in that
         * case.
         */
        boolean mAll = false;
        boolean mIsSearch = false;
        boolean mRewardOption = false;

        /**
         * Medium typeface, fetched once and applied to each text view when holders are created.
         */
        private Typeface mMediumTF = Fonts.getTypeface(2);

        public void onConfigChanged() {
            setAll();
        }

        /** Show all items from the packs of the current config */
        private void setAll() {
            if (mCurrentScene == null) {
                // avoid situation when catalog used without current scene
                getActivity().finish();
                return;
            }
            // Rebuilding starts from an empty list and hides the helper overlay, which
            // setUserDefined may have shown.
            mGoods.clear();
            mOverlay.setVisibility(View.GONE);

            Set<String> config = new HashSet<>();
            config.addAll(Manifest.getInstance().mCurrentConfig);
            Manifest.Pack[] packs = Manifest.getInstance().getPacks(config);
            // The leading navigate row is a back-to-packs row; tapping it opens the pack chooser.
            mGoods.add(new Manifest.Navigate(true));

            // The editor, config and search rows are left out for the user-defined pack. The
            // author ad row needs mShowVkAd, and the config row is also left out for one build
            // type.
            if (!Manifest.getInstance().mCurrentConfig.isUserDefinedPack()) {
                mGoods.add(new Manifest.EditorAdItem());
                if (Manifest.getInstance().mCurrentConfig.mShowVkAd) {
                    mGoods.add(new Manifest.AuthorAdItem());
                }

                if (!BuildType.isKDDI()) {
                    mGoods.add(new Manifest.ConfigItem());
                }

                mGoods.add(new Manifest.SearchItem());
            }

            for (Manifest.Pack p : packs) {
                if (p != null) {
                    mGoods.addAll(p);
                }
            }

            // Hidden entries and read-only custom items are dropped before sorting, so they never
            // get a position.
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            // Sorting uses the natural order of Manifest.IItem. The special rows are sorted
            // together with the pack items, so their place comes from that ordering, not from the
            // order they were added.
            Collections.sort(mGoods);
            mAll = true;
            mIsSearch = false;
            // Leaving the user-defined view clears its flag, so deleting a UDF entry later does
            // not reopen that view.
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = false;
            notifyDataSetChanged();
        }

        /**
         * The list shows the latest mSearchResult plus the editor and search rows. There is no
         * navigate row, so the full list comes back only by clearing the search box, and the back
         * key goes to the pack chooser.
         */
        private void setSearchResult() {
            mGoods.clear();
            // The results are copied, so later searches can refill mSearchResult without changing
            // rows already shown until this runs again.
            mGoods.addAll(mSearchResult);

            mGoods.add(new Manifest.EditorAdItem());
            mGoods.add(new Manifest.SearchItem());

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);
            mAll = false;
            mIsSearch = true;
            notifyDataSetChanged();
        }

        /**
         * Shows only items from the user-defined pack under a back-to-packs row. Unlike the other
         * views, this one is not sorted.
         */
        private void setUserDefined() {
            mGoods.clear();
            mGoods.add(new Manifest.Navigate(true));
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = true;

            Set<Manifest.Item> items = Manifest.getInstance().getUserDefinedPack();
            // An empty pack leaves just the navigate row and shows the helper overlay.
            if (items.isEmpty()) {
                showOverlay();
            } else {
                mGoods.addAll(items);
            }

            mAll = false;
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            notifyDataSetChanged();
        }

        private void showOverlay() {
            mOverlay.setVisibility(View.VISIBLE);
        }

        /**
         * The folder is looked up in the rows currently shown, so only a folder visible in the
         * current list can be opened. If no name matches, the list stays unchanged.
         */
        private void setDir(String dirName) {
            Manifest.Dir dir = findDirIn(mGoods, dirName);
            if (dir != null) {
                mGoods.clear();
                // Navigate(false) makes the top row and the back key return to the full item list,
                // not to the packs.
                mGoods.add(new Manifest.Navigate(false));
                mGoods.addAll(dir.mItems);
                Manifest.removeHiddenItems(mGoods);
                Manifest.removeReadOnlyCustomItems(mGoods);
                Collections.sort(mGoods);
                mAll = false;
                mIsSearch = false;
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the first Dir with an equal mDirName, or null if none matches.
         */
        private Manifest.Dir findDirIn(LinkedList<Manifest.IItem> list, String name) {
            Manifest.Dir dir = null;
            for (Manifest.IItem item : list) {
                if (item instanceof Manifest.Dir && ((Manifest.Dir) item).mDirName.equals(name)) {
                    dir = (Manifest.Dir) item;
                    break;
                }
            }
            return dir;
        }

        /**
         * Stores the option and rebuilds only when the full list is shown; other views keep their
         * rows.
         */
        public void toggleRewardOption(boolean on) {
            mRewardOption = on;
            if (mAll) {
                setAll();
            }
        }

        public Object getItem(int position) {
            return mGoods.get(position);
        }

        /**
         * Availability depends only on whether getFullName returns a value. Null means locked,
         * which drives the pink tint and the purchase path.
         */
        public boolean isAvailable(Manifest.Item item) {
            return item.getFullName() != null;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            return item instanceof Manifest.Dir ? 1 :
                    item instanceof Manifest.EditorAdItem ? 2 :
                    item instanceof Manifest.ConfigItem ? 3 :
                    item instanceof Manifest.Navigate ? 4 :
                    item instanceof Manifest.AuthorAdItem ? 5 :
                    item instanceof Manifest.SearchItem ? 6 :
                    item instanceof Manifest.RewardAdItem ? 7 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inf = LayoutInflater.from(getActivity());
            if (type == 1) {
                DirHolder dh = new DirHolder(inf.inflate(R.layout.item_chooser_dir, null));
                dh.mText = (TextView) dh.itemView.findViewById(R.id.item_name);
                dh.mText.setTypeface(mMediumTF);
                holder = dh;
            } else if (type == 2) {
                holder = new EditorAdHolder(inf.inflate(R.layout.item_chooser_editor_ad, null));

                TextView tv = (TextView) holder.itemView.findViewById(R.id.ad_items);
                tv.setTypeface(mMediumTF);
            } else if (type == 3) {
                holder = new ConfigHolder(inf.inflate(R.layout.item_chooser_config, null));

                TextView tv = (TextView) holder.itemView.findViewById(R.id.text1);
                tv.setTypeface(mMediumTF);
            } else if (type == 4) {
                holder = new NavigateHolder(inf.inflate(R.layout.item_chooser_navigate, null));

                TextView tv = (TextView) holder.itemView.findViewById(R.id.navigate_up);
                tv.setTypeface(mMediumTF);
            } else if (type == 5) {
                // Reuses the field-less NavigateHolder class; type 7 does the same with
                // SearchHolder.
                holder = new NavigateHolder(inf.inflate(R.layout.item_chooser_author_ad, null));

                TextView tv = (TextView) holder.itemView.findViewById(R.id.text1);
                tv.setTypeface(mMediumTF);
            } else if (type == 6) {
                holder = new SearchHolder(inf.inflate(R.layout.item_chooser_search, null));

                TextView tv = (TextView) holder.itemView.findViewById(R.id.text1);
                tv.setTypeface(mMediumTF);
            } else if (type == 7) {
                holder = new SearchHolder(inf.inflate(R.layout.item_chooser_reward_ad, null));
            } else {
                ItemHolder ih = new ItemHolder(inf.inflate(R.layout.item_chooser_item, null));
                ih.mText = (TextView) ih.itemView.findViewById(R.id.item_name);
                ih.mText.setTypeface(mMediumTF);
                ih.mAuthor = (TextView) ih.itemView.findViewById(R.id.item_author);
                ih.mAuthor.setTypeface(mMediumTF);
                ih.mThumb = (ImageView) ih.itemView.findViewById(R.id.item_thumb);
                ih.mBlock = (ImageView) ih.itemView.findViewById(R.id.item_thumb_block);
                ih.mMultiframed = (ImageView) ih.itemView.findViewById(R.id.item_multiframed_badge);
                holder = ih;
            }

            // Rows fill the list width and size their height to their content. The params are set
            // here because the layouts were inflated without a parent.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.itemView.setLayoutParams(params);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    Manifest.Item item = (Manifest.Item) getItem(position);
                    boolean avail = isAvailable(item);
                    ItemHolder ih = (ItemHolder)viewHolder;

                    ih.mText.setText(item.mHumanName);
                    // Locked items get a pink name and pink block background; available ones get
                    // white.
                    int lockedPink = Color.parseColor("#ffafaf");
                    ih.mText.setTextColor(avail? Color.WHITE : lockedPink);

                    String fullname = item.makeFullName();
                    // The thumbnail comes from the scene manager's bitmap cache, which the
                    // manifest-reload receiver clears.
                    ih.mThumb.setImageBitmap(mSceneManager.getCachedItemThumb(fullname, false));

                    if (TextUtils.isEmpty(item.mAuthor)) {
                        // INVISIBLE keeps the author line's space, so rows with and without an
                        // author keep the same layout.
                        ih.mAuthor.setVisibility(View.INVISIBLE);
                    } else {
                        ih.mAuthor.setText(item.mAuthor);
                        ih.mAuthor.setVisibility(View.VISIBLE);
                    }

                    ih.mBlock.setBackgroundColor(avail? Color.WHITE : lockedPink);
                    ih.mMultiframed.setVisibility(item.mMultiframed? View.VISIBLE: View.GONE);

                    // A new listener is attached on each bind, so a recycled row always offers the
                    // menu for the item it now shows.
                    viewHolder.itemView.setOnCreateContextMenuListener(new ItemsContextMenuListener(item));
                    break;
                case 1:
                    Manifest.Dir dir = (Manifest.Dir) getItem(position);
                    DirHolder dh = (DirHolder)viewHolder;
                    dh.mText.setText(dir.mDirName);
                    break;
                case 2:
                    // editor item
                    break;
            }

            // The tag is the position at bind time. The click handler reads it back to find the
            // row's object in mGoods.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(mOnItemClickListener);
        }

        @Override
        public int getItemCount() {
            return mGoods.size();
        }

        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position comes from the view tag set in onBindViewHolder, not from the
                // holder, and it is used to dispatch on the row's class.
                int position = (int) view.getTag();
                Manifest.IItem item = (Manifest.IItem)getItem(position);
                if (item instanceof Manifest.Item) {
                    addItemOnScene((Manifest.Item)item);
                } else if (item instanceof Manifest.Dir) {
                    // Folders open by name through setDir, which searches the rows currently
                    // shown.
                    mItemsAdapter.setDir(((Manifest.Dir) item).mDirName);
                } else if (item instanceof Manifest.EditorAdItem) {
                    // start maker
                    Intent i = IntentConnections.itemsEditor(null);
                    getActivity().startActivity(i);
                } else if (item instanceof Manifest.ConfigItem) {
                    showConfigDialog();
                } else if (item instanceof Manifest.Navigate) {
                    if (((Manifest.Navigate)item).mBackToPacks) {
                        showPacksList();
                    } else {
                        mItemsAdapter.setAll();
                    }
                } else if (item instanceof Manifest.SearchItem) {
                    search();
                } else if (item instanceof Manifest.AuthorAdItem) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://vk.com/sample_group"));
                    startActivity(intent);
                } else if (item instanceof Manifest.RewardAdItem) {
                    // Tapping the reward row turns the reward option off and rebuilds the full
                    // list.
                    mItemsAdapter.toggleRewardOption(false);
                }

            }
        };

        private class DirHolder extends RecyclerView.ViewHolder {

            TextView mText;

            public DirHolder(View itemView) {
                super(itemView);
            }
        }

        private class EditorAdHolder extends RecyclerView.ViewHolder {

            public EditorAdHolder(View itemView) {
                super(itemView);
            }
        }

        private class ConfigHolder extends RecyclerView.ViewHolder {

            public ConfigHolder(View itemView) {
                super(itemView);
            }
        }

        private class NavigateHolder extends RecyclerView.ViewHolder {

            public NavigateHolder(View itemView) {
                super(itemView);
            }
        }

        private class SearchHolder extends RecyclerView.ViewHolder {

            public SearchHolder(View itemView) {
                super(itemView);
            }
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            TextView mText;
            TextView mAuthor;
            ImageView mThumb;
            ImageView mBlock;
            ImageView mMultiframed;

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Builds a long-press menu for one item. Delete appears only for custom items; add to or
         * remove from the user-defined pack appears only for items with a full name.
         */
        private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {

            final int DELETE = 1;
            final int ADD_TO_DEFINED = 2;
            final int REMOVE_FROM_DEFINED = 3;

            Manifest.Item mItem;

            ItemsContextMenuListener(Manifest.Item item) {
                mItem = item;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Only custom items can be deleted.
                if (mItem.mType == Manifest.Item.TYPE.CUSTOM) {
                    contextMenu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
                }
                // The menu offers the opposite of the item's current state, so an item already in
                // the user-defined pack gets Remove, not Add.
                if (mItem.getFullName() != null) {
                    boolean udf = Manifest.getInstance().isItemInUDF(mItem.makeFullName());
                    contextMenu.add(Menu.NONE, udf ? REMOVE_FROM_DEFINED : ADD_TO_DEFINED, Menu.NONE, udf ?
                            R.string.remove_frome_defined : R.string.add_to_defined);
                }

                // One listener handles all three actions by item id and is attached to each added
                // menu entry in the loop below.
                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == DELETE) {
                            Manifest.getInstance().deleteCustomItem(mItem);
                            Manifest.getInstance().updateCustomPack();
                            // The full list is rebuilt first so that the custom folder can be
                            // found by setDir. Then, if the "@" pack exists, its translated custom
                            // folder is opened, so the user stays where the deleted item was.
                            mItemsAdapter.setAll();

                            Manifest.Pack cp = Manifest.getInstance().getPack("@");
                            if (cp != null) {
                                mItemsAdapter.setDir(cp.translate("custom"));
                            }
                        } else if (menuItem.getItemId() == ADD_TO_DEFINED) {
                            Manifest.getInstance().addItemToUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                        } else if (menuItem.getItemId() == REMOVE_FROM_DEFINED) {
                            Manifest.getInstance().removeItemFromUDF(mItem.makeFullName());
                            Toast.makeText(getActivity(), "Removed", Toast.LENGTH_SHORT).show();

                            // While the user-defined view is open, it is rebuilt so that the
                            // removed item disappears right away.
                            if (Manifest.getInstance().mCurrentConfig.mUserDefinedPack) {
                                mItemsAdapter.setUserDefined();
                            }
                        }

                        return true;
                    }
                };
                // Each menu entry added above gets the shared listener. If no entries were added,
                // the loop does nothing and the menu is empty.
                for (int i = 0, n = contextMenu.size(); i < n; i++) {
                    contextMenu.getItem(i).setOnMenuItemClickListener(listener);
                }
            }
        }
    }

    /**
     * Lists the available packs by weight and ends with the "~userpack" row. Tapping a row either
     * sets the config and shows its items or opens the downloader.
     */
    private class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<>();



        private PacksAdapter() {
            // The list is filled when the adapter is created, which happens at field
            // initialisation, before any view exists.
            update();
        }

        /**
         * Rebuilds mPacks from SceneManager. It runs at construction and again after unpacking or
         * deleting a pack.
         */
        void update() {
            mPacks.clear();
            mPacks.addAll(SceneManager.getAvailablePacks());

            /**
             * Fixing the order of the packs
             */
            final HashMap<String, Integer> weights = new HashMap<String, Integer>() {
                {
                    put("jungle", 20);
                    put("zalivka.farm", 19);
                    put("newstickman", 18);
                    put("vk.gr1", 17);
                    put("vk.gr2", 16);

                    put("artist.one", 15);
                    put("artist.things", 14);

                    put("puppet", 13);
                    put("christmas", 12);

                    put("zalivka.vio", 11);
                    put("zalivka.space", 10);

                }

                @Override
                public Integer get(Object key) {
                    // Packs not listed here weigh 0, so the comparator never gets null.
                    return containsKey(key) ? super.get(key) : 0;
                }
            };

            Collections.sort(mPacks, new Comparator<String>() {
                @Override
                public int compare(String pack1, String pack2) {

                    // Sorting is ascending by weight, and the list is then reversed. jungle (20)
                    // ends first, zalivka.farm (19) second, and unlisted packs (0) come last.
                    return weights.get(pack1) - weights.get(pack2);
                }
            });

            if (CountryPolicy.hideCommunityPack()) {
                mPacks.remove("vk.gr1");
                mPacks.remove("vk.gr2");
            }

            // The reverse turns the ascending weight order into a descending one.
            Collections.reverse(mPacks);

            // Added after sorting and reversing, so "My items" is always the last row.
            mPacks.add("~userpack");

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pack_chooser_elem, null);
            PackPosterHolder holder = new PackPosterHolder(view);
            holder.mThumb = (ImageView) view.findViewById(R.id.pack_chooser_elem_thumb);
            holder.mText = (TextView) view.findViewById(R.id.pack_chooser_elem_text);

            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            // Rows get a 5-unit scaled margin at the left, right and bottom, and none at the top.
            pars.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(pars);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

            final String packName = mPacks.get(pos);
            PackPosterHolder holder = (PackPosterHolder) viewHolder;


            // If the manifest has no pack under this key, the row gets no text, image or click
            // listener.
            Manifest.Pack pack = Manifest.getInstance().getPack(packName);
            if (pack != null) {
                if ("~userpack".equals(packName)) {
                    holder.mText.setText(getActivity().getText(R.string.my_items));
                    holder.mThumb.setImageResource(R.drawable.poster_userpack);
                } else if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                    holder.mText.setText(getActivity().getText(R.string.download_from_community));
                    holder.mThumb.setImageResource(R.drawable.poster_download);
                } else {
                    holder.mThumb.setImageBitmap(mSceneManager.getSceneThumb(packName, false));
                    holder.mText.setText(pack.getTranslatedName());
                    // Only real packs get a long-press menu; the user-pack and download rows do
                    // not.
                    holder.itemView.setOnCreateContextMenuListener(new PacksContextMenuListener(packName));
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PACK_DOWNLOAD_SUBST.equals(packName)) {
                            launchPackDownloader();
                        } else {
                            // Shows the item list before filling it. showItemsList already runs
                            // setAll once, and the branch below then sets the list it actually
                            // needs.
                            showItemsList();
                            if ("~userpack".equals(packName)) {
                                mItemsAdapter.setUserDefined();
                            } else {
                                Manifest.getInstance().mCurrentConfig.setConfig(packName);

                                // Read as ((not pack 1 and not pack 2) or build check) ? false :
                                // true. For example, "jungle" gives (true or …) and so false. One
                                // of the two keys that update hides under the country policy gives
                                // true, unless the build check is set.
                                Manifest.getInstance().mCurrentConfig.mShowVkAd = !"vk.gr1".equals(packName) &&
                                        !"vk.gr2".equals(packName) || BuildType.isKDDI() ? false : true;
                                mItemsAdapter.setAll();
                            }
                        }
                    }
                });
            }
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

        /**
         * Offers Delete and Info for packs whose metadata file can be read and whose system name
         * still exists as an external pack. Built-in packs get no menu.
         */
        private class PacksContextMenuListener implements View.OnCreateContextMenuListener {

            final int INFO = 1;
            final int DELETE = 2;

            String mPackName;
            ExternalPack.PackMeta mMeta;

            PacksContextMenuListener(String packName) {
                this.mPackName = packName;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

                // The metadata is read each time the menu opens. An IOException is ignored, so a
                // pack without readable metadata gets no entries.
                String metaFile = ExternalPack.getPath(mPackName, ExternalPack.ASSET.META);
                try {
                    mMeta = ExternalPack.PackMeta.getFromFile(metaFile);
                } catch (IOException e) { }

                // Only when this check passes are Delete and Info added and given the listener.
                if (mMeta != null && ExternalPack.packExists(mMeta.mSysName)) {
                    contextMenu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
                    // Info is listed after Delete because it is added later with the same order.
                    // Its group Menu.FIRST does not change the order.
                    contextMenu.add(Menu.FIRST, INFO, Menu.NONE, R.string.info);

                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == DELETE) {
                                try {
                                    ExternalPack.deletePack(mMeta.mSysName);
                                    ExternalPack.onPackDeleted(mMeta);
                                    // After deleting, update rebuilds the chooser so the removed
                                    // pack's row goes away. On failure, only a toast is shown and
                                    // the list stays as it was.
                                    update();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Cannot delete pack", Toast.LENGTH_SHORT).show();
                                }
                            } else if (menuItem.getItemId() == INFO) {
                                // Shows the metadata's system name and version number in the
                                // default locale.
                                String packInfo = String.format(Locale.getDefault(), "Name: %s, version %d", mMeta.mSysName, mMeta.version);
                                Toast.makeText(getActivity(), packInfo, Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        }
                    };
                    for (int i = 0, n = contextMenu.size(); i < n; i++) {
                        contextMenu.getItem(i).setOnMenuItemClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Opens a dialog with just a text field and no buttons. Results update live in the list behind
     * it through mOnSearchTextChangedListener.
     */
    private void search() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        EditText ed = new EditText(getActivity());
        ed.addTextChangedListener(mOnSearchTextChangedListener);
        ed.setHint(R.string.apptheme_search_hint);
        b.setView(ed);
        b.setTitle(R.string.apptheme_search_view_text);
        b.create().show();
    }

    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {

        // debounces the input: the search runs 500 ms after the last change
        private Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The message object is the text taken in afterTextChanged. Blank or
                // whitespace-only input brings back the full list instead of searching.
                String input =  message.obj.toString();
                if (TextUtils.isEmpty(input.trim())) {
                    mItemsAdapter.setAll();
                } else {
                    // search fills mSearchResult in place, and setSearchResult then copies it into
                    // the rows. The order matters: the second call reads what the first one wrote.
                    Manifest.getInstance().search(input, mSearchResult);
                    mItemsAdapter.setSearchResult();
                }
                return true;
            }
        });

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit cancels the pending message and posts a new one 500 ms later. Typing "cat"
            // quickly therefore runs a single search, for "cat", 500 ms after the "t".
            mHandler.removeMessages(0);
            Message msg = mHandler.obtainMessage(0);
            msg.obj = editable.toString();
            mHandler.sendMessageDelayed(msg, 500);
        }
    };
}
