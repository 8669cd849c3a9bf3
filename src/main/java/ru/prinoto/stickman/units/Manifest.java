package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Stuff;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.ManifestUtils;

/**
 * All items the user can put on a scene: the packs in PACKS_DIR (each a folder with manifest.xml,
 * meta.txt and <item>.ati files) and the custom pack "@" made of CUSTOM_ITEMS_DIR(_RO)/*.ati.
 * manifest.xml:
 * <pack human="Jungle"><string key="title" lang="ru">...</string>
 *   <item sys="tree" human="Tree" author="" multiframed="false" locked="false" hidden="false"/>
 *   <dir name="Animals"><item .../></dir></pack>
 */
public class Manifest {

    private static final String TAG = "Manifest";

    public static final String ACTION_RELOADED = "manifest.reloaded";
    public static final String CUSTOM_PACK = "@";
    public static final String USER_PACK = "~userpack";
    public static final String DOWNLOAD_PACK = "~download";
    private static final String PREF_UDF = "user_defined_items";
    private static final String EXT_ITEM = ".ati";

    private static Manifest sInstance;

    public Config mCurrentConfig = new Config();

    private final Map<String, Pack> mPacks = new LinkedHashMap<>();
    private final Set<String> mUserDefined = new LinkedHashSet<>();

    public static synchronized Manifest getInstance() {
        if (sInstance == null) {
            sInstance = new Manifest();
            sInstance.loadAll();
        }
        return sInstance;
    }

    private static Context ctx() {
        return StickmanApp.sInstance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    private void loadAll() {
        mPacks.clear();
        scanPacks();
        mPacks.put(CUSTOM_PACK, loadCustomPack());
        mUserDefined.clear();
        String udf = prefs().getString(PREF_UDF, "");
        if (!TextUtils.isEmpty(udf)) {
            Collections.addAll(mUserDefined, StickmanApp.sGson.fromJson(udf, String[].class));
        }
        prepareAll();
    }

    /** Loads the pack folders that are not known yet (UnpackService may add them any time). */
    private void scanPacks() {
        if (StickmanApp.PACKS_DIR == null) {
            return;
        }
        File[] dirs = new File(StickmanApp.PACKS_DIR).listFiles();
        if (dirs == null) {
            return;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (!mPacks.containsKey(dir.getName())) {
                Pack p = loadPack(dir.getName());
                if (p != null) {
                    mPacks.put(p.mName, p);
                    p.prepare();
                }
            }
        }
    }

    /** Re-reads every pack, the custom items and the unlock state, and tells the lists. */
    public synchronized void reload() {
        loadAll();
        mCurrentConfig.retainAll(mPacks.keySet());
        notifyReloaded();
    }

    private void notifyReloaded() {
        LocalBroadcastManager.getInstance(ctx()).sendBroadcast(new Intent(ACTION_RELOADED));
    }

    private Pack loadPack(String name) {
        File file = new File(ExternalPack.getPath(name, ExternalPack.ASSET.MANIFEST));
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return parsePack(name, in);
        } catch (Exception e) {
            Log.e(TAG, "Bad manifest of " + name, e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) { }
        }
    }

    private Pack parsePack(String name, InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, "UTF-8");
        Pack pack = new Pack(name);
        String lang = Locale.getDefault().getLanguage();
        Dir dir = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if ("pack".equals(tag)) {
                    pack.mHumanName = attr(p, "human", name);
                } else if ("string".equals(tag)) {
                    String key = p.getAttributeValue(null, "key");
                    boolean mine = lang.equals(p.getAttributeValue(null, "lang"));
                    String text = p.nextText();
                    if (mine) pack.mTranslations.put(key, text);
                } else if ("dir".equals(tag)) {
                    dir = new Dir(attr(p, "name", ""));
                } else if ("item".equals(tag)) {
                    Item item = parseItem(p, name);
                    if (dir != null) dir.mItems.add(item);
                    else pack.add(item);
                }
            } else if (ev == XmlPullParser.END_TAG && "dir".equals(p.getName()) && dir != null) {
                dir.mDirName = pack.translate(dir.mDirName);
                pack.add(dir);
                dir = null;
            }
        }
        return pack;
    }

    private static String attr(XmlPullParser p, String name, String def) {
        String v = p.getAttributeValue(null, name);
        return v == null ? def : v;
    }

    private static Item parseItem(XmlPullParser p, String pack) {
        Item item = new Item(pack, attr(p, "sys", ""), Item.TYPE.PACK);
        item.mHumanName = attr(p, "human", item.mSystemName);
        item.mAuthor = attr(p, "author", "");
        item.mMultiframed = Boolean.parseBoolean(attr(p, "multiframed", "false"));
        item.mLocked = Boolean.parseBoolean(attr(p, "locked", "false"));
        item.mHidden = Boolean.parseBoolean(attr(p, "hidden", "false"));
        item.mPath = new File(StickmanApp.PACKS_DIR, pack) + "/" + item.mSystemName + EXT_ITEM;
        return item;
    }

    private Pack loadCustomPack() {
        Pack pack = new Pack(CUSTOM_PACK);
        pack.mHumanName = ctx().getString(R.string.custom_items);
        pack.mTranslations.put("custom", ctx().getString(R.string.custom_items));
        Dir dir = new Dir(pack.translate("custom"));
        addCustomItems(dir.mItems, StickmanApp.CUSTOM_ITEMS_DIR, Item.TYPE.CUSTOM);
        addCustomItems(dir.mItems, StickmanApp.CUSTOM_ITEMS_DIR_RO, Item.TYPE.CUSTOM_RO);
        if (!dir.mItems.isEmpty()) {
            pack.add(dir);
        }
        return pack;
    }

    private static void addCustomItems(List<Item> out, String dirPath, Item.TYPE type) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(EXT_ITEM)) {
                String sys = f.getName().substring(0, f.getName().length() - EXT_ITEM.length());
                Item item = new Item(CUSTOM_PACK, sys, type);
                item.mHumanName = readItemName(f, sys);
                item.mPath = f.getAbsolutePath();
                out.add(item);
            }
        }
    }

    /** The item name is the name of the "<name>.name" entry of the .ati archive. */
    private static String readItemName(File ati, String def) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(ati);
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().endsWith(".name")) {
                    return e.getName().substring(0, e.getName().length() - 5);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + ati, e);
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (Exception ignored) { }
        }
        return def;
    }

    /** Re-reads unlock state: purchases (Stuff.sPurchasesInterface) and the reward list. */
    public synchronized void prepareAll() {
        for (Pack p : mPacks.values()) {
            p.prepare();
        }
    }

    public synchronized void updateCustomPack() {
        Pack custom = loadCustomPack();
        custom.prepare();
        mPacks.put(CUSTOM_PACK, custom);
        notifyReloaded();
    }

    public synchronized Collection<String> getPacksNames() {
        scanPacks();
        return new ArrayList<>(mPacks.keySet());
    }

    public synchronized Pack getPack(String name) {
        if (USER_PACK.equals(name)) {
            Pack p = new Pack(USER_PACK);
            p.addAll(getUserDefinedPack());
            return p;
        }
        if (DOWNLOAD_PACK.equals(name)) {
            return new Pack(DOWNLOAD_PACK);
        }
        if (!mPacks.containsKey(name)) {
            scanPacks();
        }
        return mPacks.get(name);
    }

    /** The named packs followed by the custom pack, which every listing shows. */
    public synchronized Pack[] getPacks(Set<String> names) {
        List<Pack> out = new ArrayList<>();
        for (String n : names) {
            if (!CUSTOM_PACK.equals(n)) out.add(getPack(n));
        }
        out.add(mPacks.get(CUSTOM_PACK));
        return out.toArray(new Pack[out.size()]);
    }

    /** The item of "pack:item", or null. */
    public synchronized Item getItem(String fullName) {
        int colon = fullName == null ? -1 : fullName.indexOf(':');
        Pack p = colon < 0 ? null : getPack(fullName.substring(0, colon));
        if (p == null) {
            return null;
        }
        for (Item it : p.allItems()) {
            if (it.makeFullName().equals(fullName)) return it;
        }
        return null;
    }

    public synchronized int getItemsNumber() {
        scanPacks();
        int n = 0;
        for (Pack p : mPacks.values()) {
            if (!CUSTOM_PACK.equals(p.mName)) n += p.allItems().size();
        }
        return n;
    }

    public static void removeHiddenItems(List<IItem> items) {
        for (java.util.Iterator<IItem> it = items.iterator(); it.hasNext(); ) {
            IItem i = it.next();
            if (i instanceof Item && ((Item) i).mHidden) it.remove();
        }
    }

    public static void removeReadOnlyCustomItems(List<IItem> items) {
        for (java.util.Iterator<IItem> it = items.iterator(); it.hasNext(); ) {
            IItem i = it.next();
            if (i instanceof Item && ((Item) i).mType == Item.TYPE.CUSTOM_RO) it.remove();
        }
    }

    public synchronized Set<Item> getUserDefinedPack() {
        Set<Item> out = new LinkedHashSet<>();
        for (String name : mUserDefined) {
            Item it = getItem(name);
            if (it != null) out.add(it);
        }
        return out;
    }

    public synchronized boolean isItemInUDF(String fullName) {
        return mUserDefined.contains(fullName);
    }

    public synchronized void addItemToUDF(String fullName) {
        if (mUserDefined.add(fullName)) saveUDF();
    }

    public synchronized void removeItemFromUDF(String fullName) {
        if (mUserDefined.remove(fullName)) saveUDF();
    }

    private void saveUDF() {
        String json = StickmanApp.sGson.toJson(mUserDefined.toArray(new String[0]), String[].class);
        prefs().edit().putString(PREF_UDF, json).apply();
    }

    public synchronized void deleteCustomItem(Item item) {
        if (item.mType != Item.TYPE.CUSTOM) {
            return;
        }
        if (!new File(item.getPath()).delete()) {
            Log.w(TAG, "Cannot delete " + item.getPath());
        }
        removeItemFromUDF(item.makeFullName());
    }

    /** Fills out with the items whose name or system name contains the query. */
    public synchronized void search(String query, List<Item> out) {
        out.clear();
        scanPacks();
        String q = query.trim().toLowerCase(Locale.getDefault());
        for (Pack p : mPacks.values()) {
            for (Item it : p.allItems()) {
                if (it.mHumanName.toLowerCase(Locale.getDefault()).contains(q)
                        || it.mSystemName.toLowerCase(Locale.getDefault()).contains(q)) {
                    out.add(it);
                }
            }
        }
    }

    /** thumb.png of the item's .ati archive, or null. */
    public Bitmap getThumb(Item item) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(item.getPath());
            ZipEntry e = zip.getEntry("thumb.png");
            return e == null ? null : BitmapFactory.decodeStream(zip.getInputStream(e));
        } catch (Exception e) {
            Log.w(TAG, "No thumb for " + item.makeFullName(), e);
            return null;
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (Exception ignored) { }
        }
    }

    private static boolean isPurchased(String what) {
        return Stuff.sPurchasesInterface != null && Stuff.sPurchasesInterface.isUnlocked(what);
    }

    /** A row of the chooser; rows sort by kind (action rows, dirs, items) and then by name. */
    public interface IItem extends Comparable<IItem> {
        int rank();
    }

    private abstract static class Row implements IItem {
        @Override
        public int compareTo(IItem o) {
            int r = rank() - o.rank();
            return r != 0 ? r : key().compareToIgnoreCase(((Row) o).key());
        }

        String key() {
            return "";
        }
    }

    public static class Item extends Row {

        public enum TYPE { PACK, CUSTOM, CUSTOM_RO }

        public String mPack;
        public String mSystemName;
        public String mHumanName;
        public String mAuthor = "";
        public boolean mMultiframed;
        public boolean mLocked;
        public boolean mHidden;
        public TYPE mType;
        String mPath;
        private boolean mAvailable = true;

        public Item(String pack, String systemName, TYPE type) {
            mPack = pack;
            mSystemName = systemName;
            mHumanName = systemName;
            mType = type;
        }

        /** "pack:item", as unit XML refers to it. */
        public String makeFullName() {
            return mPack + ":" + mSystemName;
        }

        /** The full name, or null while the item is locked. */
        public String getFullName() {
            return mAvailable ? makeFullName() : null;
        }

        /** The item's .ati archive. */
        public String getPath() {
            return mPath;
        }

        void prepare(List<String> rewards) {
            mAvailable = !mLocked || isPurchased(mPack) || rewards.contains(makeFullName());
        }

        @Override
        public int rank() {
            return 7;
        }

        @Override
        String key() {
            return mHumanName + "\u0000" + makeFullName();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).makeFullName().equals(makeFullName());
        }

        @Override
        public int hashCode() {
            return makeFullName().hashCode();
        }

        @Override
        public String toString() {
            return makeFullName();
        }
    }

    public static class Dir extends Row {
        public String mDirName;
        public List<Item> mItems = new ArrayList<>();

        public Dir(String name) {
            mDirName = name;
        }

        @Override
        public int rank() {
            return 6;
        }

        @Override
        String key() {
            return mDirName;
        }
    }

    /** The "up" row; all Navigate rows are equal whatever their flag. */
    public static class Navigate extends Row {
        public boolean mBackToPacks;

        public Navigate(boolean backToPacks) {
            mBackToPacks = backToPacks;
        }

        @Override
        public int rank() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Navigate;
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    public static class EditorAdItem extends Row {
        @Override
        public int rank() {
            return 1;
        }
    }

    public static class AuthorAdItem extends Row {
        @Override
        public int rank() {
            return 2;
        }
    }

    public static class RewardAdItem extends Row {
        @Override
        public int rank() {
            return 3;
        }
    }

    public static class ConfigItem extends Row {
        @Override
        public int rank() {
            return 4;
        }
    }

    public static class SearchItem extends Row {
        @Override
        public int rank() {
            return 5;
        }
    }

    /** A pack: its top-level rows (items and dirs). */
    public static class Pack extends ArrayList<IItem> {
        public final String mName;
        public String mHumanName;
        final Map<String, String> mTranslations = new HashMap<>();

        public Pack(String name) {
            mName = name;
            mHumanName = name;
        }

        public String translate(String key) {
            String t = mTranslations.get(key);
            return t == null ? key : t;
        }

        public String getTranslatedName() {
            String t = mTranslations.get("title");
            return t == null ? mHumanName : t;
        }

        /** Every item, those in dirs too. */
        public List<Item> allItems() {
            List<Item> out = new ArrayList<>();
            for (IItem i : this) {
                if (i instanceof Item) out.add((Item) i);
                else if (i instanceof Dir) out.addAll(((Dir) i).mItems);
            }
            return out;
        }

        public List<Item> getLockedItems() {
            List<Item> out = new ArrayList<>();
            for (Item it : allItems()) {
                if (it.getFullName() == null) out.add(it);
            }
            return out;
        }

        void prepare() {
            List<String> rewards = ManifestUtils.getRewardItems();
            for (Item it : allItems()) {
                it.prepare(rewards);
            }
        }
    }

    /** The packs chosen for the item list and the flags of that listing. */
    public static class Config extends LinkedHashSet<String> {
        public boolean mShowVkAd;
        public boolean mUserDefinedPack;

        /** Drops the chosen packs; with resetFlags also the listing flags. */
        public void clear(boolean resetFlags) {
            clear();
            if (resetFlags) {
                mShowVkAd = false;
                mUserDefinedPack = false;
            }
        }

        public void setConfig(String packName) {
            clear();
            add(packName);
        }

        public boolean isUserDefinedPack() {
            return mUserDefinedPack;
        }
    }
}
