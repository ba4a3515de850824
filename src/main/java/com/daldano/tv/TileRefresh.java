/*
 * Holds three public flags, each false until a caller sets it.
 */
package com.daldano.tv;

public final class TileRefresh {
    public boolean started, refocus, stale;
}
