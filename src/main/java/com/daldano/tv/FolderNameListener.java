package com.daldano.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Works as the OK handler of the name dialog: it passes the state and a FolderNameChange to
 * Sky.save, using mode 0 for a new folder and mode 1 for a rename. The change wraps the EditText
 * rather than its text, so the typed name is read only when the change is applied.
 */
final class FolderNameListener implements DialogInterface.OnClickListener {

    private final int classId;
    private final JSONObject object;

    private final EditText text;
    private final Activity activity;
    private final String folderId;

    FolderNameListener(Activity activity, JSONObject state, EditText text, String folderId, int mode) {
        this.classId = mode;
        this.activity = activity;
        this.object = state;
        this.text = text;
        this.folderId = folderId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.classId) {
            case 0: {
                Sky.save(activity, this.object, new FolderNameChange(this.text, this.folderId, 0));
                return;
            }
            default: {
                Sky.save(activity, this.object, new FolderNameChange(this.text, this.folderId, 1));
                return;
            }
        }
    }
}
