/*
 * Handles clicks for several screens, with the branch chosen by classId and the three Object slots
 * cast to whatever that branch needs. The branches: restore hidden views and remove a view; open
 * or toggle an app in the library; save a chosen player set; validate an ADB port; build a radio
 * dialog for a PondOption; or, for the activity/string/layout constructor, run a DecideCardStep.
 */
package com.daldano.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SharedClickListener implements View.OnClickListener {
    public final int classId;
    /**
     * The meaning of first, second and third depends on classId; each branch casts them, so a
     * wrong combination fails with a ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public SharedClickListener(Object first, Object second, Object third, int classId) {
        this.classId = classId;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Unlike the general constructor, this one puts the layout in `second` and the string in
     * `third`.
     */
    public SharedClickListener(MainActivity mainActivity, String str, LinearLayout linearLayout) {
        this.classId = 5;
        this.first = mainActivity;
        this.third = str;
        this.second = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        View findFocus;
        switch (this.classId) {
            case 0:
                List list = (List) this.first;
                // Case 0 makes every listed view visible, removes `third` from the layout, and
                // then focuses the first focusable view in list order; if none is focusable, focus
                // is left alone.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((View) it.next()).setVisibility(View.VISIBLE);
                }
                ((LinearLayout) this.second).removeView((View) this.third);
                Iterator it2 = list.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        findFocus = null;
                        break;
                    } else {
                        findFocus = (View) it2.next();
                        if (findFocus.isFocusable()) {
                            break;
                        }
                    }
                }
                if (findFocus != null) {
                    findFocus.requestFocus();
                    return;
                }
                return;
            case 1:
                AppLibraryDialog appLibraryDialog = ((AppLibraryDialog.Catalog) this.first).dialog;
                // `onHome` tests the package string held in `second`.
                boolean test = appLibraryDialog.onHome.test((String) this.second);
                boolean z = appLibraryDialog.selectionMode;
                ResolveInfo resolveInfo = (ResolveInfo) this.third;
                // Selection mode always toggles. Outside it, a tile opens unless okOpens is false
                // and the app is not on home, in which case it is added (!test is true). For
                // example, okOpens false with the app already on home opens it.
                if (z || (!appLibraryDialog.okOpens && !test)) {
                    appLibraryDialog.changeHome(resolveInfo, !test);
                    return;
                } else {
                    appLibraryDialog.open(resolveInfo);
                    return;
                }
            case 2:
                ChildSettingsActivity childSettingsActivity = (ChildSettingsActivity) this.first;
                // Clicks are ignored unless the screen is authorized and resumed.
                if (childSettingsActivity.authorized && childSettingsActivity.resumed) {
                    Set set = (Set) this.second;
                    // An empty selection shows a toast and leaves the dialog open.
                    if (set.isEmpty()) {
                        Toast.makeText(childSettingsActivity, R.string.child_lock_select_app, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (childSettingsActivity.state.edit().putStringSet("players", new HashSet(set)).remove("player").commit()) {
                        ((AlertDialog) this.third).dismiss();
                        // Reached only when the synchronous commit() succeeded in storing a copy
                        // of the set under "players" and removing "player"; if it fails, the
                        // dialog stays open with no message.
                        childSettingsActivity.render();
                        childSettingsActivity.playerButton.requestFocus();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                EditText editText = (EditText) this.second;
                ChildSettingsActivity childSettingsActivity2 = (ChildSettingsActivity) this.first;
                if (childSettingsActivity2.authorized && childSettingsActivity2.resumed) {
                    int parseInt;
                    try {
                        // Non-numeric input shows the port error on the field and keeps the dialog
                        // open.
                        parseInt = Integer.parseInt(editText.getText().toString().trim());
                    } catch (NumberFormatException unused) {
                        editText.setError(childSettingsActivity2.getString(R.string.child_adb_port));
                        return;
                    }
                    // Only 1–65535, the TCP port range, is accepted: "0" or "70000" is rejected,
                    // while "8080" passes.
                    if (parseInt < 1 || parseInt > 65535) {
                        editText.setError(childSettingsActivity2.getString(R.string.child_adb_port));
                        return;
                    } else {
                        ((AlertDialog) this.third).dismiss();
                        // The dialog is dismissed before local ADB is started with the parsed
                        // port.
                        childSettingsActivity2.startLocalAdb(parseInt);
                        return;
                    }
                } else {
                    return;
                }
            case 4:
                LauncherSettingsActivity launcherSettingsActivity = (LauncherSettingsActivity) this.first;
                SharedPreferences choices = launcherSettingsActivity.choices;
                PondOption pondOption = (PondOption) this.second;
                // The stored current value is used to preselect and focus the matching button.
                int option = pondOption.read(choices);
                RadioGroup radioGroup = new RadioGroup(launcherSettingsActivity);
                // Padding is 20 dp converted to pixels, so a density of 2.0 gives 40 px on each
                // side.
                int round = Math.round(launcherSettingsActivity.getResources().getDisplayMetrics().density * 20.0f);
                radioGroup.setPadding(round, round, round, round);
                AlertDialog create = new AlertDialog.Builder(launcherSettingsActivity).setTitle(pondOption.title).setView(radioGroup).create();
                View view2 = null;
                for (int i3 : pondOption.values) {
                    RadioButton radioButton = (RadioButton) launcherSettingsActivity.getLayoutInflater().inflate(R.layout.item_pond_option, radioGroup, false);
                    // Every button is inflated from the same layout, so each needs a unique id for
                    // radioGroup.check() to tell them apart.
                    radioButton.setId(View.generateViewId());
                    radioButton.setText(launcherSettingsActivity.getString(pondOption.valueLabel, Integer.valueOf(i3)));
                    // Each button gets a PondOptionPick carrying its own value, the current value
                    // and the label to update.
                    radioButton.setOnClickListener(new PondOptionPick(launcherSettingsActivity, create, i3, option, pondOption, (TextView) this.third));
                    radioGroup.addView(radioButton);
                    if (i3 == option) {
                        view2 = radioButton;
                    }
                }
                Dialog alertDialog = create;
                // The TextView is handed to a PinOrFocusDismissListener that runs when the dialog
                // closes.
                alertDialog.setOnDismissListener(new PinOrFocusDismissListener((TextView) this.third, 1));
                if (view2 != null) {
                    radioGroup.check(view2.getId());
                }
                alertDialog.show();
                // Focus is requested after show(), when the button is in the dialog's window. If
                // the current value is not among the options, nothing is checked or focused.
                if (view2 != null) {
                    view2.requestFocus();
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.first;
                // Used by the activity/string/layout constructor and any other unlisted classId: a
                // DecideCardStep built from those three values is passed to Shamsi.run.
                Shamsi.run(new DecideCardStep(mainActivity, (String) this.third, (LinearLayout) this.second), null);
                return;
        }
    }
}
