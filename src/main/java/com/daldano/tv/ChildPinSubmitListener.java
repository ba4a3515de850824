/*
 * Handles the PIN dialog's positive button. It validates the entered PIN, then either stores a
 * fresh salt with the Shamsi.hash of the PIN or compares that hash against the stored pair. Each
 * failure puts an error on a field and leaves the dialog open; only success dismisses it and runs
 * onSuccess.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

final class ChildPinSubmitListener implements View.OnClickListener {
    private final EditText input;
    private final Activity activity;
    private final boolean create;
    private final EditText confirmation;
    private final SharedPreferences preferences;
    private final AlertDialog dialog;
    private final Runnable onSuccess;

    ChildPinSubmitListener(Activity activity, SharedPreferences preferences, ChildPinDialog dialog, ChildPinInput input, ChildPinInput confirmation, Runnable onSuccess, boolean create) {
        this.input = input;
        this.activity = activity;
        this.create = create;
        this.confirmation = confirmation;
        this.preferences = preferences;
        this.dialog = dialog;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onClick(View control) {
        String pin = input.getText().toString();
        // matches needs the whole text to be 4 to 8 digits: "1234" passes, while "123", "12a4" and
        // "123456789" fail.
        if (!pin.matches("[0-9]{4,8}")) {
            input.setError(activity.getString(R.string.child_lock_pin_length));
            return;
        }
        if (create && !pin.equals(confirmation.getText().toString())) {
            confirmation.setError(activity.getString(R.string.child_lock_pin_mismatch));
            return;
        }
        try {
            if (create) {
                byte[] salt = new byte[16];
                // A new random 16-byte salt for each creation makes equal PINs store different
                // hashes.
                new SecureRandom().nextBytes(salt);
                // Salt and hash are committed together, and a failed commit keeps the dialog open
                // so onSuccess never runs for an unsaved PIN.
                if (!preferences.edit()
                        .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString("pin_hash", Base64.encodeToString(Shamsi.hash(pin, salt), Base64.NO_WRAP))
                        .commit()) {
                    input.setError(activity.getString(R.string.not_available));
                    return;
                }
            } else {
                byte[] salt = Base64.decode(preferences.getString("pin_salt", ""), Base64.NO_WRAP);
                // MessageDigest.isEqual compares the whole arrays rather than stopping at the
                // first differing byte.
                if (!MessageDigest.isEqual(Base64.decode(preferences.getString("pin_hash", ""), Base64.NO_WRAP), Shamsi.hash(pin, salt))) {
                    input.setError(activity.getString(R.string.child_lock_pin_incorrect));
                    return;
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            input.setError(activity.getString(R.string.not_available));
            return;
        }
        dialog.dismiss();
        onSuccess.run();
    }
}
