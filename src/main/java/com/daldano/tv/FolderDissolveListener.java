package com.daldano.tv;

import android.app.Activity;
import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Confirms dissolving a folder: on OK it saves a FolderRemoveChange for folderId through Sky.save,
 * using the desktop state it was given.
 */
final class FolderDissolveListener implements DialogInterface.OnClickListener {
    private final JSONObject object;
    private final String folderId;

    private final Activity activity;

    FolderDissolveListener(Activity activity, JSONObject object, String folderId) {
        this.activity = activity;
        this.object = object;
        this.folderId = folderId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        Sky.save(activity, object, new FolderRemoveChange(folderId));
    }
}
