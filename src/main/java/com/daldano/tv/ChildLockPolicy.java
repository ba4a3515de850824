/*
 * Turns a managed child lock on or off through DevicePolicyManager, acting only when this app is
 * device owner and one of its own admin components is active. Enabling suspends the package stored
 * under "managed_target" and locks the home activity into lock task mode. Disabling unsuspends the
 * package recorded under "managed_suspension" and leaves lock task mode. That record is written
 * before suspending and removed only once the platform accepts the change, so release undoes only
 * what enforce recorded.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public final class ChildLockPolicy {
    public final Activity home;
    public final SharedPreferences state;
    public final DevicePolicyManager policies;

    public ChildLockPolicy(Activity activity, SharedPreferences state) {
        this.home = activity;
        this.state = state;
        policies = activity.getSystemService(DevicePolicyManager.class);
    }

    public void apply(boolean active) {
        ComponentName ownership = null;
        // Policy calls need an admin ComponentName, so the first active admin from this app's own
        // package is used.
        if (policies != null && policies.isDeviceOwnerApp(home.getPackageName())) {
            List<ComponentName> admins = policies.getActiveAdmins();
            if (admins != null) {
                for (ComponentName admin : admins) {
                    if (home.getPackageName().equals(admin.getPackageName())) {
                        ownership = admin;
                        break;
                    }
                }
            }
        }
        // Without device ownership or a matching admin, enabling and disabling both return
        // silently.
        if (ownership == null) return;
        try {
            if (active) enforce(ownership);
            else release(ownership);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ex) {
            Log.w("DaldaNoChildLock", "Managed policy could not be applied", ex);
        }
    }

    public void enforce(ComponentName ownership) {
        String target = state.getString("managed_target", "");
        // An empty or self target skips everything below, including lock task mode.
        if (target.isEmpty() || target.equals(home.getPackageName())) return;
        boolean alreadySuspended = false;
        try {
            alreadySuspended = policies.isPackageSuspended(ownership, target);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (!alreadySuspended) {
            // Saving the record first means an interrupted suspension still leaves release
            // something to undo; a failed save aborts before any policy change.
            if (!state.edit().putString("managed_suspension", target).commit()) {
                throw new IllegalStateException("Could not save managed suspension");
            }
            String[] refused = policies.setPackagesSuspended(ownership, new String[]{target}, true);
            // A non-empty result lists packages the platform would not suspend, so the record is
            // dropped.
            if (refused.length != 0) {
                state.edit().remove("managed_suspension").commit();
                Log.w("DaldaNoChildLock", "Managed target refused suspension");
            }
        }
        // Allowlisting only this package before startLockTask lets the activity enter fully locked
        // mode.
        policies.setLockTaskPackages(ownership, new String[]{home.getPackageName()});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LOCK_TASK_FEATURE_NONE turns off system UI such as home and notifications during
            // lock task; the call exists from API 28.
            policies.setLockTaskFeatures(ownership, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
        }
        if (!inLockTask()) {
            home.startLockTask();
        }
        Log.i("DaldaNoChildLock", "managed locked=" + inLockTask() + " suspended=" + isSuspended(ownership, target));
    }

    public boolean inLockTask() {
        return home.getSystemService(ActivityManager.class).getLockTaskModeState()
                == ActivityManager.LOCK_TASK_MODE_LOCKED;
    }

    public void release(ComponentName ownership) {
        String suspended = state.getString("managed_suspension", "");
        if (!suspended.isEmpty()) {
            String[] refused = policies.setPackagesSuspended(ownership, new String[]{suspended}, false);
            // A refused unsuspend keeps the record so the next release tries again.
            if (refused.length == 0) {
                state.edit().remove("managed_suspension").commit();
            }
        }
        if (inLockTask()) {
            home.stopLockTask();
        }
    }

    private boolean isSuspended(ComponentName ownership, String target) {
        try {
            return policies.isPackageSuspended(ownership, target);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
