/*
 * Replaces one folder's apps array with the selected set, in the set's iteration order. Nothing
 * else in the config changes, so other folders keep their lists.
 */
package com.daldano.tv;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FolderSaveChange implements DesktopFolders.Change {
    private final Set<String> selected;
    private final String folderId;

    FolderSaveChange(String folderId, Set<String> selected) {
        this.folderId = folderId;
        this.selected = selected;
    }

    @Override
    public void apply(JSONObject config) throws JSONException {
        config.getJSONObject("folders").getJSONObject(folderId).put("apps", new JSONArray(selected));
    }
}
