package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/** Installs fake apps into Robolectric's package manager, as the host would have them. */
public final class FakeApps {
    private FakeApps() {}

    /** An app with one activity, pkg + ".Main", in the launcher and leanback launcher; label from the last name part. */
    public static ComponentName install(Context context, String pkg) {
        String name = pkg.substring(pkg.lastIndexOf('.') + 1);
        return install(context, pkg, Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    public static ComponentName install(Context context, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        ComponentName main = new ComponentName(pkg, activity.name);
        for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return main;
    }
}
