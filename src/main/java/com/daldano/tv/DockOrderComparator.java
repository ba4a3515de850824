/*
 * Sorts launcher keys for display. Keys not in hidden come before hidden ones; within each group,
 * apps whose package is in config.dockApps come first in dock order, then the rest by label,
 * ignoring case. Every key compared must be in resolveInfos, or the lookup throws
 * NullPointerException.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders keys outside the set first, then dock apps in dock order, then the rest by label.
 */
final class DockOrderComparator implements Comparator<String> {
    private final Map<String, ResolveInfo> resolveInfos;
    private final Set<String> hidden;
    private final Config config;
    private final Context context;

    DockOrderComparator(LinkedHashSet<String> hidden, Config config, LinkedHashMap<String, ResolveInfo> resolveInfos, Context context) {
        this.hidden = hidden;
        this.config = config;
        this.resolveInfos = resolveInfos;
        this.context = context;
    }

    @Override
    public final int compare(String key, String otherKey) {
        boolean isHidden = this.hidden.contains(key);
        boolean otherHidden = this.hidden.contains(otherKey);
        // Hidden keys sort after all others.
        if (isHidden != otherHidden) {
            if (!this.hidden.contains(key)) return -1;
            return 1;
        }
        List dockApps = this.config.dockApps;
        // Dock position is looked up by package, so two activities of one package get the same
        // index and compare equal.
        int index = dockApps.indexOf(this.resolveInfos.get(key).activityInfo.packageName);
        int index2 = this.config.dockApps.indexOf(this.resolveInfos.get(otherKey).activityInfo.packageName);
        // Labels are loaded through the PackageManager on each such call, and only when neither
        // key is docked.
        if (index < 0 && index2 < 0) return String.valueOf(this.resolveInfos.get(key).loadLabel(this.context.getPackageManager())).compareToIgnoreCase(String.valueOf(this.resolveInfos.get(otherKey).loadLabel(this.context.getPackageManager())));
        if (index >= 0) {
            if (index2 < 0) return -1;
            return Integer.compare(index, index2);
        }
        // Here otherKey is docked and key is not, so key sorts after it. For example, with
        // dockApps [A, B], B's key comes before any undocked app.
        return 1;
    }
}
