/*
 * Builds the launcher settings screen from a loaded Config. The grid columns (4–7), rows below the
 * dock (0–3), dock opacity, animations and advanced effects are kept in fields, written to the
 * "launcher_settings" preferences on each pick, and redrawn by refresh(). Every change goes
 * through changed(), which sets RESULT_OK and increments a stored settings_revision counter. In
 * Pond desktop mode the screen binds the pond options and hides the screensaver, effects and theme
 * rows. The follow-theme row deletes every stored choice and reloads values from Config. The
 * remaining rows open system screens or the metrics settings.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LauncherSettingsActivity extends Activity {
    /**
     * Ordered to match the dock100, dock70, dock50 and dock30 buttons. refresh marks the button
     * whose entry equals dockOpacity, so a stored value outside this list leaves no dock button
     * selected.
     */
    public static final int[] DOCK_OPACITIES = { 100, 70, 50, 30 };

    /** The cache clear started by the clear button has ended: re-enable it and say how it went. */
    public void onScreensaverCacheCleared(View button, boolean cleared) {
        new ActionTask(this, button, cleared, 2).run();
    }

    /**
     * The launcher's own stored overrides. A key present here is what hasOnTvChoices counts as a
     * choice made on the TV.
     */
    public SharedPreferences choices;
    public final TextView[] columnChoices = new TextView[4];
    public final TextView[] rowChoices = new TextView[4];
    public final TextView[] dockChoices = new TextView[4];
    public TextView animationsChoice;
    public TextView advancedChoice;
    public TextView screensaverChoice;
    public TextView openOnStartChoice;
    public TextView followThemeChoice;
    /**
     * Working copies of the layout choices. Each handler updates the field and the preference
     * together, and refresh draws the preview and button states from these fields.
     */
    public int columns;
    public int rowsBelowDock;
    public int dockOpacity;
    public boolean animations;
    public boolean advancedEffects;

    @Override public void attachBaseContext(Context base) {
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_settings);
        choices = getSharedPreferences("launcher_settings", MODE_PRIVATE);
        Config config = Config.load(this);
        // In Pond mode the screen shows the Pond options and hides the
        // screensaver, effects and theme choices.
        boolean pond = DesktopMode.current(this) == 2;
        if (pond) {
            ((TextView) findViewById(R.id.settingsTitle))
                    .setText(R.string.pond_settings);
            ((TextView) findViewById(R.id.settingsHint))
                    .setText(R.string.pond_settings_hint);
            findViewById(R.id.pondSettings).setVisibility(View.VISIBLE);
            findViewById(R.id.screensaverChoice).setVisibility(View.GONE);
            findViewById(R.id.screensaver_hint).setVisibility(View.GONE);
            findViewById(R.id.clearScreensaverCacheChoice)
                    .setVisibility(View.GONE);
            findViewById(R.id.screensaver_cache_hint)
                    .setVisibility(View.GONE);
            findViewById(R.id.advancedChoice).setVisibility(View.GONE);
            findViewById(R.id.advancedHint).setVisibility(View.GONE);
            findViewById(R.id.followThemeChoice).setVisibility(View.GONE);
            findViewById(R.id.followThemeHint).setVisibility(View.GONE);
            bindPondOption(R.id.pondCountChoice, PondOption.COUNT);
            bindPondOption(R.id.pondSpeedChoice, PondOption.SPEED);
            bindPondOption(R.id.pondFpsChoice, PondOption.FPS);
            bindPondOption(R.id.pondResolutionChoice, PondOption.RESOLUTION);
        }
        View reorder = findViewById(R.id.reorderChoice);
        // The reorder row exists only when Config enables the settings button.
        reorder.setVisibility(config.launcherSettingsButton ? View.VISIBLE : View.GONE);
        reorder.setOnClickListener(v -> {
            // Ends the screen with RESULT_OK and an intent carrying the reorder extra.
            setResult(RESULT_OK, new Intent()
                    .putExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", true));
            finish();
        });
        columns = config.columns;
        rowsBelowDock = config.rowsBelowDock;
        dockOpacity = config.dockOpacity;
        animations = config.animations;
        // Advanced effects only count while animations are on, so a stored true with animations
        // off loads as false.
        advancedEffects = animations && config.advancedEffects;

        int[] columnIds = { R.id.columns4, R.id.columns5, R.id.columns6, R.id.columns7 };
        for (int i = 0; i < columnChoices.length; i++) {
            // Button index maps to a column count: index 0 is 4 columns and index 3 is 7.
            final int value = 4 + i;
            columnChoices[i] = findViewById(columnIds[i]);
            columnChoices[i].setOnClickListener(v -> {
                columns = value;
                choices.edit().putInt("columns", value).apply();
                changed();
                refresh();
            });
        }
        int[] rowIds = { R.id.rows0, R.id.rows1, R.id.rows2, R.id.rows3 };
        for (int i = 0; i < rowChoices.length; i++) {
            final int value = i;
            rowChoices[i] = findViewById(rowIds[i]);
            rowChoices[i].setOnClickListener(v -> {
                rowsBelowDock = value;
                choices.edit().putInt("rows_below_dock", value).apply();
                changed();
                refresh();
            });
        }
        int[] dockIds = { R.id.dock100, R.id.dock70, R.id.dock50, R.id.dock30 };
        for (int i = 0; i < dockChoices.length; i++) {
            // Each dock button stores its percentage directly; for example index 2 stores 50.
            final int value = DOCK_OPACITIES[i];
            dockChoices[i] = findViewById(dockIds[i]);
            dockChoices[i].setOnClickListener(v -> {
                dockOpacity = value;
                choices.edit().putInt("dock_opacity", value).apply();
                changed();
                refresh();
            });
        }
        // The menu-bar flag mirrors the whole content view. The grid flag below only reverses the
        // on-screen order of the three button rows.
        if (getResources().getBoolean(R.bool.rtl_menu_bar))
            findViewById(android.R.id.content).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (getResources().getBoolean(R.bool.rtl_app_grid)) {
            reverseRow(columnChoices);
            reverseRow(rowChoices);
            reverseRow(dockChoices);
        }
        screensaverChoice = findViewById(R.id.screensaverChoice);
        screensaverChoice.setOnClickListener(v -> {
            // Kept in the same order as the screensaver_times labels, with 0 last. If the stored
            // value matches none of them, selected stays at index 0, the 2-minute entry.
            final int[] minuteValues = { 2, 10, 60, 0 };
            String[] names = getResources().getStringArray(R.array.screensaver_times);
            int current = ScreensaverIdle.minutes(
                    choices.getInt("screensaver_minutes", 2));
            int selected = 0;
            for (int i = 0; i < minuteValues.length; i++)
                if (minuteValues[i] == current) selected = i;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.screensaver_delay_label)
                    .setSingleChoiceItems(names, selected, (dialog, which) -> {
                        // The dialog returns a list index, which is turned back into minutes
                        // before it is stored.
                        choices.edit().putInt("screensaver_minutes", minuteValues[which]).apply();
                        dialog.dismiss();
                        changed();
                        refresh();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        findViewById(R.id.clearScreensaverCacheChoice).setOnClickListener(v -> {
            // The button stays disabled until onScreensaverCacheCleared re-enables it, so a second
            // clear cannot start while one is running.
            v.setEnabled(false);
            // Runs off the UI thread; the result comes back through onScreensaverCacheCleared.
            new Thread(new MainActivityDeferredActions.ClearAerialCache(this, v),
                    "clear-aerial-cache").start();
        });
        animationsChoice = findViewById(R.id.animationsChoice);
        animationsChoice.setOnClickListener(v -> {
            animations = !animations;
            // Switching animations off also clears advanced effects, and both keys are written in
            // one edit so they never disagree.
            if (!animations) advancedEffects = false;
            choices.edit().putBoolean("animations", animations)
                    .putBoolean("advanced_effects", advancedEffects).apply();
            changed();
            refresh();
        });
        advancedChoice = findViewById(R.id.advancedChoice);
        advancedChoice.setOnClickListener(v -> {
            // Turning effects off happens at once. Turning them on needs confirmation in the
            // warning dialog, and cancelling leaves everything unchanged.
            if (advancedEffects) {
                advancedEffects = false;
                choices.edit().putBoolean("advanced_effects", false).apply();
                changed();
                refresh();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.advanced_effects)
                        .setMessage(R.string.advanced_effects_warning)
                        .setPositiveButton(R.string.enable, (dialog, which) -> {
                            advancedEffects = true;
                            choices.edit().putBoolean("advanced_effects", true).apply();
                            changed();
                            refresh();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        openOnStartChoice = findViewById(R.id.openOnStartChoice);
        // When Config does not offer this choice, the row gets no click handler here.
        if (config.openOnStartChoice) {
            openOnStartChoice.setVisibility(View.VISIBLE);
            openOnStartChoice.setOnClickListener(v -> {
                PackageManager pm = getPackageManager();
                List<String[]> apps = new ArrayList<>();
                // Lists every leanback launcher activity except this launcher's own. A package
                // that has several such activities is kept once, under the label of the first one
                // found.
                for (ResolveInfo info : pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
                    String pkg = info.activityInfo.packageName;
                    if (pkg.equals(getPackageName())) continue;
                    boolean seen = false;
                    for (String[] app : apps) seen |= app[1].equals(pkg);
                    if (!seen) apps.add(new String[] {
                            info.loadLabel(pm).toString(), pkg });
                }
                // Sorted by label ignoring case, so the dialog order follows the names the user
                // reads.
                Collections.sort(apps, (a, b) -> a[0].compareToIgnoreCase(b[0]));
                // Entry 0 is "Off" and app i sits at i + 1, hence which - 1 in the dispatcher. Off
                // removes the key; a choice first records this boot, so the app opens from the
                // next boot on.
                String[] names = new String[apps.size() + 1];
                names[0] = getString(R.string.off);
                String current = choices.getString("open_on_start", "");
                int selected = 0;
                for (int i = 0; i < apps.size(); i++) {
                    names[i + 1] = apps.get(i)[0];
                    if (apps.get(i)[1].equals(current)) selected = i + 1;
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.open_on_start_label)
                        .setSingleChoiceItems(names, selected, (dialog, which) -> {
                            new ChoiceClickListener(this, apps, 2).onClick(dialog, which);
                            changed();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            });
        }
        followThemeChoice = findViewById(R.id.followThemeChoice);
        followThemeChoice.setOnClickListener(v -> {
            // Does nothing when no launcher choices are stored, so there is nothing to reset.
            if (!hasOnTvChoices()) return;
            // commit() writes synchronously, so the removals are done before Config.load runs
            // below.
            choices.edit()
                    .remove("columns").remove("rows_below_dock")
                    .remove("animations").remove("advanced_effects")
                    .remove("wallpaper_choice").remove("dock_opacity")
                    .remove("screensaver_minutes").remove("open_on_start")
                    .commit();
            // Reload the values without the launcher's own choices.
            Config theme = Config.load(this);
            columns = theme.columns;
            rowsBelowDock = theme.rowsBelowDock;
            dockOpacity = theme.dockOpacity;
            animations = theme.animations;
            // Applies the same rule as at load: effects are off whenever animations are off.
            advancedEffects = animations && theme.advancedEffects;
            changed();
            refresh();
        });
        findViewById(R.id.metricsChoice).setOnClickListener(v ->
                startActivity(new Intent(this, MetricsSettingsActivity.class)));
        findViewById(R.id.defaultHomeChoice).setOnClickListener(v -> {
            Toast.makeText(this, R.string.home_settings_help, Toast.LENGTH_LONG).show();
            Intent home = new Intent(Settings.ACTION_HOME_SETTINGS);
            try {
                // The home settings screen may be missing or refused on some devices; either
                // failure only shows a toast.
                startActivity(home);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.tvSettingsChoice).setOnClickListener(v -> {
            Intent tv = Lunar.intent(this, Settings.ACTION_SETTINGS);
            try {
                // A missing or refused settings activity is reported with a toast instead of
                // crashing.
                startActivity(tv);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_LONG).show();
            }
        });
        refresh();
        if (pond) {
            findViewById(R.id.pondCountChoice).requestFocus();
        } else if (config.launcherSettingsButton) {
            reorder.requestFocus();
        } else {
            // Start on the current layout rather than the first option.
            columnChoices[Math.max(0, Math.min(columns - 4, 3))].requestFocus();
        }
    }

    /**
     * Shows the option's current value through its valueLabel format and opens a dialog listing
     * option.values as plain numbers. The entry equal to the stored value is preselected, or index
     * 0 when none matches. Picking a different entry writes that value, calls changed() and
     * relabels the row. Picking the current entry only closes the dialog.
     */
    public void bindPondOption(int viewId, PondOption option) {
        TextView view = findViewById(viewId);
        view.setText(getString(option.valueLabel, option.read(choices)));
        view.setOnClickListener(v -> {
            String[] levels = new String[option.values.length];
            int selected = 0;
            for (int i = 0; i < levels.length; i++) {
                levels[i] = String.valueOf(option.values[i]);
                if (option.values[i] == option.read(choices)) selected = i;
            }
            final int current = selected;
            new AlertDialog.Builder(this)
                    .setTitle(option.title)
                    .setSingleChoiceItems(levels, current, (dialog, which) -> {
                        if (which != current) {
                            choices.edit().putInt(option.key, option.values[which]).apply();
                            changed();
                            view.setText(getString(option.valueLabel, option.values[which]));
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    /**
     * Removes every child of the first button's LinearLayout and adds the row back in reverse, so
     * the buttons must share that layout and be its only children. For example the columns row
     * shows 7, 6, 5, 4. The array is not reordered, so indexes still map to the same values.
     */
    public static void reverseRow(TextView[] row) {
        LinearLayout parent = (LinearLayout) row[0].getParent();
        parent.removeAllViews();
        for (int i = row.length - 1; i >= 0; i--)
            parent.addView(row[i]);
    }

    /**
     * Sets RESULT_OK and increments settings_revision, starting from 0 when the key is absent.
     */
    public void changed() {
        setResult(RESULT_OK);
        choices.edit().putLong("settings_revision",
                choices.getLong("settings_revision", 0) + 1).apply();
    }

    /**
     * True when any of the eight keys that follow-theme removes is stored.
     */
    public boolean hasOnTvChoices() {
        return choices.contains("columns") || choices.contains("rows_below_dock")
                || choices.contains("animations") || choices.contains("advanced_effects")
                || choices.contains("wallpaper_choice")
                || choices.contains("dock_opacity")
                || choices.contains("screensaver_minutes")
                || choices.contains("open_on_start");
    }

    /**
     * Pushes the current fields into the preview and selection states. Advanced effects are
     * disabled and drawn at half opacity while animations are off.
     */
    public void refresh() {
        SettingsPreview preview = findViewById(R.id.settingsPreview);
        preview.columns = columns;
        preview.rows = rowsBelowDock;
        preview.opacity = dockOpacity;
        preview.invalidate();
        for (int i = 0; i < columnChoices.length; i++)
            columnChoices[i].setSelected(columns == 4 + i);
        for (int i = 0; i < rowChoices.length; i++)
            rowChoices[i].setSelected(rowsBelowDock == i);
        for (int i = 0; i < dockChoices.length; i++)
            dockChoices[i].setSelected(dockOpacity == DOCK_OPACITIES[i]);
        animationsChoice.setText(getString(R.string.animations_state,
                getString(animations ? R.string.on : R.string.off)));
        advancedChoice.setText(getString(R.string.advanced_effects_state,
                getString(advancedEffects ? R.string.on : R.string.off)));
        advancedChoice.setEnabled(animations);
        advancedChoice.setAlpha(animations ? 1f : 0.5f);
        int minutes = ScreensaverIdle.minutes(
                choices.getInt("screensaver_minutes", 2));
        // Maps minutes to a label index: 10 gives 1, 60 gives 2, 0 gives 3, and any other value
        // shows the first label.
        int screensaverWhich = minutes == 10 ? 1 : minutes == 60 ? 2 : minutes == 0 ? 3 : 0;
        screensaverChoice.setText(getString(R.string.screensaver_delay_state,
                getResources().getStringArray(R.array.screensaver_times)[screensaverWhich]));
        String open = choices.getString("open_on_start", "");
        // An empty value shows Off. Otherwise the package's app label is shown, and if the package
        // can't be found the raw package name is shown instead.
        if (open.isEmpty()) {
            open = getString(R.string.off);
        } else {
            try {
                PackageManager pm = getPackageManager();
                open = pm.getApplicationLabel(pm.getApplicationInfo(open, 0)).toString();
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        openOnStartChoice.setText(getString(R.string.open_on_start_state, open));
        // Follow-theme shows as selected only while the launcher stores none of its own choices.
        followThemeChoice.setSelected(!hasOnTvChoices());
    }
}
