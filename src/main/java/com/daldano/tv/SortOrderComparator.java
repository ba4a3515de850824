/*
 * Orders items three ways, chosen by kind. App entries go by saved rank, then favourite position,
 * then kind and label. Films with a partial download come first, and TV inputs are ordered HDMI
 * first and then by label. Every rule reads state from target at compare time, so changing ranks
 * or favourites between sorts changes the resulting order.
 */
package com.daldano.tv;

import android.media.tv.TvInputInfo;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class SortOrderComparator implements Comparator {
    public final int kind;
    public final Object target;

    public SortOrderComparator(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                AppAdapter appAdapter = (AppAdapter) this.target;
                AppAdapter.Entry entry = (AppAdapter.Entry) first;
                AppAdapter.Entry otherEntry = (AppAdapter.Entry) second;
                Map<String, Integer> map = appAdapter.savedRanks;
                String key = entry.component.flattenToShortString();
                String otherKey = otherEntry.component.flattenToShortString();
                Integer rank = map.get(key);
                Integer otherRank = map.get(otherKey);
                int order;
                // Ranked entries sort before unranked ones, and two unranked entries tie here and
                // fall through to the next rule; ranks 3 and 1 give a positive result, so the
                // rank-1 entry comes first.
                if (rank == null && otherRank == null) {
                    order = 0;
                } else if (rank == null) {
                    order = 1;
                } else if (otherRank == null) {
                    order = -1;
                } else {
                    order = Integer.compare(rank.intValue(), otherRank.intValue());
                }
                if (order != 0) {
                    return order;
                }
                // Favourites match by package, so two entries from one package get the same index
                // and compare equal at this step without reaching the label rule.
                List<String> list = appAdapter.favourites;
                int indexOf = list.indexOf(entry.pkg);
                int otherIndexOf = list.indexOf(otherEntry.pkg);
                if (indexOf >= 0 || otherIndexOf >= 0) {
                    if (indexOf < 0) {
                        return 1;
                    }
                    if (otherIndexOf < 0) {
                        return -1;
                    }
                    return Integer.compare(indexOf, otherIndexOf);
                }
                // Among entries not separated so far, kind 2 entries come before all others, and
                // entries in the same group compare by label ignoring case.
                if ((entry.kind == 2) == (otherEntry.kind == 2)) {
                    return entry.label.compareToIgnoreCase(otherEntry.label);
                }
                if (entry.kind == 2) {
                    return -1;
                }
                return 1;
            case 1:
                AerialPlayer.Film film = (AerialPlayer.Film) first;
                AerialPlayer.Film otherFilm = (AerialPlayer.Film) second;
                AerialPlayer aerialPlayer = (AerialPlayer) this.target;
                AerialCache cache = aerialPlayer.cache;
                // films with a partly downloaded file come first
                boolean otherPartial = false;
                // A cache lookup that throws counts as not partial, so the sort continues instead
                // of failing.
                try {
                    otherPartial = cache.file(otherFilm.url, ".part").isFile();
                } catch (IOException ignored) {
                }
                boolean partial = false;
                try {
                    partial = cache.file(film.url, ".part").isFile();
                } catch (IOException ignored) {
                }
                // The arguments are swapped so true sorts before false: a partial film compared
                // with a non-partial one gives -1.
                return Boolean.compare(otherPartial, partial);
            default:
                TvInputInfo info = (TvInputInfo) first;
                TvInputInfo otherInfo = (TvInputInfo) second;
                MainActivity mainActivity = (MainActivity) this.target;
                // HDMI inputs (type 1007) come first, the rest by label
                boolean hdmi = info.getType() == TvInputInfo.TYPE_HDMI;
                // When exactly one input is HDMI it goes first; otherwise the labels, loaded with
                // the activity as context, decide ignoring case.
                if (hdmi != (otherInfo.getType() == TvInputInfo.TYPE_HDMI)) {
                    return hdmi ? -1 : 1;
                }
                return String.valueOf(info.loadLabel(mainActivity))
                        .compareToIgnoreCase(String.valueOf(otherInfo.loadLabel(mainActivity)));
        }
    }
}
