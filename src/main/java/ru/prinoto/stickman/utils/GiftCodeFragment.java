/*
 * Checks a code typed by the user against codes derived from an identifier shown on screen, and on
 * a match calls DbUtils.unlock with "all". The identifier is fixed in the constructor and shown
 * with a copy-to-clipboard button. OK is enabled only while the input is non-empty. It compares
 * the trimmed input with getMd5Hash of that identifier and of the device id. A match also prepares
 * the Manifest and shows a success alert whose OK closes this fragment.
 */
package ru.prinoto.stickman.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.EnvUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class GiftCodeFragment extends DialogFragment {

    private String mId;
    private Button mOk;
    private EditText mInput;

    /**
     * getSingleAccountName returns null, so mId always falls back to the first 12 characters of
     * ANDROID_ID. This runs during construction, so StickmanApp.sInstance must already exist.
     */
    public GiftCodeFragment() {
        this.mId = getSingleAccountName();
        if (TextUtils.isEmpty(mId)) {
            mId = getDeviceId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gift_code, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mInput = (EditText) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gift_input);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // mOk is assigned below, before any user edit can reach this. Whitespace alone
                // still enables OK, even though the check trims it away.
                mOk.setEnabled(!TextUtils.isEmpty(editable));
            }
        });

        TextView id = (TextView) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gift_id);
        id.setText(mId);
        mOk = (Button) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gift_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two codes are accepted, one from mId and one from the current device id, and
                // they are the same value while getSingleAccountName returns null.
                String etalon = getMd5Hash(mId);
                String etalon2 = getMd5Hash(getDeviceId());
                // getMd5Hash returns null only when MD5 is unavailable, and then the tap does
                // nothing.
                if (etalon != null) {
                    String given = mInput.getText().toString().trim();
                    boolean correct = etalon.equals(given);
                    correct |= etalon2.equals(given);
                    if (!correct) {
                        Toast.makeText(getActivity(), "WRONG CODE", Toast.LENGTH_SHORT).show();
                    } else {
                        DbUtils.unlock(getActivity(), "all");

                        Manifest.getInstance().prepareAll();

                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setMessage(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.success);
                        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                            }
                        });
                        b.create().show();
                    }
                }
            }
        });

        view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.gift_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyId();
                Toast.makeText(getActivity(), android.support.v7.appcompat.R.string.id_copied, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Phones get a dialog without a title bar and tablets a titled one. requestWindowFeature
        // must be called before the dialog's content is set, which is why it happens here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(getString(android.support.v7.appcompat.R.string.gift_code_title));
        }

        return dialog;
    }

    /**
     * Builds a short code rather than a full MD5 hex. Only the first 8 digest bytes are kept, each
     * shifted left by one bit and cast back to byte, so 0x81 becomes 0x02 and the top bit of every
     * byte is lost.
     */
    public static String getMd5Hash(String input) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            byte[] md5 = new byte[8];
            for (int i=0; i<md5.length; i++) {
                md5[i] = (byte) (messageDigest[i] << 1);
            }
            // Read as a positive number and printed in base 16 without leading zeros, so the
            // result has at most 16 hex digits. The loop pads with '0' only until it is 8
            // characters long.
            BigInteger number = new BigInteger(1, md5);
            String md5str = number.toString(16);
            while (md5str.length() < md5.length)
                md5str = "0" + md5str;
            result = md5str;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Puts mId on the clipboard as plain text labelled id.
     */
    private void copyId() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("id", mId);
        clipboard.setPrimaryClip(clip);
    }

    private String getSingleAccountName() {
        return null;
    }

    private String getDeviceId() {
        String ANDROID_ID = Settings.Secure.getString(
                StickmanApp.sInstance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Needs an ANDROID_ID of at least 12 characters; a shorter value makes substring throw
        // StringIndexOutOfBoundsException.
        return ANDROID_ID.substring(0,12);
    }

}
