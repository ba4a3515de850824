/*
 * Handles the positive button of two kinds of dialog, with the mode fixed by which constructor
 * built it. One mode reads an EditText, trims it, and stores it under `key` in the `config.names`
 * object of a fresh Lunar snapshot, removing the entry when the text is blank. It then saves the
 * config with the snapshot's revision, and shows a toast if anything throws. The other mode passes
 * its JSONObject config and a FolderRemoveChange for `key` to Sky.save.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public final class DesktopSaveListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the onClick branch: 0 is set by the EditText constructor for the name edit, and
     * every other value takes the folder-removal path.
     */
    public final int classId;
    public final Activity activity;
    /**
     * Holds an EditText when classId is 0 and a JSONObject config otherwise; onClick casts it to
     * match.
     */
    public final Object value;
    public final String key;

    public DesktopSaveListener(Activity activity, JSONObject config, String key) {
        this.classId = 1;
        this.activity = activity;
        this.value = config;
        this.key = key;
    }

    public DesktopSaveListener(MainActivity mainActivity, String key, EditText editText) {
        this.classId = 0;
        this.activity = mainActivity;
        this.key = key;
        this.value = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                String key = this.key;
                EditText editText = (EditText) this.value;
                String trim = editText.getText().toString().trim();
                // Holding the Lunar.class monitor keeps the snapshot read, edit and save as one
                // step against any other block that locks the same class.
                synchronized (Lunar.class) {
                    try {
                        JSONObject snapshot = Lunar.snapshot(mainActivity);
                        JSONObject config = snapshot.getJSONObject("config");
                        // A blank entry, such as "   " after trimming, deletes the custom name
                        // instead of storing an empty string.
                        if (trim.isEmpty()) {
                            config.getJSONObject("names").remove(key);
                        } else {
                            config.getJSONObject("names").put(key, trim);
                        }
                        // The revision comes from the same snapshot the config was read from, so
                        // the save is paired with the state it edited.
                        Lunar.save(mainActivity, config, snapshot.getInt("revision"));
                        return;
                    } catch (Exception unused) {
                        // Falls through to the failure toast below.
                    }
                }
                // Reached only when the snapshot, a JSON lookup or the save throws, because the
                // success path returns inside the lock.
                Toast.makeText(mainActivity, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                return;
            default:
                Activity activity = this.activity;
                FolderRemoveChange change = new FolderRemoveChange(this.key);
                Sky.save(activity, (JSONObject) this.value, change);
                return;
        }
    }
}
