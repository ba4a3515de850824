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
 * Runnable that dispatches on $r8$classId. The first constructor always builds case 0. The second
 * carries a target, a view and an int for any other case.
 */
public final class ChildLocalAdb$$ExternalSyntheticLambda0 implements Runnable {

    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ int f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ ChildLocalAdb$$ExternalSyntheticLambda0(int port, Context context,
            ChildSettingsActivity callback) {
        this.$r8$classId = 0;
        this.f$0 = port;
        this.f$1 = context;
        this.f$2 = callback;
    }

    public /* synthetic */ ChildLocalAdb$$ExternalSyntheticLambda0(Object target, View view, int value, int classId) {
        this.$r8$classId = classId;
        this.f$1 = target;
        this.f$2 = view;
        this.f$0 = value;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0: {
                int port = this.f$0;
                Context context = (Context) this.f$1;
                ChildSettingsActivity callback = (ChildSettingsActivity) this.f$2;
                boolean connected = false;
                boolean restored = false;
                // step records the stage reached, so the warning log shows where activation
                // stopped.
                String step = "connect";
                String before = null;
                String baseAfter = null;
                String baseBefore = null;
                try {
                    try {
                        LocalAdbConnection connection = new LocalAdbConnection();
                        try {
                            connection.connect(port, Shamsi.key(context));
                            step = "read-services";
                            before = connection.shell("settings get secure enabled_accessibility_services");
                            step = "read-enabled";
                            baseBefore = connection.shell("settings get secure accessibility_enabled");
                            baseAfter = Sky.add(before, context.getPackageName());
                            // The baseline is committed synchronously before any setting is
                            // written. If the process dies mid-change, the old and new values
                            // remain for recovery, and pending marks a restore as still owed.
                            SharedPreferences preferences = context.getSharedPreferences("child_adb_recovery", 0);
                            if (!preferences.edit().putString("services_before", before).putString("enabled_before", baseBefore).putString("services_after", baseAfter).putBoolean("pending", true).commit()) {
                                throw new IOException("Cannot save recovery baseline");
                            }
                            step = "enable";
                            // Success counts only when the marker appears in the shell output. Any
                            // other output aborts before the wait.
                            if (!connection.shell(Sky.enable(before, baseBefore, baseAfter)).contains("DALDANO_CHILD_ENABLED")) {
                                throw new IOException("Settings changed or write refused");
                            }
                            step = "wait-for-service";
                            // Polls up to 60 times at 200 ms, about 12 seconds, for the service to
                            // connect.
                            for (int attempt = 0; attempt < 60 && !ChildWatchService.isConnected(); attempt++) {
                                Thread.sleep(200L);
                            }
                            connected = ChildWatchService.isConnected();
                            if (!connected) {
                                step = "restore";
                                restored = connection.shell(Sky.rollback(before, baseBefore, baseAfter)).contains("DALDANO_CHILD_RESTORED");
                            }
                            // pending stays true only if the service did not connect and the
                            // rollback did not confirm.
                            preferences.edit().putBoolean("pending", !connected && !restored).commit();
                        } catch (Throwable th) {
                            // Closes on failure but rethrows the original error, with any close
                            // error attached as suppressed.
                            try { connection.close(); } catch (Throwable closeError) { th.addSuppressed(closeError); }
                            throw th;
                        }
                        connection.close();
                    } catch (Exception error) {
                        Log.w("DaldaNoChildAdb", "Local activation at " + step + ": " + error.getClass().getSimpleName() + (error instanceof LocalAdbConnection.ProtocolFailure ? " (" + error.getMessage() + ")" : ""));
                        // Once the full baseline was read, the write may have landed before the
                        // failure, so the service state is read again.
                        if (before != null && baseBefore != null && baseAfter != null) {
                            connected = ChildWatchService.isConnected();
                        }
                    }
                } finally {
                    // Cleared on every path, errors included.
                    Shamsi.busy = false;
                }
                ChildSettingsActivity activity = callback;
                // The callback updates views, so it is posted to the UI thread.
                activity.runOnUiThread(new LocalAdbResultTask(activity, connected, restored));
                return;
            }
            case 1: {
                AppLibraryDialog dialog = (AppLibraryDialog) this.f$1;
                RecyclerView view = (RecyclerView) this.f$2;
                // Skips the focus request if the catalog was replaced or the popup closed after
                // this was posted.
                if (dialog.catalog == view && dialog.popup.isShowing()) {
                    RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(this.f$0);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                if (((AlertDialog) this.f$1).isShowing()) {
                    EditText editText = (EditText) this.f$2;
                    // Fills only an empty field and only with a positive value, so typed input is
                    // never overwritten.
                    if (editText.getText().length() == 0) {
                        int value = this.f$0;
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
                MainActivity activity = (MainActivity) this.f$1;
                View view = (View) this.f$2;
                // The tile may have lost focus or not been laid out by the time this runs.
                if (view.isFocused() && view.getWidth() > 0) {
                    activity.onTileFocused(view, this.f$0);
                    return;
                }
                return;
            }
        }
    }
}
