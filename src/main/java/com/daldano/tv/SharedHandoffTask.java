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
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ SharedHandoffTask(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                StatsSampler outer = (StatsSampler) this.f$0;
                Handler handler = (Handler) this.f$1;
                String str = (String) this.f$2;
                MainActivity mainActivity = (MainActivity) outer.this$0;
                // Text from a handler that is no longer statsBg is dropped, as is text arriving
                // while stats are hidden.
                if (mainActivity.showStats && mainActivity.stats != null && mainActivity.statsBg == handler) {
                    mainActivity.stats.setText(str);
                    return;
                }
                return;
            case 1:
                Intent intent = (Intent) this.f$1;
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.f$0;
                // The activity is captured before close() so it is still there for starting the
                // intent and for the toast.
                Activity activity = appLibraryDialog.activity;
                appLibraryDialog.close();
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(activity, activity.getString(R.string.cant_open, appLibraryDialog.label((ResolveInfo) this.f$2)), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                ChildSettingsActivity childSettingsActivity = (ChildSettingsActivity) this.f$0;
                // reportedPort() runs on this thread, and only the dialog update is moved to the
                // UI thread.
                int reportedPort = Shamsi.reportedPort();
                childSettingsActivity.runOnUiThread(new ChildLocalAdb$$ExternalSyntheticLambda0((AlertDialog) this.f$1, (EditText) this.f$2, reportedPort, 2));
                return;
            default:
                Press press = (Press) this.f$0;
                // The hold is cleared and fired is marked before the callback, so the consumer
                // sees the press as already fired.
                press.hold = null;
                press.fired = true;
                ((Consumer) this.f$1).accept((String) this.f$2);
                return;
        }
    }
}
