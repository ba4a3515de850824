/*
 * Holds the config edit behind the folder name dialog. The EditText is read each time apply runs,
 * and DesktopExtras.name checks the name before the config is touched, so a bad name throws with
 * nothing changed. In mode 0 the new id is added to folders and to order, then passed to
 * Sky.assign with folderId.
 */
package com.daldano.tv;

import android.widget.EditText;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates a folder for an app (0) or renames an existing folder (1). */
final class FolderNameChange implements DesktopFolders.Change {

    private final int classId;
    private final String folderId;
    private final EditText text;

    FolderNameChange(EditText text, String folderId, int mode) {
        this.classId = mode;
        this.text = text;
        this.folderId = folderId;
    }

    @Override
    public void apply(JSONObject config) throws JSONException {
        switch (this.classId) {
            case 0: {
                // UUID text without hyphens is 32 lowercase hex digits, the form validate
                // requires.
                String newId = "com.daldano.tv/Folder." + UUID.randomUUID().toString().replace("-", "");
                DesktopExtras.name(this.text.getText().toString());
                config.getJSONObject("folders").put(newId, new JSONObject().put("name", this.text.getText().toString().trim()).put("apps", new JSONArray()));
                config.getJSONArray("order").put(newId);
                Sky.assign(config, this.folderId, newId);
                return;
            }
            default: {
                DesktopExtras.name(this.text.getText().toString());
                config.getJSONObject("folders").getJSONObject(this.folderId).put("name", this.text.getText().toString().trim());
                config.getJSONObject("names").remove(this.folderId);
                return;
            }
        }
    }
}
