/*
 * Keeps a list of rewarded item full names as a JSON string array under one key in the default
 * shared preferences, and unlocks random locked items from a pack. checkRandomRewards asks
 * lookForRewardItems for one locked item, stores each result through rewardWithItem, then shows a
 * dialog with the item thumbnails. rewardWithItem saves the grown list and then calls prepareAll
 * on the Manifest singleton. The preferences are fetched when the class is first loaded, so
 * StickmanApp.sInstance has to be set before any method here runs.
 */
package ru.prinoto.stickman.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.ScrProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class ManifestUtils {

    private static final String TAG = "ManifestUtils";

    private static final String PREF_REWARD_ITEMS = "reward_items";

    private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    /**
     * Adds an item to the reward list and saves the list if the item was not there yet.
     */
    public static void rewardWithItem(String fullname) {
        ArrayList<String> items = getRewardItems();
        // Names already in the list are skipped, so the save and the manifest refresh run only for
        // a new name.
        if (!items.contains(fullname)) {
            items.add(fullname);

            String[] arr = new String[items.size()];
            // The list is written as a String[] so that getRewardItems can read it back with
            // String[].class.
            String string = StickmanApp.sGson.toJson(items.toArray(arr), String[].class);

            sPrefs.edit().putString(PREF_REWARD_ITEMS, string).apply();
            Log.d(TAG, string);
            // Runs after apply(), whose in-memory change is visible at once, so a refresh that
            // reads the reward list sees the new name.
            Manifest.getInstance().prepareAll(); // refresh
        }
    }

    public static ArrayList<String> getRewardItems() {
        ArrayList<String> list = new ArrayList<>();
        // The empty default means nothing has been rewarded yet. The result is always a new
        // mutable list, which rewardWithItem can extend.
        String items = sPrefs.getString(PREF_REWARD_ITEMS, "");
        if (!TextUtils.isEmpty(items)) {
            String[] array = StickmanApp.sGson.fromJson(items, String[].class);
            Collections.addAll(list, array);
        }
        return list;
    }

    public static List<Manifest.Item> checkRandomRewards(Context ctx, String packName) {
        // Asking for one item gives back at most one item.
        List<Manifest.Item> itemsToReward = lookForRewardItems(packName, 1);
        if (!itemsToReward.isEmpty()) {
            for (Manifest.Item item : itemsToReward) {
                rewardWithItem(item.makeFullName());
            }
            // The dialog is shown only for a non-empty list, because showUnlockedItemsMessage
            // reads the first element.
            showUnlockedItemsMessage(ctx, itemsToReward);
        } else {
            Log.e(TAG, "no locked items");
        }
        return itemsToReward;
    }

    public static List<Manifest.Item> lookForRewardItems(String packName, int num) {
        Manifest manifest = Manifest.getInstance();
        Manifest.Pack pack = manifest.getPack(packName);
        final List<Manifest.Item> toUnlock;
        if (pack == null) {
            // An unknown pack yields an immutable empty list, so the caller shows no dialog.
            toUnlock = Collections.emptyList();
        } else {
            toUnlock = new LinkedList<>();
            List<Manifest.Item> lockedItemsOfThePack = pack.getLockedItems();
            // When there are too few locked items, all of them are taken. For example, 1 locked
            // item with num 1 gives that item, and 0 locked items give an empty list.
            if (lockedItemsOfThePack.size() <= num) {
                for (Manifest.Item it : lockedItemsOfThePack) {
                    toUnlock.add(it);
                }
            } else {
                // Otherwise the locked list is shuffled in place and its first element is taken
                // until num distinct items are collected. For example, 5 locked items with num 2
                // stop once two different items are drawn. Because there are more locked items
                // than num, the loop can finish.
                while (toUnlock.size() != num) {
                    Collections.shuffle(lockedItemsOfThePack);
                    Manifest.Item rnd = lockedItemsOfThePack.get(0);
                    if (!toUnlock.contains(rnd)) {
                        toUnlock.add(rnd);
                    }
                }
            }
        }
        return toUnlock;
    }

    public static void showUnlockedItemsMessage(Context ctx, List<Manifest.Item> items) {
        View root = LayoutInflater.from(ctx).inflate(R.layout.unlocked_items_reward, null);
        TextView tw = (TextView) root.findViewById(R.id.unlocked_items_text);
        // The text names only the first item, even when several are unlocked.
        tw.setText(ctx.getString(R.string.rewarded_items_day) + " " + items.get(0).mHumanName);

        LinearLayout cont = (LinearLayout) root.findViewById(R.id.unlocked_items_cont);
        for (Manifest.Item item : items) {
            ImageView imgView = new ImageView(ctx);

            imgView.setBackgroundColor(Color.WHITE);
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            pars.setMargins(0, 0, ScrProps.scale(10), 0);

            imgView.setLayoutParams(pars);
            // The minimum width and height come from one dimension, and FIT_XY stretches the
            // thumbnail to fill the view.
            int size = (int) ctx.getResources().getDimension(R.dimen.item_thumb_size);
            imgView.setMinimumWidth(size);
            imgView.setMinimumHeight(size);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);

            Bitmap thumb = Manifest.getInstance().getThumb(item);
            imgView.setImageBitmap(thumb);

            cont.addView(imgView, pars);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setView(root);
        // The empty listener only adds the OK button, and pressing it closes the dialog.
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.create().show();
    }
}
