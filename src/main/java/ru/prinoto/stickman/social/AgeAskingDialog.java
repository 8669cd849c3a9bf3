/*
 * Asks the user to prove their age through a VK sign-in before a feature may be used. Tapping the
 * dialog's button starts VK authorization, and activity results are forwarded to VKUIHelper. A new
 * token arrives at sdkListener, which fetches the user's birth date and computes an age. The age
 * picks one of three follow-up dialogs: unknown age with a manual confirm box, too young, or
 * accepted. Acceptance is stored in private SharedPreferences so that ageIsAccepted can be checked
 * later without showing the dialog, and the caller learns the outcome through Callback.
 */
package ru.prinoto.stickman.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalivka.commons.utils.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKApi;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.api.VKParameters;
import ru.prinoto.stickman.social.vk.api.VKRequest;
import ru.prinoto.stickman.social.vk.api.VKResponse;
import ru.prinoto.stickman.social.vk.api.model.VKApiUserFull;
import ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog;

@SuppressLint("ValidFragment")
public class AgeAskingDialog extends DialogFragment {
	
	/**
	 * Receives true once age is accepted, either by a confirmed box or a check of 14 or older, and
	 * false after the too-young message.
	 */
	public static interface Callback {
		public void onResult(boolean ok);
	}
	
	/**
	 * Permissions requested in every VK authorization this dialog starts.
	 */
	private static final String[] sMyScope = new String[]{"friends", "wall"};
	private Callback mCb;
	/**
	 * Preference file name and the boolean key inside it that records acceptance.
	 */
	private final static String AGE_PREF = "age";
	private final static String AGE_PREF_OK = "age_ok";
	/**
	 * When non-null, VK authorization is started against this fragment instead of the dialog
	 * itself.
	 */
	private Fragment mParentFrag;
	
	@SuppressLint("ValidFragment")
	public AgeAskingDialog(Callback cb, Fragment optParentFrag) {
		mCb = cb;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());	

		final String title = getString(R.string.age_title);

		View v = LayoutInflater.from(this.getActivity()).inflate(com.google.android.gms.R.layout.age_asking, null);
		b.setView(v);
		
		b.setTitle(title);
				
		final Button btn = (Button) v.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.post_prod_vk);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				auth();
			}
		});		
		return b.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper and the SDK listener are set up before the dialog is built, so the token
		// callbacks are in place before auth() can run.
		VKUIHelper.onCreate(this.getActivity());
		VKSdk.initialize(sdkListener, VKSdk.ID);
	}
	
	/**
	 * commit writes synchronously, so ageIsAccepted sees the flag as soon as this returns.
	 */
	private void acceptAge() {
		SharedPreferences prefs = StickmanApp.sInstance.getSharedPreferences(AGE_PREF, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(AGE_PREF_OK, true).commit();
	}
	
	/**
	 * Defaults to false when the flag was never written.
	 */
	public static boolean ageIsAccepted() {
		SharedPreferences prefs = StickmanApp.sInstance.getSharedPreferences(AGE_PREF, Context.MODE_PRIVATE);
		return prefs.getBoolean(AGE_PREF_OK, false);
	}
	
    private final VKSdkListener sdkListener = new VKSdkListener() {
    	@Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // An expired token triggers a fresh authorization with the same scope and target as
            // auth().
            VKSdk.authorize(sMyScope, true, false, mParentFrag == null ? AgeAskingDialog.this : mParentFrag);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }
                
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// Ages below 14 are rejected, -1 signals a failed lookup, and any other value is
			// stored as accepted before the result dialog is shown.
			checkAge(new AgeCheck() {
				@Override
				public void onCheck(int age) {
					if (age == -1) {
						showAgeResultDialog(-1);
					} else if (age < 14) {
						showAgeResultDialog(0);
					} else {
						acceptAge();
						showAgeResultDialog(1);
					}
				}
			});
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			
		}
    };
    
	/**
	 * The outcome does not come back from this call; it arrives through sdkListener once
	 * VKUIHelper has processed the activity result.
	 */
	void auth() {
        VKSdk.authorize(sMyScope, true, false, mParentFrag != null ? mParentFrag: this);
	}
	
	void checkAge(final AgeCheck ageCheck) {
		// Only the id and birth date fields of the current user are requested.
		VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,bdate"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
        	@Override
        	public void onComplete(VKResponse response) {
        		try {
        			VKApiUserFull userFull = new VKApiUserFull(response.json.getJSONArray("response").getJSONObject(0));
        			// The birth date must be day.month.year; a value without a year, or a missing
        			// one, fails to parse and ends in the catch as age -1.
        			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        			Date birth = df.parse(userFull.bdate);
        			// Whole calendar years since birth; a year counts once its birthday is reached.
        			Calendar born = Calendar.getInstance();
        			born.setTime(birth);
        			Calendar now = Calendar.getInstance();
        			// For example, a year difference of 14 with this year's birthday still ahead
        			// becomes 13, which the caller treats as too young.
        			int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        			born.add(Calendar.YEAR, age);
        			if (born.after(now)) {
        				age--;
        			}
        			Analytics.event("users", "age", "" + age);
        			ageCheck.onCheck(age);
				} catch (Exception e) {
					e.printStackTrace();
					ageCheck.onCheck(-1);
				}
        	}
        	
        	@Override
        	public void onError(VKError error) {
        		ageCheck.onCheck(-1);
        	}
        });
	}
	
	/**
	 * Maps result -1, 0 or 1 to the unknown, too-young or accepted dialog; every branch first
	 * dismisses this fragment's own dialog.
	 */
	private void showAgeResultDialog(int result) {
		// The context is captured before the dismiss calls below, which remove the fragment from
		// its activity.
		final Context context = this.getActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		// Only the unknown-age branch sets this, marking the OK button that must not close on its
		// own.
		DialogInterface.OnClickListener keepOpenOk = null;
		
		if (result == -1) {
			b.setTitle(com.zalivka.newvp.R.string.error);
			b.setMessage(R.string.age_unknown);
			final CheckBox box = new CheckBox(this.getActivity());
			box.setText(R.string.age_confirm);
			b.setView(box);
			
			b.setPositiveButton(android.R.string.ok, keepOpenOk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// With the box unchecked, OK does nothing and the dialog stays up, so the
					// callback fires only after a confirmed check.
					if (box.isChecked()) {
						acceptAge();
						if (mCb!=null) mCb.onResult(true);
					    dialogInterface.dismiss();
					}
				}
			});
			
			AgeAskingDialog.this.dismiss();
		} else if (result == 0) {
			b.setTitle(com.zalivka.newvp.R.string.error);
			b.setMessage(R.string.age_too_young);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (mCb!=null) mCb.onResult(false);
				    dialogInterface.dismiss();
				}
			});
			
			AgeAskingDialog.this.dismiss();
		} else {
			b.setTitle(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.thanks);
			b.setMessage(R.string.age_ok);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (mCb!=null) mCb.onResult(true);
				    dialogInterface.dismiss();
				}
			});
			
			AgeAskingDialog.this.dismiss();

		}
		
		// The button has to be fetched after show(), since before that the dialog has not created
		// it.
		final AlertDialog dialog = b.create();
		dialog.show();
		// A dialog button closes the dialog after its listener; this OK is rerouted so that it
		// can stay open.
		if (keepOpenOk != null) {
			final DialogInterface.OnClickListener ok = keepOpenOk;
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		
	}
		
	@Override
	public void onResume() {
	    super.onResume();
	    VKUIHelper.onResume(this.getActivity());
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    VKUIHelper.onDestroy(this.getActivity());
	}

	/**
	 * Hands each result to VKUIHelper with the host activity; this is how a finished authorization
	 * reaches the SDK and then sdkListener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    VKUIHelper.onActivityResult(this.getActivity(), requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// state is intentionally not saved
	}
	
	/**
	 * Carries the computed age, or -1 when it could not be found, from checkAge to its caller.
	 */
	private interface AgeCheck {
		public void onCheck(int age);
	}
}
