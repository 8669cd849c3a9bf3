/*
 * Builds the settings screen from a preference XML resource and keeps the shared in-memory
 * settings object in step with each change. onCreate attaches this fragment as the change listener
 * of the checkbox and list preferences, so onPreferenceChange copies each accepted value into
 * StickmanApp.getSettings(). Click listeners open other screens, dialogs, a color picker or a
 * context menu. The skeleton color comes back later through a local broadcast receiver that is
 * registered only between onResume and onPause. Backup creation and restore are started for a
 * result, and only a successful creation is acted on.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.PrefUtils;
import com.zalivka.newvp.R;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.utils.GiftCodeFragment;
import ru.prinoto.stickman.utils.IntentConnections;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{
	
	/**
	 * Used as the tag passed to the picker, as the broadcast filter action and as the check inside
	 * the receiver, so all three uses must stay equal.
	 */
	private static final String COLOR_PICKER_ACTION = "settings.skeleton";
	
    /**
     * Request codes tell backup creation apart from restore in onActivityResult, which reacts only
     * to the upload code.
     */
    private static final int REQUEST_CODE_UPLOAD_BACKUP = 737;
    private static final int REQUEST_CODE_DOWNLOAD_BACKUP = 738;

    /**
     * Context menu item ids: onCreateContextMenu adds an item with REVOKE_YT as its id, and its
     * click listener switches on that id.
     */
    private static final int REVOKE_GD = 1;
    private static final int REVOKE_YT = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs once the view exists, so the dark grey background is set here rather than in
        // onCreate.
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key looked up below must exist in this resource; findPreference returns null for a
		// missing key and the next listener call would throw.
		addPreferencesFromResource(android.support.v7.appcompat.R.xml.preferences);

		// All these preferences share this fragment as their listener, so onPreferenceChange
		// receives every change and dispatches on the key.
		ListPreference onion = (ListPreference) findPreference("onion");
		onion.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference doubleClick = (CheckBoxPreference) findPreference("doubleclickPref");
		doubleClick.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference showbg = (CheckBoxPreference) findPreference("showbgPref");
		showbg.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference showGrid = (CheckBoxPreference) findPreference("showGridPref");
		showGrid.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference showCamera = (CheckBoxPreference) findPreference("showCamera");
		showCamera.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference vibro = (CheckBoxPreference) findPreference("vibroPref");
		vibro.setOnPreferenceChangeListener(this);
		
		boolean hasVibro = EnvUtils.hasVibrator();
		// On a device without a vibrator the option is forced off and greyed out so it cannot be
		// switched back on; setChecked does not go through onPreferenceChange, so the in-memory
		// flag is not updated here.
		if (!hasVibro){
			vibro.setChecked(false);
			vibro.setEnabled(false);
		}
		
		CheckBoxPreference frames = (CheckBoxPreference) findPreference("unlimitedFramesPref");
		frames.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference fullScreen = (CheckBoxPreference) findPreference("fullScreen");
		fullScreen.setOnPreferenceChangeListener(this);
		// Full screen needs API 19 (KitKat) or later; on older versions it is unchecked and
		// disabled in the same way as the vibrate option.
		boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (!kitkat){
			fullScreen.setChecked(false);
			fullScreen.setEnabled(false);
		}
		
		Preference skelPref = findPreference("skeletonPref");
		skelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the picker with the current color; the chosen color arrives later through
				// mColorSelectedReceiver, not as a return value. Returning false lets default
				// click handling continue.
				PickerFragment.showPicker(getFragmentManager(), COLOR_PICKER_ACTION, StickmanApp.getSettings().mSkeletonColor, false);
				return false;
			}
		});
		
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity(), About.class);
				startActivity(i);
				return true;
			}
		});
		
		Preference gift_code = (Preference) findPreference("gift_code");
		gift_code.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				GiftCodeFragment g = new GiftCodeFragment();
				g.show(getFragmentManager(), "gift");
				return true;
			}
		});

        Preference items_ops = findPreference("settings_items");
        items_ops.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the settings activity again with the "sub_items" extra set to true.
                Intent i = new Intent(getActivity(), Settings.class);
                i.putExtra("sub_items", true);
                startActivity(i);
                return true;
            }
        });

        Preference revoke_token = findPreference("revoke_token");
        revoke_token.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // the revoke options are offered through a context menu on the fragment's view
                View view = SettingsFragment.this.getView();

                // The view must be registered by this fragment before openContextMenu, so that
                // this fragment's onCreateContextMenu supplies the items.
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
                return true;
            }
        });
		
		findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				backupWhatToDo();
				return true;
			}
		});
		findPreference("debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new DebugFragment().show(getFragmentManager(), "debug");
				return true;
			}
		});

		// The "kddi" category is removed from the screen whenever BuildType.isKDDI() is false, so
		// its items appear only in those builds.
		if (!BuildType.isKDDI()){
			PreferenceCategory myPrefCat = (PreferenceCategory) findPreference("kddi");
	        PreferenceScreen prefScreen = (PreferenceScreen) findPreference("preferenceScreen");
	        prefScreen.removePreference(myPrefCat);
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A single item is added, and its id REVOKE_YT is the one the switch below matches.
        contextMenu.add(Menu.NONE, REVOKE_YT, Menu.NONE, com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.revoke_youtube);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case REVOKE_YT:
                        ShareFragment.revokeYTToken(getActivity());
                        break;
                }
                return true;
            }
        };
        // Attaching the same listener to every item means item clicks are handled here rather than
        // through onContextItemSelected.
        for (int i = 0, n = contextMenu.size(); i < n; i++) {
            contextMenu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// instance state of this fragment is deliberately not saved
	}
	
	/**
	 * Shows a dialog with a create button and a restore button; each starts an external activity
	 * for a result under its own request code and then dismisses the dialog. Showing the dialog
	 * before the listeners are set is harmless, because clicks are delivered only after this
	 * method returns.
	 */
	final void backupWhatToDo(){
		final Context ctx = getActivity();
		final AlertDialog.Builder b  = new AlertDialog.Builder(ctx);
		
		View root = LayoutInflater.from(ctx).inflate(com.google.android.gms.R.layout.backup_what, null);
		b.setView(root);
		b.setTitle(ctx.getString(android.support.v7.appcompat.R.string.backup_what_title));
		
		final Dialog dialog = b.create();
		
		dialog.show();

		root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.backup_what_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startActivityForResult(IntentConnections.createBackup(), REQUEST_CODE_UPLOAD_BACKUP);
				dialog.dismiss();
			}
		});
		
		root.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.backup_what_restore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startActivityForResult(IntentConnections.restoreBackup(), REQUEST_CODE_DOWNLOAD_BACKUP);
				dialog.dismiss();
			}
		});
		
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed creation, and every restore result, fall through with no action.
        if (requestCode == REQUEST_CODE_UPLOAD_BACKUP && resultCode == Activity.RESULT_OK) {
            Backup.showBackupHint(getActivity(), null);
        }
    }
	
	/**
	 * Stores the picked color as a decimal string under "skeletonPref", the key also handled in
	 * onPreferenceChange, then asks the app to reload its settings. A missing extra stores 0. For
	 * example, opaque red 0xFFFF0000 arrives as -65536 and is written as "-65536".
	 */
	private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (COLOR_PICKER_ACTION.equals(intent.getAction())){
				int color = intent.getIntExtra("color_created", 0);
				PrefUtils.writeString("skeletonPref", ""+color);
				StickmanApp.sInstance.updateSettings();
			}
		}
	};

	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while the fragment is resumed, so a color broadcast sent while it is
		// paused is not received.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver, new IntentFilter(COLOR_PICKER_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Each branch copies the new value into the shared settings object. The casts assume that
		// checkbox preferences send Boolean and "onion" sends String, while "skeletonPref" is
		// parsed from text into an int.
		if ("doubleclickPref".equals(preference.getKey())){
			StickmanApp.getSettings().mUseDoubleClick = (Boolean) newValue;
		}
		else if ("showbgPref".equals(preference.getKey())){
			StickmanApp.getSettings().mShowBg = (Boolean) newValue;
		}
		else if ("showGridPref".equals(preference.getKey())){
			StickmanApp.getSettings().mShowGrid = (Boolean) newValue;
		}
		else if ("showCamera".equals(preference.getKey())){
			StickmanApp.getSettings().mShowCamera = (Boolean) newValue;
		}
		else if ("skeletonPref".equals(preference.getKey())){
			StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
		}
		else if ("vibroPref".equals(preference.getKey())){
			StickmanApp.getSettings().mVibrate = (Boolean) newValue;
		}
		else if ("bbPref".equals(preference.getKey())){
			StickmanApp.getSettings().mBb = (Boolean) newValue;
		}
		else if ("unlimitedFramesPref".equals(preference.getKey())){
			StickmanApp.getSettings().setUnlimitedFrames((Boolean) newValue);
		}
		else if ("kidsMode".equals(preference.getKey())){
			// Kids mode is stored in the settings and also applied app-wide through
			// StickmanApp.setKidsMode.
			StickmanApp.getSettings().mKidsMode = (Boolean) newValue;
			StickmanApp.setKidsMode((Boolean) newValue);
		}
		else if ("fullScreen".equals(preference.getKey())){
			StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
		}
		else if ("onion".equals(preference.getKey())){
			StickmanApp.getSettings().mOnion = (String) newValue;
		}
		// Every change is logged with its key, including keys that no branch above matched.
		Analytics.event("settings", "clicked", preference.getKey());

		// Returning true accepts the change, so the preference persists newValue; returning false
		// would discard it.
		return true;
	}
	
	/**
	 * Asks for confirmation before leaving the app: the negative button opens link through an
	 * ACTION_VIEW intent, and the positive button only closes the dialog.
	 */
	private void kddiBridgeLink(String link){
		final Intent kddiIntent = new Intent(Intent.ACTION_VIEW);
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(android.support.v7.appcompat.R.string.kddi_bridge_msg);
		b.setNegativeButton(android.support.v7.appcompat.R.string.kddi_bridge_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The link is parsed only when the user chooses to open it, and
				// EnvUtils.safeStartActivity performs the launch.
				kddiIntent.setData(Uri.parse(link));
				EnvUtils.safeStartActivity(getActivity(), kddiIntent);
			}
		});
		b.setPositiveButton(android.support.v7.appcompat.R.string.kddi_bridge_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		b.create().show();
	}
	
	/**
	 * A debug dialog holding a checkbox bound to the "stickman.debug.purchase_screen" boolean,
	 * which defaults to false, and a button that starts the purchase intent.
	 */
	public static class DebugFragment extends DialogFragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(com.inap.animation.a3danimation.R.layout.debug_fragment, null);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			CheckBox purch = (CheckBox) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.debug_old_purchase_screen);
			// The checked state is set before the listener is attached, so restoring the stored
			// value does not write it back.
			purch.setChecked(PrefUtils.getBoolean("stickman.debug.purchase_screen", false));
			purch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					PrefUtils.writeBoolean("stickman.debug.purchase_screen", isChecked);
				}
			});
			
			view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.debug_btn2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(IntentConnections.purchase());
				}
			});
		}
	}
}
