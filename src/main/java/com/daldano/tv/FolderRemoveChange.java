/*
 * Deletes a folder from the config by removing its entries in folders and names and dropping every
 * occurrence of its id from the order and hidden arrays, which are rebuilt rather than edited in
 * place. This change does not re-add the apps the folder held anywhere.
 */
package com.daldano.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FolderRemoveChange implements DesktopFolders.Change {
    private final Object folderId;

    FolderRemoveChange(Object folderId) {
        this.folderId = folderId;
    }

    @Override
    public void apply(JSONObject config) throws JSONException {
        JSONObject folders = config.getJSONObject("folders");
        String id = (String) this.folderId;
        folders.remove(id);
        config.getJSONObject("names").remove(id);
        for (String key : new String[]{"order", "hidden"}) {
            JSONArray source = config.getJSONArray(key);
            JSONArray kept = new JSONArray();
            for (int n = 0; n < source.length(); ++n) {
                if (id.equals(source.getString(n))) continue;
                kept.put(source.getString(n));
            }
            config.put(key, kept);
        }
    }
}
