/*
 * Serves two separate steps through the same two fields, whose types depend on which interface
 * method is called. As a DesktopFolders.Change, target is a folder id and apps is a set of package
 * names, and apply rewrites that folder's membership in the config JSON. As a CardFeature.Step,
 * target is the MainActivity and apps is a list of resolved activities. In that case run queries
 * activities that declare the dock card category and reads each one through Cards.read, checking
 * against installed labels, reserved names, hidden apps and the stored records; it then drops all
 * but one card per folded label.
 */
package com.daldano.tv;

public final class CardScanStep implements DesktopFolders.Change, CardFeature.Step {
    public final Object target;
    public final java.util.Collection apps;

    public CardScanStep(Object target, java.util.Collection apps) {
        this.target = target;
        this.apps = apps;
    }

    // DesktopFolders.Change: empty a folder and re-home this set.
    @Override
    public void apply(org.json.JSONObject cfg) throws org.json.JSONException {
        // The folder's apps array is cleared before each package is assigned, so the result holds
        // only this set; a missing folders object or folder id throws JSONException to the caller.
        cfg.getJSONObject("folders").getJSONObject((String) this.target).put("apps", new org.json.JSONArray());
        for (String apk : (java.util.Set<String>) this.apps) {
            Sky.assign(cfg, apk, (String) this.target);
        }
    }

    // CardFeature.Step.
    @Override
    public Object run() {
        MainActivity m = (MainActivity) this.target;
        java.util.Set hiddenApps = m.hiddenApps;
        // Debuggable builds run a one-time self-check of the card validation helpers.
        if ((m.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 && !Cards.selfChecked) {
            // The flag is set before the checks run, so the self-check happens at most once even
            // if a check throws.
            Cards.selfChecked = true;
            java.util.ArrayList<String> failures = new java.util.ArrayList<>();
            if (Cards.checkLabel("Retro") != null) failures.add("label Retro rejected");
            if (Cards.checkLabel("Verified\u202e") == null) failures.add("control character accepted");
            if (Cards.checkCaption("NES games") != null) failures.add("caption rejected");
            // The checks expect a six-digit upper-case accent and an eight-digit lower-case one
            // with full alpha to parse to the same opaque colour 0xFFE8A33D.
            if (Cards.parseAccent("#E8A33D") != 0xFFE8A33D
                    || Cards.parseAccent("#ffe8a33d") != 0xFFE8A33D) failures.add("accent");
            if (!"livetv".equals(Cards.fold("Live TV"))
                    || !Cards.isReserved("hdmi2", new java.util.HashSet<>(java.util.Arrays.asList(
                    Cards.fold("Home"), Cards.fold("Settings"), Cards.fold("Inputs"),
                    Cards.fold("Wi-Fi"), Cards.fold("Live TV"),
                    Cards.fold("Default home"), Cards.fold("Clock"))))) {
                failures.add("fold or reserved");
            }
            if (!"Netflix".equals(Cards.cleanLabel("Netflix\u202e\n", "x"))) failures.add("cleanLabel");
            if (!Cards.isPackageName("io.example.a") || Cards.isPackageName("example")) {
                failures.add("package name");
            }
            java.util.TreeMap roundTrip = new java.util.TreeMap();
            roundTrip.put("io.example.a", new Cards.Record(
                    "io.example.a", Sky.hex(new byte[32]), "a", "show", 1L, 2L));
            java.util.TreeMap<String, Cards.Record> decoded =
                    Cards.decode(Cards.encode(roundTrip));
            if (decoded == null || decoded.size() != 1
                    || decoded.get("io.example.a").decidedAt != 2) {
                failures.add("store round trip");
            }
            if (Cards.decode("{}") != null) failures.add("bad store accepted");
            // Results are only logged; a failed self-check does not stop the scan.
            android.util.Log.w("DaldaNoCards", failures.isEmpty()
                    ? "self-check ok" : "self-check FAILED: " + failures);
        }
        java.util.ArrayList<Cards.Card> result = new java.util.ArrayList<>();
        android.content.pm.PackageManager pm = m.getPackageManager();
        java.util.List<android.content.pm.ResolveInfo> declared;
        try {
            // GET_META_DATA loads the card metadata along with each activity.
            // A failed query yields no cards rather than an error.
            declared = pm.queryIntentActivities(new android.content.Intent(
                    android.content.Intent.ACTION_MAIN).addCategory("com.daldano.tv.category.DOCK_CARD"), android.content.pm.PackageManager.GET_META_DATA);
        } catch (Exception e) {
            android.util.Log.w("DaldaNoCards", "card query failed: " + e);
            return result;
        }
        // With no declared cards the store file is never read.
        if (declared.isEmpty()) return result;
        java.util.TreeMap<String, Cards.Record> store =
                Cards.load(new java.io.File(m.getFilesDir(), "cards.json"));
        java.util.HashSet<String> cardComponents = new java.util.HashSet<>();
        java.util.HashMap<String, String> installedLabels = new java.util.HashMap<>();
        // Each resolved activity in apps adds its flattened component name and its activity and
        // application labels, all of which are handed to Cards.read; if a label cannot be loaded,
        // the labels are skipped and logged, but the component is still recorded.
        for (android.content.pm.ResolveInfo info : (java.util.List<android.content.pm.ResolveInfo>) this.apps) {
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            cardComponents.add(new android.content.ComponentName(
                    pkg, info.activityInfo.name).flattenToString());
            try {
                Cards.addName(String.valueOf(info.loadLabel(pm)), pkg, installedLabels);
                Cards.addName(String.valueOf(info.activityInfo.applicationInfo
                        .loadLabel(pm)), pkg, installedLabels);
            } catch (Exception e) {
                android.util.Log.w("DaldaNoCards", pkg + ": label unreadable, " + e);
            }
        }
        android.content.res.Resources res = m.getResources();
        int[] reservedRes = {R.string.app_name, R.string.settings, R.string.inputs,
                R.string.choose_input, R.string.wifi, R.string.live_tv,
                R.string.home_settings, R.string.app_library, R.string.dream_name};
        java.util.HashSet<String> reserved = new java.util.HashSet<>();
        // The launcher's own strings are folded the same way as card labels before being handed to
        // Cards.read as the reserved set.
        for (int r : reservedRes) reserved.add(Cards.fold(res.getString(r)));
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        int considered = 0;
        for (android.content.pm.ResolveInfo info : declared) {
            // The counter is incremented before the test, so 32 entries are read and the 33rd
            // stops the loop, whether or not earlier entries were rejected.
            if (++considered > 32) {
                android.util.Log.w("DaldaNoCards",
                        "more than 32 cards declared; the rest are ignored");
                break;
            }
            String pkg = info.activityInfo != null ? info.activityInfo.packageName : "?";
            try {
                Cards.Card card = Cards.read(m, pm, info, cardComponents,
                        installedLabels, reserved, hiddenApps, seen, store);
                // Only accepted cards are added to seen, which is passed into later Cards.read
                // calls.
                seen.add(card.pkg);
                result.add(card);
            } catch (Cards.CardException rejected) {
                android.util.Log.w("DaldaNoCards", pkg + ": " + rejected.getMessage());
            } catch (Exception e) {
                android.util.Log.w("DaldaNoCards", pkg + ": " + e);
            }
        }
        // Cards are grouped by folded label, so labels that differ only in ways fold removes land
        // in one group; the self-check expects Live TV to fold to livetv.
        java.util.HashMap<String, java.util.List<Cards.Card>> byLabel = new java.util.HashMap<>();
        for (Cards.Card card : result) {
            String key = Cards.fold(card.label);
            java.util.List<Cards.Card> group = byLabel.get(key);
            if (group == null) {
                group = new java.util.ArrayList<>();
                byLabel.put(key, group);
            }
            group.add(card);
        }
        // Among cards sharing a label, only the earliest-seen one in states other than 1-3 is kept.
        java.util.ArrayList<Cards.Card> shown = new java.util.ArrayList<>();
        for (Cards.Card card : result) {
            java.util.List<Cards.Card> group = byLabel.get(Cards.fold(card.label));
            // A card whose label is unique is shown whatever its state, including states 1 to 3.
            if (group.size() == 1) {
                shown.add(card);
                continue;
            }
            Cards.Card keep = null;
            for (Cards.Card other : group) {
                boolean decided = other.state == 1 || other.state == 2
                        || other.state == 3;
                if (decided) continue;
                if (keep == null) {
                    keep = other;
                    continue;
                }
                Cards.Record ro = store.get(other.pkg);
                Cards.Record rk = store.get(keep.pkg);
                // A card with no store record counts as seen last: a first-seen of 5 beats a
                // missing record, and equal times fall back to the smaller package name, so a.b
                // beats c.d.
                long a = ro != null ? ro.firstSeen : Long.MAX_VALUE;
                long b = rk != null ? rk.firstSeen : Long.MAX_VALUE;
                if (a != b ? a < b : other.pkg.compareTo(keep.pkg) < 0) keep = other;
            }
            // If every card in the group is in state 1, 2 or 3, keep stays null and none of them
            // is shown.
            if (keep == card) shown.add(card);
        }
        for (Cards.Card card : result) {
            // Each dropped card is logged, including decided ones in a shared-label group, and
            // shown keeps the query order of the cards it holds.
            if (!shown.contains(card)) {
                android.util.Log.w("DaldaNoCards", card.pkg + ": another card is also named '"
                        + card.label + "'");
            }
        }
        return shown;
    }
}
