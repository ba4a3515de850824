/*
 * Runs one of two steps chosen by kind: kind 0 fetches and records the update manifest through
 * TvCloud and, if its versionCode exceeds 34, queues a kind 1 task on the owner's UI thread; any
 * other kind opens CloudSettingsActivity with the check extra set.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public final class CloudTask implements Runnable {
    public final int kind;
    public final Activity owner;

    public CloudTask(Activity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                final Activity activity = owner;
                // Any failure from the fetch or from the checks in remember ends the task quietly,
                // so no settings screen opens.
                try {
                JSONObject update = TvCloud.json();
                TvCloud.remember(activity, update);
                long version = update.getLong("versionCode");
                Lunar.required(version,
                        update.optLong("minSupportedVersionCode", 0), update.optBoolean("forceUpdate", false));
                if (version > 34L) activity.runOnUiThread(new CloudTask(activity, 1));
            } catch (Exception ignored) {
                }
            }
            default -> {
                Activity activity = owner;
                // Skips the launch when the activity is closing or has lost focus by the time this
                // runs.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) {
                    activity.startActivity(new Intent(activity, CloudSettingsActivity.class)
                            .putExtra("check", true));
                }
            }
        }
    }
}
