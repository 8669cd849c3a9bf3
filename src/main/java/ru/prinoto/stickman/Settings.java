/*
 * Settings screen that, on first creation only, picks ItemSettingsFragment when the intent's
 * "sub_items" boolean is true and SettingsFragment otherwise, and places it in the content view
 * under the tag "settings". The item fragment listens to the default shared preferences only while
 * resumed and reloads the app settings on each change.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

/**
 * Hosts SettingsFragment; started with "sub_items" set to true it shows the item settings screen
 * instead.
 */
public class Settings extends Activity {

    public static final String EXTRA_SUB_ITEMS = "sub_items";
    static final String TAG_SETTINGS = "settings";
    private static final String LOG_TAG = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment that was already added;
        // adding another would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        boolean items = getIntent().getBooleanExtra(EXTRA_SUB_ITEMS, false);
        Log.d(LOG_TAG, items ? "item settings" : "settings");
        Fragment fragment = items ? new ItemSettingsFragment() : new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, TAG_SETTINGS).commit();
    }

    /**
     * The item settings: every change is stored by the preference and then read back into
     * StickmanApp.getSettings() at once.
     */
    public static class ItemSettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.item_preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and unregistered in onPause, so changes made while this
            // screen is not in front do not trigger the listener.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The key is ignored: any change reloads all settings.
            StickmanApp.sInstance.updateSettings();
        }
    }
}
