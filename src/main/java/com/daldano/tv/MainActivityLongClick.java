/*
 * Long-click handler with two behaviours chosen by classId. With 0, it builds a settings menu for
 * the settings button. It inflates popup_inputs, wraps it in a glass PopupWindow, and adds rows
 * whose actions are MainActivityRunner steps or a ChildLockAction. Several rows appear only when
 * the matching feature is present. Any other classId opens the Wi-Fi settings screen.
 */
package com.daldano.tv;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public final class MainActivityLongClick implements View.OnLongClickListener {
    public final MainActivity activity;
    public final int classId;

    public MainActivityLongClick(MainActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        MainActivity activity = this.activity;
        switch (classId) {
            case 0:
                {
                    View btn = activity.findViewById(R.id.btnSettings);
                    // Inflated against root for its layout params but not attached; the popup
                    // window hosts it instead.
                    View popup = activity.getLayoutInflater().inflate(R.layout.popup_inputs, activity.root, false);
                    LinearLayout list = popup.findViewById(R.id.rows);
                    PopupWindow popWin = activity.glassPopup(popup, (int) (200 * activity.density));
                    // Rows are added in a fixed order. Launcher settings is skipped when
                    // launcherSettingsButton is set, vendor settings needs a vendor intent, module
                    // cards needs moduleCards, and dock edit needs dockRow. The power menu needs a
                    // running HomeKeyService and the pond row needs a pond view. Control center
                    // and reorder rows are always added.
                    if (!activity.launcherSettingsButton) activity.addSettingsMenuRow(list, popWin,
                            DesktopMode.settingsTitle(activity), new MainActivityRunner(activity, 16));
                    if (Lunar.vendorIntent(activity) != null) {
                        activity.addSettingsMenuRow(list, popWin, R.string.native_settings,
                                new MainActivityRunner(activity, 17));
                    }
                    activity.addSettingsMenuRow(list, popWin, R.string.desktop_control_center,
                            new MainActivityRunner(activity, 18));
                    if (activity.moduleCards) activity.addSettingsMenuRow(list, popWin,
                            R.string.module_cards, new MainActivityRunner(activity, 19));
                    if (activity.dockRow) activity.addSettingsMenuRow(list, popWin,
                            R.string.dock_edit, new MainActivityRunner(activity, 20));
                    activity.addSettingsMenuRow(list, popWin, R.string.reorder,
                            new MainActivityRunner(activity, 21));
                    if (HomeKeyService.running != null) activity.addSettingsMenuRow(list, popWin,
                            R.string.power_menu, new ChildLockAction(2));
                    if (activity.pond != null) activity.addSettingsMenuRow(list, popWin,
                            R.string.desktop_mode_pond, new MainActivityRunner(activity, 22));
                    // Measuring with unspecified specs gives the rows' natural width, so the
                    // window grows past 200 dp for long labels. At density 2, a 520 px list yields
                    // a 520 px window, while a 300 px list stays at 400 px.
                    popup.measure(android.view.View.MeasureSpec.UNSPECIFIED,
                            android.view.View.MeasureSpec.UNSPECIFIED);
                    popWin.setWidth(Math.max((int) (200 * activity.density), popup.getMeasuredWidth()));
                    activity.dropIn(popWin, popup, btn,
                            activity.getResources().getBoolean(R.bool.rtl_menu_bar) ? android.view.Gravity.START : android.view.Gravity.END);
                    // Focus starts on the first row, so the D-pad can move through the menu right
                    // away.
                    list.getChildAt(0).requestFocus();
                    return true;
                }
            default:
                activity.open(Lunar.intent(activity, android.provider.Settings.ACTION_WIFI_SETTINGS));
                return true;
        }
    }
}
