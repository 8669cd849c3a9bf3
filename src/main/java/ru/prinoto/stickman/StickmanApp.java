/*
 * Application object that sets up process-wide state at startup. It installs multidex, builds the
 * billing checkout, fills the static directory paths and loads preferences into one shared
 * AppSettings instance. Only in the main process does it wire the Stuff callbacks, register for
 * the asset broadcast and start UnpackService. Most members are static and read from elsewhere, so
 * they hold valid values only after onCreate has run initStaticThings. Static helpers then build
 * save, video and gif paths, copy bundled demo scenes once, and compute the remaining trial
 * seconds from the first-launch file.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import checkout.Billing;
import checkout.Checkout;
import checkout.Products;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.google.gson.Gson;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.CountryPolicy;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.StaticContextHolder;
import com.zalivka.commons.utils.Stuff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kddi.RTCounter;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.UpdatesData;
import ru.prinoto.stickman.widgets.Tutorials;

public class StickmanApp extends BaseApplication {

    /**
     * Substituted in onCreate when the secure setting yields no Android ID, so sAndroidId is never
     * null after startup.
     */
    public static final String UNKNOWN_ANDROID_ID = "<unknown>";

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public static String sAndroidId;

    public static String INTERNAL_OBB_UTIL;

    private static final String TAG = "StickmanApp";

    public static StickmanApp sInstance;

    private static AppSettings sSettings;

    private static Vibrator sVibrator;

    /**
     * 259200 - 3 days
     */
    public static final long TRIAL_TIME = 259200L;

    /**
     * In-app product ids offered through the checkout; both are registered under the inapp type.
     */
    private static final Products products = Products.create()
            .add("inapp", Arrays.asList("all", "all_discounted"));

    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override public String getPublicKey() {
            return "YOUR_PLAY_PUBLIC_KEY";
        }
    });

    public final Checkout checkout_2;

    /**
     * Set to true by mAssetsReceiver on a broadcast without an error extra, and never reset to
     * false.
     */
    private boolean mAssetsReady = false;

    /**
     * Evaluated once at class load from the external storage root, unlike the private directories
     * below, which initDirs fills.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch",
            DEFAULT_MOVIES_DIR = "Movies",
            EXTERNAL_MOVIES_DIR = Environment.getExternalStorageDirectory() + "/" + DEFAULT_MOVIES_DIR,
            EXTERNAL_UTIL = APP_DIR + "/util";

    /**
     * Absolute paths of private app directories; they stay null until initDirs runs from onCreate.
     */
    public static String SAVED_DIR,
            PACKS_DIR,
            NETWORK_OPS_DIR,
            INTERNAL_AUDIO_DIR,
            INTERNAL_UTIL,
            CUSTOM_ITEMS_DIR,
            CUSTOM_ITEMS_DIR_RO,
            CUSTOM_BG_DIR,
            CUSTOM_BG_DIR_RO,
            MARKERS,
            MUSIC,
            TEMPLATES_DIR,
            INTERNAL_TEMP_GENERATE,
            INTERNAL_MOVIES;

    /**
     * trialSecondsLeft reads the first line of this file as a millisecond epoch time.
     */
    public static final String FIRST_LAUNCH_FILE = APP_DIR + "/.fl";

    public static final String EXT_PACK = ".atp",
                               EXT_OBB = ".obb",
                               EXT_ITEM = ".ati",
                               EXT_BG = ".zip",
                               EXT_BG_SHARE = ".atb",
                               EXT_SAVED = ".ats",
                               EXT_BACKUP = ".backup";

    public static final String ACTION_ASSETS = "stickman.assets";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files must be installed here, before onCreate or any code that loads
        // classes from them.
        MultiDex.install(this);
    }

    public StickmanApp() {
        // Field initializers run before the constructor body, so billing already exists when it is
        // handed to Checkout here.
        Checkout checkout = Checkout.forApplication(billing, products);
        checkout_2 = checkout;
    }

    /**
     * Prints the throwable and ends the whole process with exit status 1, so nothing after this
     * call runs.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        System.exit(1);
    }

    public static Gson sGson = new Gson();

    private void doDirsCleanup() {
        // Empties the read-only items and backgrounds directories
        try {
            // Both calls share one try block, so if the first cleanup throws, the second is
            // skipped.
            FileUtils.cleanDirectory(CUSTOM_ITEMS_DIR_RO);
            FileUtils.cleanDirectory(CUSTOM_BG_DIR_RO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in every process, so directories, settings and BuildType are ready even outside the
        // main process.
        initStaticThings();

        PrefUtils.recordFirstInstalledVersion();

        sAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (sAndroidId == null) {
            sAndroidId = UNKNOWN_ANDROID_ID;
        }

        // Only the process whose name equals the package name runs the callback wiring, the
        // receiver registration and the service start below.
        if (isMainProcess()) {
            // AppStatic gets copies of paths that initDirs has just set; reading them before
            // onCreate would give null.
            AppStatic.APP_DIR = APP_DIR;
            AppStatic.INTERNAL_UTIL_DIR = INTERNAL_UTIL;
            AppStatic.EXTERNAL_UTIL_DIR = EXTERNAL_UTIL;
            AppStatic.TEMPLATES_DIR = TEMPLATES_DIR;
            AppStatic.CUSTOM_ITEMS_DIR = CUSTOM_ITEMS_DIR;
            AppStatic.CUSTOM_ITEMS_DIR_RO = CUSTOM_ITEMS_DIR_RO;

            Stuff.sPurchasesInterface = new Stuff.IPurchases() {
                @Override
                public boolean isUnlocked(String what) {
                    return DbUtils.isUnlocked(StickmanApp.this, what);
                }
            };

            Stuff.sSceneInterface = new Stuff.ISceneConnection() {
                @Override
                public boolean isItemInUse(String itemName) {
                    // Relies on SceneManager having a current scene whenever this callback is
                    // asked.
                    Scene currScene = SceneManager.getInstance().getCurrentScene();
                    return currScene.isItemUsed(itemName);
                }

                @Override
                public void updateCustomItems() {
                    Manifest.getInstance().updateCustomPack();
                }
            };

            Stuff.sWidgetsInterface = new Stuff.IWidgets() {
                @Override
                public void showTutorials(Activity host) {
                    Tutorials.showDialog(host);
                }
            };

            // Registered before UnpackService is started, so a result broadcast sent as soon as
            // the service finishes is not missed.
            LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver, new IntentFilter(ACTION_ASSETS));

            Intent unpackEmbeddedIntent = new Intent(this, UnpackService.class);
            startService(unpackEmbeddedIntent);

            UpdatesData.recordUpdate();

            CountryPolicy.getCountryAsync(new CountryPolicy.ICountry() {
                @Override
                public void onCountryDetermined(String country) {

                }

                @Override
                public void onCountryFailed() {

                }
            });

            // The launch count is posted only in the build flavor that this BuildType check
            // selects.
            if (BuildType.isKDDI()) {
                RTCounter.postLaunchesCount();
            }
        }
    }

    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();
        // Finds the entry for this pid; if no entry matches, the method reports a non-main
        // process.
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.pid == pid) {
                Log.e("Process name", processInfo.processName);
                return getPackageName().equals(processInfo.processName);
            }
        }
        return false;
    }

    public void updateSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sSettings.mShowBg = prefs.getBoolean("showbgPref", true);
        sSettings.mShowGrid = prefs.getBoolean("showGridPref", false);
        sSettings.mUseDoubleClick = prefs.getBoolean("doubleclickPref", true);
        // The color is stored as a decimal string, so a non-numeric stored value throws
        // NumberFormatException here; the default turns the int into its decimal text.
        sSettings.mSkeletonColor = Integer.parseInt(prefs.getString("skeletonPref", "" + AppSettings.DEFAULT_SKELETON_COLOR));
        sSettings.mVibrate = prefs.getBoolean("vibroPref", true);
        sSettings.mShowCamera = prefs.getBoolean("showCamera", true);
        sSettings.mBb = prefs.getBoolean("bbPref", false);
        sSettings.mUnlimitedFrames = prefs.getBoolean("unlimitedFramesPref", false);
        // Derives mMaxFrames from the flag just read: 100 frames normally, Integer.MAX_VALUE when
        // unlimited.
        sSettings.setUnlimitedFrames(sSettings.mUnlimitedFrames);
        sSettings.mDev = prefs.getBoolean("dev", false);
        // Stored inverted: the preference records opting out, while the field holds whether
        // notifications are on.
        sSettings.mNotifications = !prefs.getBoolean("noNotif", false);
        sSettings.mKidsMode = prefs.getBoolean("kidsMode", false);
        sSettings.mFullScreen = prefs.getBoolean("fullScreen", !BuildType.isKDDI());
        sSettings.mExperimentalFeatures = prefs.getBoolean("experimental", true);
        // Writes the second onion mode as the default synchronously with commit, so ONION_MODES
        // needs at least two entries and later readers see the stored value.
        if (!prefs.contains("onion")) {
            prefs.edit().putString("onion", AppSettings.ONION_MODES[1]).commit();
        }
        sSettings.mOnion = prefs.getString("onion", AppSettings.ONION_MODES[1]);
    }

    public static void setKidsMode(boolean kids) {
    }

    private void initStaticThings() {
        sInstance = this;
        StaticContextHolder.mCtx = sInstance;

        // BuildType must be initialized before the flavor checks in setLang and updateSettings
        // below.
        BuildType.init(getString(R.string.FLAVOR));

        ScrProps.initialize(this);
        initDirs();

        if (BuildType.isKDDI()) {
            // Set before AppSettings is built, so its localized speed names load in the chosen
            // language.
            setLang("ja");
        }

        // sInstance is already set above; AppSettings' static ONION_MODES reads its resources when
        // the class first loads here.
        sSettings = new AppSettings(this);
        updateSettings();

        sVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Analytics.initTracker();
    }

    private static Set<String> sFontLangs = new HashSet<>();

    public static AppSettings getSettings() {
        return sSettings;
    }

    /**
     * Holds the user preferences copied in by updateSettings plus fixed playback tables; one
     * instance is shared through getSettings.
     */
    public static class AppSettings {

        public static long NO_ADS_TIMEOUT = 1000 * 60 * 60 * 24;

        public static long INTERSTITIAL_TIMEOUT = 1000 * 60 * 3;

        public final int FPS = 60;

        private Context mCtx;

        /**
         * Parallel with mSpeedNames by index: index 0 pairs 36 with the very-low speed name, and
         * index 6 pairs 108 with the highest-fps name.
         */
        public final int[] INTERFRAMES_NUMBER = new int[7];

        public String[] mSpeedNames = new String[7];

        public boolean mUseDoubleClick = true;

        /**
         * Loaded from sInstance when the class initializes, so AppSettings must not be touched
         * before initStaticThings sets sInstance.
         */
        public static final String[] ONION_MODES
                = sInstance.getResources().getStringArray(R.array.onion_modes);

        public static int DEFAULT_SKELETON_COLOR = Color.parseColor("#ff7100");

        public static int DEFAULT_EDITOR_BG_COLOR = 0xffCCCCCC;

        public int mSkeletonColor = DEFAULT_SKELETON_COLOR;

        public boolean mShowBg = true;

        public boolean mShowGrid = false;

        public String mOnion;

        public boolean mVibrate = true;

        public boolean mShowCamera = true;

        public boolean mBb = false;

        // max number of frames in the movie
        public boolean mUnlimitedFrames = false;
        public int mMaxFrames = 100;
        public Boolean mDev = false;

        public boolean mNotifications = true;

        public boolean mKidsMode = false;

        public boolean mFullScreen = false;

        public boolean mExperimentalFeatures = false;

        AppSettings(Context ctx) {
            mCtx = ctx;

            INTERFRAMES_NUMBER[0] = 36;
            INTERFRAMES_NUMBER[1] = 24;
            INTERFRAMES_NUMBER[2] = 16;
            INTERFRAMES_NUMBER[3] = 9;
            INTERFRAMES_NUMBER[4] = 3;
            INTERFRAMES_NUMBER[5] = 1;
            INTERFRAMES_NUMBER[6] = 108;

            mSpeedNames[0] = mCtx.getString(R.string.speed_verylow);
            mSpeedNames[1] = mCtx.getString(R.string.speed_low);
            mSpeedNames[2] = mCtx.getString(R.string.speed_mediumlow);
            mSpeedNames[3] = mCtx.getString(R.string.speed_medium);
            mSpeedNames[4] = mCtx.getString(R.string.speed_mediumhigh);
            mSpeedNames[5] = mCtx.getString(R.string.speed_videofps);
            mSpeedNames[6] = mCtx.getString(R.string.speed_highestfps);
        }

        public void setUnlimitedFrames(boolean unlimited) {
            if (unlimited) {
                mMaxFrames = Integer.MAX_VALUE;
            } else {
                mMaxFrames = 100;
            }
        }
    }

    /**
     * Strips every occurrence of the save extension and then appends one, so both walk and
     * walk.ats map to SAVED_DIR/walk.ats.
     */
    public static String getSaveArchiveName(String name) {
        name = name.replace(EXT_SAVED, "");
        return SAVED_DIR + "/" + name + EXT_SAVED;
    }

    public static String getVideoForName(String name) {
        String video;
        // Falls back to the private movies directory when external storage is not mounted;
        // getGifForName applies the same rule for gifs.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            video = INTERNAL_MOVIES + "/" + name + ".mp4";
        } else {
            video = EXTERNAL_MOVIES_DIR + "/" + name + ".mp4";
        }
        return video;
    }

    public static String getGifForName(String name) {
        String gif;
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            gif = INTERNAL_MOVIES + "/" + name + ".gif";
        } else {
            gif = EXTERNAL_MOVIES_DIR + "/" + name + ".gif";
        }
        return gif;
    }

    private void initDirs() {
        // getDir creates each private directory if needed and returns it, so these paths exist
        // even when they are absent from the list below.
        CUSTOM_ITEMS_DIR = getDir("customs", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_ITEMS_DIR_RO = getDir("customs_ro", MODE_PRIVATE).getAbsolutePath();
        SAVED_DIR = getDir("saved", MODE_PRIVATE).getAbsolutePath();
        NETWORK_OPS_DIR = getDir("net_ops", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_AUDIO_DIR = getDir("audio", MODE_PRIVATE).getAbsolutePath();
        PACKS_DIR = getDir("packs", MODE_PRIVATE).getAbsolutePath();
        MARKERS = getDir("markers", MODE_PRIVATE).getAbsolutePath();
        MUSIC = getDir("music", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR = getDir("bgs", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR_RO = getDir("bgs_ro", MODE_PRIVATE).getAbsolutePath();
        TEMPLATES_DIR = getDir("templates", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_UTIL = getDir("util", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_OBB_UTIL = getDir("obb_util", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_TEMP_GENERATE = getDir("temp_generate", MODE_PRIVATE).getAbsolutePath();
        INTERNAL_MOVIES = getDir("movies", MODE_PRIVATE).getAbsolutePath();

        String[] paths = new String[]{
                APP_DIR,
                EXTERNAL_UTIL,
                SAVED_DIR,
                Backup.BACKUP_SAVED_DIR,
                EXTERNAL_MOVIES_DIR,
                CUSTOM_ITEMS_DIR,
                CUSTOM_ITEMS_DIR_RO,
                INTERNAL_AUDIO_DIR,
                PACKS_DIR,
                MARKERS,
                MUSIC,
                CUSTOM_BG_DIR,
                CUSTOM_BG_DIR_RO,
                TEMPLATES_DIR,
                INTERNAL_UTIL,
                INTERNAL_TEMP_GENERATE
        };

        // Creates any missing directory, including the external ones under APP_DIR that getDir
        // does not create.
        for (String path : paths) {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    public static void copyDemosIfNeeded() {
        Log.d(TAG, "Copy demos start time: " + System.currentTimeMillis()/1000);
        try {
            // The marker is created only after every demo has been copied, so an IOException
            // leaves it absent and the next call copies again.
            File marker = new File(SAVED_DIR, ".demos48");
            if (marker.exists()) {
                return;
            }

            List<String> forbidden = new LinkedList<>();
            // These two demo files are skipped in this build flavor.
            if (BuildType.isKDDI()) {
                forbidden.add("demo_fight.ats");
                forbidden.add("demo_cliff_fight.ats");
            }

            // Needs sInstance, so this works only after onCreate.
            AssetManager am = sInstance.getAssets();
            String[] demos = am.list("demos");
            for (String demo : demos) {
                if (!forbidden.contains(demo)) {
                    IOUtils.copyFromAssets(am, "demos/" + demo, SAVED_DIR + "/" + demo);
                    Log.d(TAG, "Copied demo " + demo);
                }
            }
            marker.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Copy demos finish time: " + System.currentTimeMillis()/1000);
    }

    public static boolean isTrial() {
        return false;
    }

    public static long trialSecondsLeft() {
        long sec_left = 0;
        try {
            BufferedReader instl = new BufferedReader(new FileReader(FIRST_LAUNCH_FILE));
            String instl_date_string = instl.readLine();
            // An empty first line or a stored zero leaves the result at 0; a missing file or
            // non-numeric text also yields 0 through the catch.
            if (TextUtils.isEmpty(instl_date_string) || Long.valueOf(instl_date_string) == 0L){
            } else {
                long instl_date = Long.valueOf(instl_date_string);
                long curtime = System.currentTimeMillis();

                // Elapsed seconds since the stored time are subtracted from TRIAL_TIME and clamped
                // at 0: a stored time one day ago gives 86400 elapsed and 259200 - 86400 = 172800
                // left.
                sec_left = (curtime-instl_date)/1000;
                sec_left = TRIAL_TIME - sec_left;

                if (sec_left < 0) {
                    sec_left = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sec_left;
    }

    public static void vibrate(long ms) {
        // sVibrator is set in initStaticThings, so this must not be called before onCreate.
        sVibrator.vibrate(ms);
    }

    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            // A missing or empty error extra counts as success; any error text leaves the flag as
            // it was.
            if (TextUtils.isEmpty(error)) {
                mAssetsReady = true;
            }
        }
    };

    public static File getCustomItemsDir() {
        return new File(CUSTOM_ITEMS_DIR);
    }

    public static File getCustomROItemsDir() {
        return new File(CUSTOM_ITEMS_DIR_RO);
    }

    public boolean assetsAreReady() {
        return mAssetsReady;
    }

    private static Typeface sRobotoTypeface, sRobotoBoldTypeface;

    private void setLang(String lang) {
        Locale locale = new Locale(lang);
        // Changes the JVM-wide default locale as well as this context's resource configuration.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
