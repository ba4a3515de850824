/*
 * Drives the folder dialogs through one class whose classId picks the mode and decides what object
 * and extra hold. In mode 0 it acts on the folder menu, with object the folder and extra the
 * desktop state. In mode 1 it files an app into a folder, with object the state and extra the list
 * of choices. In mode 2 it is the OK button of the app picker, with object the state and extra the
 * selected set. Mode 0 builds the mode 2 listener, and each edit ends in Sky.save or Lunar.save
 * against the state's revision.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles folder menu choices (0), folder assignment choices (1) and saving the edited folder apps (2).
 */
final class FolderActionListener implements DialogInterface.OnClickListener {
    private final JSONObject object;

    private final int classId;
    private final String folderId;

    private final Object extra;
    private final Activity activity;

    FolderActionListener(Activity activity, JSONObject folder, JSONObject state, String folderId) {
        this.classId = 0;
        this.activity = activity;
        this.object = folder;
        this.extra = state;
        this.folderId = folderId;
    }

    /**
     * Any mode other than 0 or 1 behaves as mode 2.
     */
    FolderActionListener(Activity activity, JSONObject state, String folderId, AbstractCollection extra, int mode) {
        this.classId = mode;
        this.activity = activity;
        this.object = state;
        this.folderId = folderId;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.classId) {
            case 0: {
                JSONObject state = (JSONObject) this.extra;
                // Menu rows are 0 rename, 1 edit apps and 2 move, and any other index dissolves
                // the folder.
                if (n == 0) {
                    EditText editText = new EditText(activity);
                    editText.setSingleLine(true);
                    editText.setText(object.optString("name"));
                    // 60 matches the limit that DesktopExtras.name enforces.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
                    new AlertDialog.Builder(activity).setTitle(R.string.desktop_folder_rename).setView(editText)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new FolderNameListener(activity, state, editText, folderId, 1)).show();
                } else if (n == 1) {
                    try {
                        JSONObject folder = state.getJSONObject("config").getJSONObject("folders").getJSONObject(folderId);
                        JSONArray apps = state.getJSONArray("apps");
                        ArrayList<String> ids = new ArrayList<>();
                        ArrayList<String> labels = new ArrayList<>();
                        // selected starts as the folder's current apps and is the same object
                        // FolderAppCheckListener and the mode 2 listener use. Ticks change it in
                        // place, OK saves it as it then stands, and Cancel leaves it unsaved.
                        LinkedHashSet<String> selected = new LinkedHashSet<>();
                        JSONArray folderApps = folder.getJSONArray("apps");
                        for (int index = 0; index < folderApps.length(); index++) {
                            selected.add(folderApps.getString(index));
                        }
                        for (int index = 0; index < apps.length(); index++) {
                            JSONObject app = apps.getJSONObject(index);
                            String id = app.getString("id");
                            // Entries whose package is this app's own are not offered, in line
                            // with validate's refusal of com.daldano.tv components as folder apps.
                            if (!app.getString("package").equals(activity.getPackageName())) {
                                ids.add(id);
                                labels.add(app.getString("label"));
                            }
                        }
                        // checked runs parallel to ids. A folder app missing from the offered list
                        // stays in selected and is saved again unchanged.
                        boolean[] checked = new boolean[ids.size()];
                        for (int index = 0; index < ids.size(); index++) {
                            checked[index] = selected.contains(ids.get(index));
                        }
                        new AlertDialog.Builder(activity).setTitle(R.string.desktop_folder_edit)
                                .setMultiChoiceItems(labels.toArray(new String[0]), checked, new FolderAppCheckListener(selected, ids))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new FolderActionListener(activity, state, folderId, selected, 2)).show();
                    } catch (Exception exception) {
                        // Any JSON error, such as the folder being absent from the config, ends in
                        // the same save-failed message.
                        Toast.makeText(activity, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                    }
                } else if (n == 2) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // The activity must be a MainActivity. If reorder mode doesn't start, or the
                    // folder has no tile position, nothing happens.
                    if (mainActivity.beginReorder()) {
                        int position = mainActivity.adapter.positionOf(folderId);
                        if (position >= 0) {
                            mainActivity.focusTile(position);
                            mainActivity.pickUp(position);
                            Toast.makeText(mainActivity, R.string.reorder_hint, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    new AlertDialog.Builder(activity).setTitle(R.string.desktop_folder_dissolve)
                            .setMessage(object.optString("name")).setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new FolderDissolveListener(activity, state, folderId)).show();
                }
                return;
            }
            case 1: {
                List<?> choices = (List<?>) this.extra;
                // Row 0 creates a new folder, and every other row n maps to choices.get(n), so
                // choices must line up with the rows shown; its entry 0 is never read.
                if (n == 0) {
                    EditText editText = new EditText(activity);
                    editText.setSingleLine(true);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
                    // folderId is handed to FolderNameChange mode 0, which passes it to Sky.assign
                    // together with the new folder's id.
                    new AlertDialog.Builder(activity).setTitle(R.string.desktop_folder_new).setView(editText)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new FolderNameListener(activity, object, editText, folderId, 0)).show();
                } else {
                    try {
                        JSONObject config = object.getJSONObject("config");
                        // The state's config is changed in place and saved straight through
                        // Lunar.save against the state's revision, without Sky.save.
                        Sky.assign(config, folderId, (String) choices.get(n));
                        Lunar.save(activity, config, object.getInt("revision"));
                    } catch (Exception exception) {
                        Toast.makeText(activity, R.string.library_save_failed, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            default: {
                // Mode 2 saves the set as it stands when OK is pressed. Each app is re-homed, so
                // one taken from another folder or from hidden passes validate.
                Set<String> set = (Set<String>) this.extra;
                Sky.save(activity, this.object, new CardScanStep(this.folderId, set));
                return;
            }
        }
    }
}
