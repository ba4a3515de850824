/*
 * Click listeners for MainActivity's top-bar buttons and menu. Each keeps a reference to the
 * activity and forwards to its methods. ShowSettingsMenu builds a popup whose rows depend on
 * activity flags. The settings entries open LauncherSettingsActivity with request code 42 when
 * launcherSettingsButton is set, and otherwise open the system settings through Lunar.intent.
 */
package com.daldano.tv;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

final class MainActivityInputMenuClicks {
    private MainActivityInputMenuClicks() {}

    static final class OpenAppLibrary implements View.OnClickListener {
        private final MainActivity activity;

        OpenAppLibrary(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            a.onLibraryRequested();
            // The flag is set after onLibraryRequested returns and records that the top bar opened
            // the library.
            a.libraryFromTopBar = true;
        }
    }

    /** Drops the settings menu below the settings button. */
    static final class ShowSettingsMenu implements View.OnClickListener {
        private final MainActivity activity;

        ShowSettingsMenu(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            View anchor = a.findViewById(R.id.btnSettings);
            View content = a.getLayoutInflater().inflate(R.layout.popup_inputs, a.root, false);
            LinearLayout rows = content.findViewById(R.id.rows);
            PopupWindow popup = a.glassPopup(content, (int) (a.density * 220f));
            // Row order is control center, inputs (only if showInputsMenuRow), network, reorder,
            // launcher or system settings, then pond (only while a pond exists).
            a.addInputRow(rows, popup, R.drawable.ic_settings,
                    a.getString(R.string.desktop_control_center), -1, a::openControlCenter);
            if (a.showInputsMenuRow) {
                a.addInputRow(rows, popup, R.drawable.ic_input, a.getString(R.string.inputs),
                        -1, a::showInputs);
            }
            a.addInputRow(rows, popup, R.drawable.ic_wifi,
                    a.getString(R.string.quick_network), -1,
                    () -> a.startActivity(new Intent(a, QuickSettingsActivity.class)));
            // The network row also shows what the wifi button currently says.
            CharSequence wifiStatus = a.wifiIconOnly
                    ? a.btnWifi.getContentDescription() : a.btnWifi.getText();
            if (!TextUtils.isEmpty(wifiStatus)) {
                // The last child is the network row that was just added, so the wifi status goes
                // into that row's status view.
                TextView status = rows.getChildAt(rows.getChildCount() - 1)
                        .findViewById(R.id.status);
                status.setText(wifiStatus);
                status.setVisibility(View.VISIBLE);
            }
            a.addInputRow(rows, popup, R.drawable.ic_swap_vert,
                    a.getString(R.string.reorder), -1, a::toggleReorder);
            if (a.launcherSettingsButton) {
                a.addInputRow(rows, popup, R.drawable.ic_home_settings_pill,
                        a.getString(DesktopMode.settingsTitle(a)), -1,
                        () -> a.startActivityForResult(new Intent(a, LauncherSettingsActivity.class), 42));
            } else {
                a.addInputRow(rows, popup, R.drawable.ic_settings,
                        a.getString(R.string.settings), -1,
                        () -> a.open(Lunar.intent(a, "android.settings.SETTINGS")));
            }
            if (a.pond != null) {
                a.addSettingsMenuRow(rows, popup, R.string.desktop_mode_pond, a::showPondSettings);
            }
            content.measure(0, 0);
            // The width is held between 220dp and 360dp. At density 2, a measured width of 900
            // gives min(900, 720) = 720, then max(440, 720) = 720.
            popup.setWidth(Math.max((int) (a.density * 220f),
                    Math.min(content.getMeasuredWidth(), (int) (a.density * 360f))));
            a.dropIn(popup, content, anchor,
                    a.getResources().getBoolean(R.bool.rtl_menu_bar) ? Gravity.START : Gravity.END);
            // The control center row is always added first, so it always takes the initial focus.
            rows.getChildAt(0).requestFocus();
        }
    }

    /** Opens the VPN app unless the VPN pill is shown, else Wi-Fi settings. */
    static final class OpenVpnSettings implements View.OnClickListener {
        private final MainActivity activity;

        OpenVpnSettings(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            // While the VPN pill is shown, the VPN app is skipped and Wi-Fi settings open.
            // Otherwise the VPN app opens if vpnAppIntent finds one.
            Intent vpn = a.vpnPill ? null : a.vpnAppIntent();
            a.open(vpn != null ? vpn : Lunar.intent(a, "android.settings.WIFI_SETTINGS"));
        }
    }

    static final class VpnPill implements View.OnClickListener {
        private final MainActivity activity;

        VpnPill(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            Intent vpn = a.vpnAppIntent();
            // With no VPN app and the library enabled, the library opens and the pill is recorded
            // as where it came from. With no VPN app and the library off, the system VPN settings
            // open.
            if (vpn == null && a.appLibraryEnabled) {
                // No VPN app: open the library instead.
                a.onLibraryRequested();
                a.libraryFromVpnPill = true;
            } else {
                a.open(vpn != null ? vpn : Lunar.intent(a, "android.settings.VPN_SETTINGS"));
            }
        }
    }

    static final class OpenLauncherSettings implements View.OnClickListener {
        private final MainActivity activity;

        OpenLauncherSettings(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            if (a.launcherSettingsButton) {
                // Uses the same request code, 42, as the settings row in ShowSettingsMenu.
                a.startActivityForResult(new Intent(a, LauncherSettingsActivity.class), 42);
            } else {
                a.open(Lunar.intent(a, "android.settings.SETTINGS"));
            }
        }
    }

    static final class OpenNetwork implements View.OnClickListener {
        private final MainActivity activity;

        OpenNetwork(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MainActivity a = activity;
            a.startActivity(new Intent(a, QuickSettingsActivity.class));
        }
    }

    static final class OpenInputs implements View.OnClickListener {
        private final MainActivity activity;

        OpenInputs(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showInputs();
        }
    }

    static final class ToggleReorder implements View.OnClickListener {
        private final MainActivity activity;

        ToggleReorder(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.toggleReorder();
        }
    }

}
