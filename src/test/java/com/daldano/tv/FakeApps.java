package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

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

    /**
     * An app, signed with a key of its own, whose launcher activity also declares a module card:
     * an intent filter of the category com.daldano.tv.category.DOCK_CARD with this label; meta is
     * the activity's meta-data or null. Declaring again replaces the card.
     */
    public static ComponentName card(Context context, String pkg, String label, Bundle meta) {
        ComponentName main = install(context, pkg);
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg);
        info.signatures = new Signature[] {new Signature(("key of " + pkg).getBytes(StandardCharsets.UTF_8))};
        ResolveInfo card = new ResolveInfo();
        card.activityInfo = new ActivityInfo();
        card.activityInfo.packageName = pkg;
        card.activityInfo.name = main.getClassName();
        card.activityInfo.exported = true;
        card.activityInfo.metaData = meta;
        card.activityInfo.applicationInfo = info.applicationInfo;
        card.nonLocalizedLabel = label;
        Intent dock = new Intent(Intent.ACTION_MAIN).addCategory("com.daldano.tv.category.DOCK_CARD");
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(dock, pkg);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(dock, card);
        return main;
    }
}
