/*
 * Runs one of four jobs chosen by kind. Case 0 blocks with Thread.sleep and returns its result
 * through runOnUiThread: it connects to local ADB, saves the current accessibility settings as a
 * recovery baseline, writes the list built by Sky.add with this package's name, waits for
 * ChildWatchService and rolls back if it never connects. Cases 1 and 2 restore list focus or fill
 * a default number only while their dialog is still showing. Any other kind forwards tile focus to
 * MainActivity when the view is still focused and laid out.
 */
package com.daldano.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

/**
 * Runnable that dispatches on kind. The first constructor always builds case 0. The second
 * carries an owner, a target view and an int for any other case.
 */
public final class LocalAdbOrFocusTask implements Runnable {

    public final int kind;
    public final int value;
    public final Object owner;
    public final Object target;

    public LocalAdbOrFocusTask(int port, Context context,
            ChildSettingsActivity callback) {
        this.kind = 0;
        this.value = port;
        this.owner = context;
        this.target = callback;
    }

    public LocalAdbOrFocusTask(Object owner, View view, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = view;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int port = this.value;
                Context context = (Context) this.owner;
                ChildSettingsActivity callback = (ChildSettingsActivity) this.target;
                boolean connected = false;
                boolean restored = false;
                String step = "connect";
                String before = null;
                String baseAfter = null;
                String baseBefore = null;
                try {
                    try {
                        LocalAdbConnection connection = new LocalAdbConnection();
                        try {
                            // step follows progress so the log line names where a failure
                            // happened.
                            connection.connect(port, Shamsi.key(context));
                            step = "read-services";
                            before = connection.shell("settings get secure enabled_accessibility_services");
                            step = "read-enabled";
                            baseBefore = connection.shell("settings get secure accessibility_enabled");
                            baseAfter = Sky.add(before, context.getPackageName());
                            SharedPreferences preferences = context.getSharedPreferences("child_adb_recovery", Context.MODE_PRIVATE);
                            // The baseline is saved with pending true before any setting is
                            // changed, so the old values are on disk first.
                            if (!preferences.edit().putString("services_before", before).putString("enabled_before", baseBefore).putString("services_after", baseAfter).putBoolean("pending", true).commit()) {
                                throw new IOException("Cannot save recovery baseline");
                            }
                            step = "enable";
                            // The shell output must contain the marker string, or the step fails.
                            if (!connection.shell(Sky.enable(before, baseBefore, baseAfter)).contains("DALDANO_CHILD_ENABLED")) {
                                throw new IOException("Settings changed or write refused");
                            }
                            step = "wait-for-service";
                            // Polls at most 60 times at 200 ms, about 12 seconds, and stops early
                            // once connected.
                            for (int attempt = 0; attempt < 60 && !ChildWatchService.isConnected(); attempt++) {
                                Thread.sleep(200L);
                            }
                            connected = ChildWatchService.isConnected();
                            if (!connected) {
                                step = "restore";
                                restored = connection.shell(Sky.rollback(before, baseBefore, baseAfter)).contains("DALDANO_CHILD_RESTORED");
                            }
                            // pending stays true only when the service did not connect and the
                            // rollback marker was missing.
                            preferences.edit().putBoolean("pending", !connected && !restored).commit();
                        } catch (Throwable th) {
                            // A close failure is attached to the original error so that error is
                            // still the one rethrown.
                            try { connection.close(); } catch (Throwable closeError) { th.addSuppressed(closeError); }
                            throw th;
                        }
                        connection.close();
                    } catch (Exception error) {
                        // Only the exception class is logged, plus the message for a
                        // ProtocolFailure.
                        Log.w("DaldaNoChildAdb", "Local activation at " + step + ": " + error.getClass().getSimpleName() + (error instanceof LocalAdbConnection.ProtocolFailure ? " (" + error.getMessage() + ")" : ""));
                        // Once all three values were read, the settings may already have been
                        // written, so the connection state is checked again.
                        if (before != null && baseBefore != null && baseAfter != null) {
                            connected = ChildWatchService.isConnected();
                        }
                    }
                } finally {
                    // Cleared in finally so the busy flag drops whatever failed.
                    Shamsi.busy = false;
                }
                // The result goes to the UI thread; restored is true only after the rollback
                // marker was seen.
                callback.runOnUiThread(new LocalAdbResultTask(callback, connected, restored));
                return;
            }
            case 1: {
                AppLibraryDialog dialog = (AppLibraryDialog) this.owner;
                RecyclerView view = (RecyclerView) this.target;
                // Skips the focus when the dialog shows another list or has closed since this task
                // was posted.
                if (dialog.catalog == view && dialog.popup.isShowing()) {
                    // holder is null when that position is not laid out, and then nothing takes
                    // focus.
                    RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(this.value);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                if (((AlertDialog) this.owner).isShowing()) {
                    EditText editText = (EditText) this.target;
                    // Fills only an empty field, and only with a positive value.
                    if (editText.getText().length() == 0) {
                        int value = this.value;
                        if (value > 0) {
                            editText.setText(Integer.toString(value));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.owner;
                View view = (View) this.target;
                // A width of 0 means the tile is not laid out yet, so it is skipped.
                if (view.isFocused() && view.getWidth() > 0) {
                    activity.onTileFocused(view, this.value);
                    return;
                }
                return;
            }
        }
    }
}
