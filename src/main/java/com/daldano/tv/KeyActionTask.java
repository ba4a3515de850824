/*
 * Runs deferred per-app actions for MainActivity, chosen by kind, with key as the package name.
 * Kind 0 picks the app up for reordering, 1 saves through Sky and reloads, 2 opens a rename
 * dialog, 3 offers a folder to move into, 4 removes the app's image from the config, and 5 or any
 * other value opens it as an input. Failures in the saving and config actions are reported with a
 * toast rather than thrown.
 */
package com.daldano.tv;

public final class KeyActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String key;

    public KeyActionTask(MainActivity activity, String key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void run() {
        String pkg = this.key;
        MainActivity m = this.activity;
        switch (this.kind) {
            case 0:
                // Nothing happens if a reorder cannot begin or the package has no tile; otherwise
                // the tile is focused before it is picked up.
                if (!m.beginReorder()) return;
                int p = m.adapter.positionOf(pkg);
                if (p < 0) return;
                m.focusTile(p);
                m.pickUp(p);
                android.widget.Toast.makeText(m, R.string.reorder_hint,
                        android.widget.Toast.LENGTH_LONG).show();
                return;
            case 1:
                if (Sky.save(m, pkg, false)) {
                    m.reloadApps(false, true, true);
                } else {
                    android.widget.Toast.makeText(m, R.string.library_save_failed,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            case 2:
                android.widget.EditText input = new android.widget.EditText(m);
                input.setSingleLine(true);
                // Names are cut to 60 characters as typed, and the field starts with the stored
                // name or empty text.
                input.setFilters(new android.text.InputFilter[]{
                        new android.text.InputFilter.LengthFilter(60)});
                input.setText(Lunar.name(m, pkg, ""));
                new android.app.AlertDialog.Builder(m)
                        .setTitle(R.string.desktop_rename)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok,
                                new DesktopSaveListener(m, pkg, input))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            case 3:
                try {
                    org.json.JSONObject snapshot = Lunar.snapshot(m);
                    org.json.JSONObject folders = snapshot.getJSONObject("config")
                            .getJSONObject("folders");
                    java.util.ArrayList<String> ids = new java.util.ArrayList<>();
                    java.util.ArrayList<String> names = new java.util.ArrayList<>();
                    // Entry 0 is the new-folder choice with an empty id, so names and ids stay
                    // index-aligned for FolderActionListener.
                    names.add(m.getString(R.string.desktop_folder_new));
                    ids.add("");
                    java.util.Iterator<String> keys = folders.keys();
                    while (keys.hasNext()) {
                        String id = keys.next();
                        ids.add(id);
                        names.add(folders.getJSONObject(id).getString("name"));
                    }
                    new android.app.AlertDialog.Builder(m)
                            .setTitle(R.string.desktop_move_folder)
                            .setItems(names.toArray(new String[0]),
                                    new FolderActionListener(m, snapshot, pkg, ids, 1))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    return;
                } catch (Exception e) {
                    android.widget.Toast.makeText(m, R.string.library_save_failed,
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
            case 4:
                try {
                    org.json.JSONObject current = Lunar.snapshot(m);
                    org.json.JSONObject config = current.getJSONObject("config");
                    config.getJSONObject("images").remove(pkg);
                    // The change is saved with the revision read from the same snapshot it was
                    // made to.
                    Lunar.save(m, config, current.getInt("revision"));
                } catch (Exception e) {
                    android.widget.Toast.makeText(m, R.string.library_save_failed,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            case 5:
                // Kind 5 and every unmatched kind both open the package as an input.
                m.openInput(pkg);
                return;
            default:
                m.openInput(pkg);
                return;
        }
    }
}
