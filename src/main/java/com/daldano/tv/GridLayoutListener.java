/*
 * Recomputes the grid's top padding on each layout change, so the app rows sit toward the bottom
 * of the available height. Tile height is derived from AppAdapter.tileWidthPx, each row adds 45
 * dp, and hero, dock and single-row rules then adjust the padding in turn. Padding is set only
 * when it changes; in single-row mode, runner step 10 then re-attaches tile focus after the next
 * layout. Step 11 is always posted afterwards to re-sync the focus glass.
 */
package com.daldano.tv;

import android.view.View;

public final class GridLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final int columns;
    public final Config config;

    public GridLayoutListener(MainActivity activity, int columns, Config config) {
        this.activity = activity;
        this.columns = columns;
        this.config = config;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        int h = b - t;
        MainActivity activity = this.activity;
        int w = (r - l) - activity.grid.getPaddingLeft() - activity.grid.getPaddingRight();
        // The 101/180 factor turns the tile width into a height; for example, a 360 px wide tile
        // gives 202 px.
        int tile = Math.round(AppAdapter.tileWidthPx(w, h, MainActivity.COLUMNS, columns,
                config.dockTitle, config.dockRow, activity.density) * (float) 101 / 180);
        int rowH = tile + Math.round(45 * activity.density);
        int headerH = rowH + (int) (18 * activity.density);
        // Top padding pushes the rows down to the bottom of the screen.
        int padTop = Math.max(config.appLibrary ? activity.hero.getMeasuredHeight() + (int) (40 * activity.density) : 0,
                h - headerH - rowH * columns - (int) (30 * activity.density));
        // With a titled dock and at least one row, the padding never drops below 104 dp.
        if (activity.dockRow && config.dockTitle && columns > 0) {
            padTop = Math.max(padTop, (int) (104 * activity.density));
        }
        if (activity.dockRow && !activity.singleRow && columns == 0) {
            padTop += Math.round(activity.getResources().getInteger(
                    R.integer.dock_bottom_offset) * activity.density);
        }
        // Without the dock row, every earlier result is replaced by a fixed 12 dp.
        if (!activity.dockRow) padTop = (int) (12 * activity.density);
        if (activity.singleRow && !config.alwaysShowNames)
            padTop += (int) (29 * activity.density);
        if (activity.grid.getPaddingTop() != padTop) {
            activity.grid.setPadding(activity.grid.getPaddingLeft(), padTop,
                    activity.grid.getPaddingRight(), activity.grid.getPaddingBottom());
            if (activity.singleRow) activity.grid.post(new MainActivityRunner(activity, 10));
        }
        // Posted after layout so the glass check sees the new card sizes.
        activity.grid.post(new MainActivityRunner(activity, 11));
    }
}
