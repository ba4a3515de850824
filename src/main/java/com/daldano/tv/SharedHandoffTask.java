/*
 * Multiplexes several tasks by classId, each carrying up to three untyped arguments whose meaning
 * depends on the case. Case 0 pushes a stats string into the activity, and 1 closes the app
 * library and launches an intent. Case 2 reads a port and hands it to a UI-thread task, and any
 * other id completes a press by passing a string to a consumer. The arguments must match the types
 * that case casts to, or the cast throws ClassCastException.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.Consumer;

public final class SharedHandoffTask implements Runnable {
    public final int classId;
    public final Object first;
    public final Object second;
    public final Object third;

    public SharedHandoffTask(Object first, Object second, Object third, int classId) {
        this.classId = classId;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                StatsSampler outer = (StatsSampler) this.first;
                Handler handler = (Handler) this.second;
                String str = (String) this.third;
                MainActivity mainActivity = (MainActivity) outer.activity;
                // The text is applied only while stats are shown and the handler passed in is
                // still the activity's statsBg, so output from a replaced handler is dropped.
                if (mainActivity.showStats && mainActivity.stats != null && mainActivity.statsBg == handler) {
                    mainActivity.stats.setText(str);
                    return;
                }
                return;
            case 1:
                Intent intent = (Intent) this.second;
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.first;
                Activity activity = appLibraryDialog.activity;
                // The dialog is closed before launching. If no activity handles the intent, or the
                // launch is refused, a short toast names the app from the ResolveInfo instead of
                // letting the exception escape.
                appLibraryDialog.close();
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(activity, activity.getString(R.string.cant_open, appLibraryDialog.label((ResolveInfo) this.third)), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                ChildSettingsActivity childSettingsActivity = (ChildSettingsActivity) this.first;
                // The port is read on whatever thread runs this task, and only its result is
                // handed to the UI thread.
                int reportedPort = Shamsi.reportedPort();
                childSettingsActivity.runOnUiThread(new LocalAdbOrFocusTask((AlertDialog) this.second, (EditText) this.third, reportedPort, 2));
                return;
            default:
                Press press = (Press) this.first;
                // hold is cleared and fired is set before the consumer runs, so the press is
                // already marked as handled when the string is delivered.
                press.hold = null;
                press.fired = true;
                ((Consumer) this.second).accept((String) this.third);
                return;
        }
    }
}
