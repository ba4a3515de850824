/*
 * Tests an item against target, with kind choosing the test: an entry whose flattened component is
 * in a set, a film with no cached file or marked bad, a package shown in a folder or owning any
 * adapter item, or a file whose name equals a target string.
 */
package com.daldano.tv;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

public final class MatchPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public MatchPredicate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object item) {
        switch (this.kind) {
            case 0:
                return ((Set) this.target).contains(((AppAdapter.Entry) item).component.flattenToShortString());
            case 1:
                AerialPlayer.Film film = (AerialPlayer.Film) item;
                AerialPlayer aerialPlayer = (AerialPlayer) this.target;
                // True for films that cannot play from cache: there is no cached copy, or the film
                // is listed in badFilms.
                return aerialPlayer.cache.cached(film.url) == null || aerialPlayer.badFilms.contains(film);
            case 2:
                String pkg = (String) item;
                AppAdapter appAdapter = (AppAdapter) this.target;
                if (appAdapter.visibleFolderPackages.contains(pkg)) {
                    return true;
                }
                // A linear scan over all items that returns on the first entry with the same
                // package, so cost grows with the item count.
                Iterator it = appAdapter.items.iterator();
                while (it.hasNext()) {
                    if (((AppAdapter.Entry) it.next()).pkg.equals(pkg)) {
                        return true;
                    }
                }
                return false;
            default:
                return ((File) item).getName().equals((String) this.target);
        }
    }
}
