package com.daldano.tv;

/**
 * Results of the update download, run on the UI thread: kind 2 installs the verified package,
 * kind 3 reports the failure and sets the primary button back to a fresh check.
 */
public final class DownloadResult implements Runnable {
    public final CloudSettingsActivity activity;
    public final int kind;

    public DownloadResult(CloudSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                // Installs only if the activity still exists when the download finishes.
                if (!activity.isFinishing() && !activity.isDestroyed()) activity.install();
                return;
            default:
                activity.message(R.string.cloud_failed);
                activity.check.setText(R.string.cloud_check_update);
                activity.check.setOnClickListener(ignored -> activity.check());
                return;
        }
    }
}
