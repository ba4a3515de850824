/*
 * Builds a PIN-gated settings screen for a child lock. Once the dialog from Shamsi.ask reports
 * success, render lays out choice rows for mode, grade and interval whose save callbacks write to
 * the preferences from ChildLock.state. It also adds buttons for picking player apps, enabling the
 * lock, previewing quiz questions and starting the local ADB service. The authorized and resumed
 * flags gate the asynchronous callbacks, and onStop clears both so the PIN is asked again.
 * Enabling the service runs enableTimerService, then a background port read, then
 * AdbPortOrProgressTask, then startLocalAdb or localAdbConsent, with Shamsi.busy stopping a second
 * concurrent start.
 */
package com.daldano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.IntConsumer;

public final class ChildSettingsActivity extends Activity {
    /**
     * Preferences read for mode, grade, minutes, enabled and the PIN keys; assigned in onCreate,
     * where a Bundle parameter of the same name hides it.
     */
    public SharedPreferences state;
    /**
     * Column of setting rows inside the left scroll view; row appends its cards here, so render
     * must assign it before calling row.
     */
    public LinearLayout page;
    public Button playerButton;
    public Button permissionButton;
    public AlertDialog serviceDialog;
    public Dialog previewDialog;
    public AlertDialog playerDialog;
    /**
     * Set when the PIN dialog is created and cleared on dismiss by PinOrFocusDismissListener kind
     * 0, so onResume never stacks a second PIN dialog.
     */
    public ChildPinDialog passwordDialog;
    public Button enableButton;
    public TextView summary;
    public TextView difficulty;
    public TextView protectionStatus;
    /**
     * Button of the mode row that receives initial focus after render; reset at the start of each
     * render so row can pick it again.
     */
    public Button firstChoice;
    /**
     * Set only by the PIN success callback and cleared in onStop, so each return from a stopped
     * state needs the PIN again.
     */
    public boolean authorized;
    /**
     * True from onResume until onStop, not onPause; asynchronous results check it with authorized
     * before touching the screen.
     */
    public boolean resumed;
    /**
     * True while the background thread from enableTimerService is fetching the port;
     * updateProtectionStatus counts it as busy, and AdbPortOrProgressTask kind 0 clears it.
     */
    public boolean readingAdbPort;
    public final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on statusHandler once the PIN is accepted and removed in onStop; removing before
     * posting keeps a single copy queued.
     */
    public final RepeatingRefresh refreshProtection = new RepeatingRefresh(this, 3);

    @Override
    public final void onCreate(final Bundle state) {
        super.onCreate(state);
        // this.state is required because the parameter named state hides the field.
        this.state = ChildLock.state(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // An already authorized resume rebuilds the screen at once. Otherwise a PIN dialog opens,
        // unless one is already open. Its third argument is true when either pin_hash or pin_salt
        // is missing from preferences.
        if (authorized) {
            render();
        } else if (passwordDialog == null) {
            (passwordDialog = Shamsi.ask(this, state,
                            !state.contains("pin_hash") || !state.contains("pin_salt"),
                            () -> {
                // The success callback may arrive after the screen stopped or began finishing, so
                // it only authorizes while still resumed and alive.
                if (resumed && !isFinishing()) {
                    authorized = true;
                    render();
                    statusHandler.removeCallbacks(refreshProtection);
                    statusHandler.post(refreshProtection);
                }
            }, this::finish))
                    .setOnDismissListener(new PinOrFocusDismissListener(this, 0));
        }
    }

    @Override
    public final void onStop() {
        // Clearing both flags makes pending callbacks ignore their results and forces the PIN on
        // the next resume; each dialog is dismissed and nulled so none outlives the hidden screen.
        resumed = false;
        authorized = false;
        statusHandler.removeCallbacks(refreshProtection);
        if (serviceDialog != null) {
            serviceDialog.dismiss();
            serviceDialog = null;
        }
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
        if (playerDialog != null) {
            playerDialog.dismiss();
            playerDialog = null;
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
        // Drops the rendered settings while stopped; they only come back through render after the
        // PIN is accepted again.
        setContentView(new FrameLayout(this));
        super.onStop();
    }

    /**
     * Uses the installed app's label. If the package is no longer installed, the catch returns the
     * uninstalled string with the package name, so a saved but removed player still gets a
     * readable row.
     */
    public final String appLabel(final String packageName) {
        try {
            return getPackageManager()
                    .getApplicationLabel(getPackageManager().getApplicationInfo(packageName, 0))
                    .toString();
        } catch (final PackageManager.NameNotFoundException error) {
            return getString(R.string.child_lock_app_uninstalled, packageName);
        }
    }

    /**
     * Shows a multi-select list of launchable apps to use as players, starting from the set
     * returned by Sky.read. Ticks only edit that local set, which the OK button passes to
     * SharedClickListener kind 2.
     */
    public final void pickPlayer() {
        final HashSet<String> selected = Sky.read(state);
        // Keyed by package, so an app with both leanback and regular launcher activities appears
        // once, with the label from the later category overwriting the first.
        final var apps = new LinkedHashMap<String, String>();
        for (final var category : new String[] {
                    Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            final var probe = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (final var app : getPackageManager().queryIntentActivities(probe, 0)) {
                apps.put(
                        app.activityInfo.packageName,
                        app.loadLabel(getPackageManager()).toString());
            }
        }
        // Selected packages without a launcher entry are still listed, so they can be unticked;
        // putIfAbsent keeps any label already found.
        for (final var packageName : selected) {
            apps.putIfAbsent(packageName, appLabel(packageName));
        }
        // This launcher, home screens and settings apps cannot be chosen as players.
        final var forbidden = new HashSet<String>();
        forbidden.add(getPackageName());
        final var home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (final var app : getPackageManager().queryIntentActivities(home, 0)) {
            forbidden.add(app.activityInfo.packageName);
        }
        for (final var action : new String[] {
                    Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
                    Settings.ACTION_ACCESSIBILITY_SETTINGS}) {
            for (final var app :
                    getPackageManager().queryIntentActivities(new Intent(action), 0)) {
                forbidden.add(app.activityInfo.packageName);
            }
        }
        // Removed from both the list and the selection, so a forbidden package saved earlier
        // disappears from the set handed over at OK.
        apps.keySet().removeAll(forbidden);
        selected.removeAll(forbidden);
        final var entries = new ArrayList<>(apps.entrySet());
        // Sorted by label in String natural order, which is case-sensitive, so uppercase labels
        // sort before lowercase ones.
        entries.sort(Map.Entry.comparingByValue());
        final var adapter =
                new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(final int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final var app = entries.get(position);
                // A new row is built on every call and convertView is ignored. The icon falls back
                // to the default app icon when the package cannot be found.
                final CheckedTextView row = new CheckedTextView(ChildSettingsActivity.this);
                row.setText(app.getValue());
                row.setTextSize(18);
                row.setTextColor(-14343358);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(18), dp(10), dp(18), dp(10));
                row.setMinHeight(dp(66));
                row.setCompoundDrawablePadding(dp(18));
                Drawable icon;
                try {
                    icon =
                            getPackageManager()
                                    .getApplicationIcon(app.getKey());
                } catch (final PackageManager.NameNotFoundException error) {
                    icon = getDrawable(
                            android.R.drawable.sym_def_app_icon);
                }
                icon.setBounds(0, 0, dp(42), dp(42));
                row.setCompoundDrawablesRelative(icon, null, null, null);
                final var mark = new StateListDrawable();
                mark.addState(
                        new int[] {android.R.attr.state_checked},
                        getDrawable(R.drawable.child_app_checked));
                mark.addState(
                        new int[] {},
                        getDrawable(R.drawable.child_app_unchecked));
                row.setCheckMarkDrawable(mark);
                row.setChecked(selected.contains(app.getKey()));
                // StateListDrawable uses the first state that matches, so a focused row shows the
                // focus shape even when it is also checked.
                final var background = new StateListDrawable();
                background.addState(
                        new int[] {android.R.attr.state_focused},
                        Lunar.shape(ChildSettingsActivity.this, -988417, -10206244, 12, 2));
                background.addState(
                        new int[] {android.R.attr.state_checked},
                        Lunar.shape(ChildSettingsActivity.this, -1310803, -5714858, 12, 1));
                background.addState(
                        new int[] {}, Lunar.shape(ChildSettingsActivity.this, Color.WHITE, -1711657, 12, 1));
                row.setBackground(background);
                return row;
            }
        };
        final TextView title =
                Lunar.text(this, getString(R.string.child_lock_pick_player), 21, -14343358, true);
        title.setPadding(dp(24), dp(20), dp(24), dp(12));
        final AlertDialog dialog =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setCustomTitle(title)
                        .setAdapter(adapter, null)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        // Tracked so onStop can dismiss it; the dismiss listener clears the field only while it
        // still points at this dialog, leaving a newer one alone.
        playerDialog = dialog;
        dialog.setOnDismissListener(
                current -> {
                    if (playerDialog == dialog) playerDialog = null;
                });
        // The ListView and buttons only exist once the dialog is shown, so list setup and button
        // wiring wait for this callback.
        dialog.setOnShowListener(
                created -> {
                    final var list = dialog.getListView();
                    // The ListView owns checked state in multiple mode. The loop seeds it from
                    // selected, and the click listener mirrors each toggle back into selected.
                    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    list.setDivider(new ColorDrawable(Color.TRANSPARENT));
                    list.setDividerHeight(dp(8));
                    list.setPadding(dp(22), dp(8), dp(22), dp(8));
                    for (var index = 0; index < entries.size(); index++) {
                        list.setItemChecked(index, selected.contains(entries.get(index).getKey()));
                    }
                    list.setOnItemClickListener(
                            (parent, view, position, id) -> {
                                final var packageName = entries.get(position).getKey();
                                if (list.isItemChecked(position)) selected.add(packageName);
                                else selected.remove(packageName);
                            });
                    // Sized to 65 percent of screen width and 82 percent of height with integer
                    // division; for example, 1920 by 1080 pixels gives 1248 by 885.
                    dialog.getWindow()
                            .setLayout(
                                    getResources().getDisplayMetrics().widthPixels * 65 / 100,
                                    getResources().getDisplayMetrics().heightPixels * 82 / 100);
                    dialog.getWindow()
                            .setBackgroundDrawable(
                                    Lunar.shape(this, -521, -1711657, 18, 1));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(-10206244);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(-10133125);
                    // Replacing the positive button's listener after show bypasses the automatic
                    // dismiss, leaving closing and saving to SharedClickListener kind 2.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(
                                    new SharedClickListener(this, selected, dialog, 2));
                });
        dialog.show();
    }

    /**
     * Shows one sample question and chains to the next through the feedback dialog. Mode 1 uses
     * only words questions. Mode 2 alternates, with odd indexes as words, and runs six questions
     * at levels 0, 0, 1, 1, 2, 2. Any other mode runs three math questions at levels 0, 1, 2. The
     * same seed is reused across the whole chain.
     */
    public final void preview(final int index, final int level, final long seed) {
        final var mode = state.getInt("mode", 2);
        final var words =
                mode == 1 || mode == 2 && index % 2 == 1;
        final var grade = Lunar.read(state);
        final var selection =
                ChildQuestionBank.select(this, state, words, grade, seed, level, true);
        // When the question bank returns nothing, a question is generated from the same inputs,
        // and the feedback message is then empty.
        final var generated =
                selection == null ? Lunar.create(words, grade, seed, level) : selection.question();
        final var view = new ChildQuizView(this);
        final var dialog = new ChildQuizDialog(this);
        dialog.setContentView(view);
        // previewDialog always points at the dialog currently open in the chain, so onStop can
        // dismiss it.
        previewDialog = dialog;
        dialog.setOnDismissListener(new ActivityDismissListener(this, dialog, 1));
        view.context(grade, 0, words);
        // Label shows the grade scope and reference, plus a review line for words questions.
        final var previewLabel =
                view.text(gradeScope(grade)
                                + '\n'
                                + getString(R.string.child_lock_grade_reference)
                                + (words ? '\n' + getString(R.string.child_lock_preview_review) : ""),
                        12);
        previewLabel.setTextColor(-2366243);
        previewLabel.setPadding(0, view.dp(4), 0, view.dp(6));
        view.card.addView(previewLabel);
        view.question(
                generated,
                answer -> {
                    // The answer value is unused. The quiz closes first, and the feedback title
                    // always shows the correct option's text.
                    dialog.dismiss();
                    final var questionCount =
                            mode == 2 ? 6 : 3;
                    // For example, in mode 2 the question at index 5 is the last (5 + 1 is not
                    // below 6), so the button reads OK instead of next.
                    final var more = index + 1 < questionCount;
                    final AlertDialog feedback =
                            new AlertDialog.Builder(
                                            this,
                                            android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle(
                                            getString(
                                                    R.string.child_lock_preview_answer,
                                                    generated.options().get(generated.correct())))
                                    .setMessage(
                                            selection == null
                                                    ? ""
                                                    : selection.explanation())
                                    .setPositiveButton(
                                            more
                                                    ? R.string.child_lock_preview_next
                                                    : android.R.string.ok,
                                            (controller, selectedAnswer) -> {
                                        // Re-checks authorized, resumed and finishing, because the
                                        // feedback button runs later; the next level is nextIndex
                                        // / 2 in mode 2, so index 3 gives level 1.
                                        if (more && authorized && resumed && !isFinishing()) {
                                            final var nextIndex = index + 1;
                                            preview(nextIndex,
                                                            mode == 2
                                                                    ? nextIndex / 2
                                                                    : nextIndex,
                                                            seed);
                                        }
                                    })
                                    .setNegativeButton(R.string.child_lock_preview_close, null)
                                    .create();
                    previewDialog = feedback;
                    feedback.setOnDismissListener(
                            ignored -> {
                                if (previewDialog == feedback) previewDialog = null;
                            });
                    feedback.show();
                },
                null);
        dialog.show();
    }

    /**
     * Rebuilds the whole screen. A left scroll view holds the rows and service buttons, and a
     * right card holds the preview, status texts and the enable button, at widths in a 1.42 to 1
     * ratio. Texts that depend on preferences are left empty here and filled by updateSummary at
     * the end.
     */
    public final void render() {
        // Cleared so row can choose the focus target from this new layout, not a view from a
        // previous render.
        firstChoice = null;
        final var shell = Lunar.page(this);
        Lunar.header(shell);
        final var split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        final var splitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        splitParams.topMargin = dp(18);
        splitParams.bottomMargin = dp(16);
        shell.addView(split, splitParams);
        final var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout.LayoutParams settingsParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.42f);
        settingsParams.setMarginEnd(dp(24));
        split.addView(scroll, settingsParams);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page);
        final var title =
                Lunar.text(this, getString(R.string.child_lock_settings_heading), 32, -14343358, true);
        page.addView(title);
        final var detail =
                Lunar.text(this, getString(R.string.child_lock_settings_intro), 12, -10133125, false);
        final var detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.bottomMargin = dp(14);
        page.addView(detail, detailParams);
        // The default mode 2 selects the third (mixed) button when nothing is stored.
        final var currentMode = state.getInt("mode", 2);
        row(
                R.string.child_lock_mode,
                new String[] {
                    getString(R.string.child_lock_math),
                    getString(R.string.child_lock_words),
                    getString(R.string.child_lock_mixed)
                },
                currentMode,
                value -> state.edit().putInt("mode", value).apply());
        // Six grade labels numbered from 1.
        final var grades = new String[6];
        for (var level = 0; level < grades.length; level++) {
            grades[level] = getString(R.string.child_lock_grade_short, level + 1);
        }
        row(
                R.string.child_lock_difficulty,
                grades,
                Lunar.read(state) - 1,
                value -> state.edit().putInt("grade", value + 1).apply());
        final var durations = new int[] {5, 10, 15, 20};
        final var labels = new String[durations.length];
        // Defaults to index 1 (10 minutes) when the normalized stored minutes match none of 5, 10,
        // 15 and 20.
        var selectedDuration = 1;
        for (var index = 0; index < durations.length; index++) {
            labels[index] = getString(R.string.child_lock_minutes, durations[index]);
            if (durations[index] == Shamsi.minutes(state.getInt("minutes", 10))) {
                selectedDuration = index;
            }
        }
        row(
                R.string.child_lock_interval,
                labels,
                selectedDuration,
                new ChildIntervalSaver(this, durations, 1));
        final var serviceActions = new LinearLayout(this);
        serviceActions.setBaselineAligned(false);
        page.addView(serviceActions);
        final HashSet<String> players = Sky.read(state);
        // Shows the none text when the set is empty, an app count when there are several, and the
        // single app's label otherwise.
        playerButton =
                Lunar.button(
                        this,
                        getString(
                                R.string.child_lock_player,
                                players.isEmpty()
                                        ? getString(R.string.child_lock_player_none)
                                        : players.size() > 1
                                                ? getString(
                                                        R.string.child_lock_app_count,
                                                        players.size())
                                                : appLabel(players.iterator().next())),
                        false);
        playerButton.setTextSize(11);
        playerButton.setMaxLines(2);
        playerButton.setOnClickListener(view -> pickPlayer());
        final LinearLayout.LayoutParams playerActionParams =
                new LinearLayout.LayoutParams(0, dp(43), 1.2f);
        playerActionParams.setMarginEnd(dp(7));
        serviceActions.addView(playerButton, playerActionParams);
        // The text stays empty until updateProtectionStatus fills it, reached through
        // updateSummary at the end of render.
        permissionButton = Lunar.button(this, "", false);
        permissionButton.setTextSize(11);
        permissionButton.setMaxLines(2);
        permissionButton.setOnClickListener(view -> enableTimerService());
        serviceActions.addView(
                permissionButton, new LinearLayout.LayoutParams(0, dp(43), 1));
        final var localAdbNote =
                Lunar.text(this, getString(R.string.child_adb_inline_help), 10, -10133125, false);
        localAdbNote.setPadding(0, dp(7), 0, 0);
        page.addView(localAdbNote);
        final var previewScroll = new ScrollView(this);
        previewScroll.setFillViewport(true);
        previewScroll.setClipToPadding(false);
        previewScroll.setVerticalScrollBarEnabled(false);
        final var preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setPadding(dp(20), dp(20), dp(20), dp(18));
        preview.setBackground(Lunar.raised(this, -3212713, -6174660, 22));
        preview.addView(
                Lunar.text(this, getString(R.string.child_lock_preview), 12, -12229615, true));
        final var previewTitle =
                Lunar.text(this, getString(R.string.child_lock_preview_heading), 28, -14343358, true);
        final var previewTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewTitleParams.topMargin = dp(7);
        previewTitleParams.bottomMargin = dp(9);
        preview.addView(previewTitle, previewTitleParams);
        summary = Lunar.text(this, "", 12, -12626918, false);
        preview.addView(summary);
        protectionStatus = Lunar.text(this, "", 11, -12626918, true);
        protectionStatus.setPadding(0, dp(6), 0, 0);
        preview.addView(protectionStatus);
        difficulty = Lunar.text(this, "", 12, -12626918, false);
        difficulty.setPadding(0, dp(8), 0, 0);
        preview.addView(difficulty);
        final var cards = new ImageView(this);
        cards.setImageResource(R.drawable.child_settings_cards);
        cards.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.addView(cards, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        final var previewButton = Lunar.button(this, getString(R.string.child_lock_preview), true);
        previewButton.setOnClickListener(
                view -> preview(0, 0, new Random().nextLong()));
        final LinearLayout.LayoutParams previewButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(43));
        preview.addView(previewButton, previewButtonParams);
        final var previewNote =
                Lunar.text(this, getString(R.string.child_lock_preview_note), 10, -12229615, false);
        previewNote.setGravity(Gravity.CENTER);
        final var previewNoteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewNoteParams.topMargin = dp(7);
        previewNoteParams.bottomMargin = dp(12);
        preview.addView(previewNote, previewNoteParams);
        enableButton = Lunar.button(this, "", false);
        enableButton.setOnClickListener(
                view -> {
                    // Disabling also removes watched_ms. Enabling with no players opens the picker
                    // instead. A successful enable still shows a warning toast when
                    // ChildWatchService is not connected.
                    if (state.getBoolean("enabled", false)) {
                        state.edit().putBoolean("enabled", false).remove("watched_ms").apply();
                        updateSummary();
                    } else if (Sky.read(state).isEmpty()) {
                        pickPlayer();
                    } else {
                        state.edit().putBoolean("enabled", true).apply();
                        updateSummary();
                        if (!ChildWatchService.isConnected())
                            Toast.makeText(
                                            this,
                                            R.string.child_lock_service_required,
                                            Toast.LENGTH_LONG)
                                    .show();
                    }
                });
        preview.addView(enableButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        previewScroll.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        split.addView(previewScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        final var helpText =
                Lunar.text(this, getString(R.string.child_lock_remote_hint), 11, -10133125, false);
        helpText.setGravity(Gravity.END);
        helpText.setPadding(0, dp(8), 0, 0);
        shell.addView(helpText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(26)));
        // Every focus change posts SharedTask kind 3 to the newly focused view, so it runs after
        // the focus change has finished.
        shell.getViewTreeObserver()
                .addOnGlobalFocusChangeListener(
                        (old, focused) -> {
                            if (focused != null)
                                focused.post(
                                        new SharedTask(focused, 3));
                        });
        setContentView(shell);
        updateSummary();
        // Called after setContentView, so the focus request targets a view already attached to the
        // window.
        if (firstChoice != null) firstChoice.requestFocus();
    }

    /**
     * grade is 1-based: grade 1 reads element 0 of both scope arrays, and a grade beyond either
     * array's length throws.
     */
    public final String gradeScope(final int grade) {
        return getString(
                R.string.child_lock_grade_scope,
                getResources().getStringArray(R.array.child_lock_math_scope)[grade - 1],
                getResources().getStringArray(R.array.child_lock_words_scope)[grade - 1]);
    }

    /**
     * Adds a card to page with a label and one equal-width button per value. current is the index
     * shown as selected, and a click selects only that button, calls save with its index, then
     * refreshes the summary.
     */
    public final void row(
            final int label, final String[] values, final int current, final IntConsumer save) {
        final var card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(9), dp(12), dp(10));
        card.setBackground(Lunar.raised(this, Color.WHITE, -1711657, 15));
        final var cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(9);
        page.addView(card, cardParams);
        card.addView(Lunar.text(this, getString(label), 14, -14343358, true));
        // Only the difficulty row gets the shared-grade hint under its label.
        if (label == R.string.child_lock_difficulty) {
            card.addView(
                    Lunar.text(
                            this,
                            getString(R.string.child_lock_shared_grade_hint),
                            10,
                            -10133125,
                            false));
        }
        final var group = new LinearLayout(this);
        group.setBaselineAligned(false);
        final LinearLayout.LayoutParams groupParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = dp(6);
        card.addView(group, groupParams);
        for (var index = 0; index < values.length; index++) {
            final var choice = index;
            final var choiceButton = Lunar.button(this, values[index], false);
            choiceButton.setTextSize(values.length >= 5 ? 11 : 13);
            choiceButton.setSelected(index == current);
            // Math.max lets a negative current still focus the first mode button, even though no
            // button is shown as selected.
            if (firstChoice == null
                    && label == R.string.child_lock_mode
                    && index == Math.max(0, current))
                firstChoice = choiceButton;
            choiceButton.setOnClickListener(
                    view -> {
                        // Deselects every sibling except the clicked one, so exactly one button
                        // stays selected after a click.
                        for (var optionIndex = 0;
                                optionIndex < group.getChildCount();
                                optionIndex++)
                            group.getChildAt(optionIndex)
                                    .setSelected(group.getChildAt(optionIndex) == choiceButton);
                        save.accept(choice);
                        updateSummary();
                    });
            choiceButton.setMaxLines(2);
            // Large screens get lower choice buttons.
            final var landscape =
                    getResources().getConfiguration().screenHeightDp >= 480
                            && getResources().getConfiguration().screenWidthDp >= 800;
            choiceButton.setMinHeight(dp(landscape ? 33 : 44));
            final LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // No end margin after the last button, so the row ends flush with the card padding.
            if (index != values.length - 1) choiceParams.setMarginEnd(dp(5));
            group.addView(choiceButton, choiceParams);
        }
    }

    /**
     * Asks for the ADB port by hand. While Shamsi.busy is set, it only shows the waiting toast.
     * Otherwise it shows a numeric port field in a dialog stored in serviceDialog, then starts
     * SharedHandoffTask kind 2 on a background thread with the dialog and the field.
     */
    public final void localAdbConsent() {
        if (Shamsi.busy) {
            Toast.makeText(this, R.string.child_adb_waiting, Toast.LENGTH_LONG).show();
            return;
        }
        final var body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(12), dp(24), 0);
        final var help =
                Lunar.text(this, getString(R.string.child_adb_help), 15, -14343358, false);
        body.addView(help);
        final var port = new EditText(this);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setSingleLine(true);
        port.setHint(R.string.child_adb_port);
        body.addView(port, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final AlertDialog dialog =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle(R.string.child_adb_title)
                        .setView(body)
                        .setPositiveButton(R.string.child_adb_connect, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        serviceDialog = dialog;
        // The positive button is rewired after show, so pressing it runs SharedClickListener kind
        // 3 with the port field instead of closing the dialog.
        dialog.setOnShowListener(
                created ->
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(
                                        new SharedClickListener(
                                                this, port, dialog, 3)));
        dialog.show();
        new Thread(
                        new SharedHandoffTask(this, dialog, port, 2),
                        "DaldaNoLocalAdbPort")
                .start();
    }

    public final void enableTimerService() {
        // Returns early during a port read, while busy, or once the service is connected, so
        // repeated clicks start at most one read.
        if (readingAdbPort || Shamsi.busy || ChildWatchService.isConnected()) return;
        // Set before the thread starts so updateProtectionStatus at once shows the working text
        // and disables the button.
        readingAdbPort = true;
        updateProtectionStatus();
        new Thread(
                        () -> {
                            // Shamsi.reportedPort runs on this background thread, and its result
                            // is handed to the UI thread through AdbPortOrProgressTask kind 0.
                            final var detectedPort = Shamsi.reportedPort();
                            runOnUiThread(
                                    new AdbPortOrProgressTask(
                                            this, detectedPort, 0));
                        },
                        "DaldaNoLocalAdbPort")
                .start();
    }

    public final void startLocalAdb(final int port) {
        // Locking on Shamsi.class makes checking and setting busy one step for all code holding
        // the same lock, so only one local ADB thread starts; if busy, only the status refreshes.
        synchronized (Shamsi.class) {
            if (!Shamsi.busy) {
                Shamsi.busy = true;
                final Context context = getApplicationContext();
                new Thread(
                                new LocalAdbOrFocusTask(
                                        port, context, this),
                                "DaldaNoChildLocalAdb")
                        .start();
            }
        }
        // Runs in every case, so the button switches to the working state as soon as busy is set.
        updateProtectionStatus();
    }

    public final void updateProtectionStatus() {
        // Null until the first render, so calls arriving earlier do nothing.
        if (protectionStatus == null) return;
        // A port read in progress counts as busy, as does Shamsi.busy.
        final var busy = Shamsi.busy || readingAdbPort;
        final var connected = ChildWatchService.isConnected();
        if (permissionButton != null) {
            // Connected takes precedence over busy, and the button is enabled only when neither
            // applies.
            final var buttonText =
                    connected
                            ? R.string.child_adb_button_enabled
                            : busy
                                    ? R.string.child_adb_button_working
                                    : R.string.child_adb_button_enable;
            // Text is compared before setting, so repeated calls leave an unchanged label alone.
            if (!getString(buttonText).contentEquals(permissionButton.getText()))
                permissionButton.setText(buttonText);
            permissionButton.setEnabled(!connected && !busy);
        }
        final var status =
                busy
                        ? R.string.child_adb_waiting
                        : !connected
                                ? R.string.child_service_disconnected
                                : state.getBoolean("enabled", false)
                                        ? R.string.child_service_active
                                        : R.string.child_service_ready;
        if (!getString(status).contentEquals(protectionStatus.getText()))
            protectionStatus.setText(status);
    }

    public final void updateSummary() {
        // Null until the first render; every text view updated below is created there.
        if (summary == null) return;
        final var mode = state.getInt("mode", 2);
        // Mode 0 maps to math, 1 to words, and any other value to mixed, matching the default of
        // 2.
        final int label =
                mode == 0
                        ? R.string.child_lock_math
                        : mode == 1
                                ? R.string.child_lock_words
                                : R.string.child_lock_mixed;
        summary.setText(
                getString(
                        R.string.child_lock_settings_summary,
                        getString(label),
                        Lunar.read(state),
                        getString(
                                R.string.child_lock_minutes,
                                Shamsi.minutes(state.getInt("minutes", 10)))));
        difficulty.setText(gradeScope(Lunar.read(state)) + '\n' + getString(R.string.child_lock_grade_reference));
        enableButton.setText(
                state.getBoolean("enabled", false)
                        ? R.string.child_lock_disable
                        : R.string.child_lock_enable);
        updateProtectionStatus();
    }

    public final int dp(final int value) {
        // Rounds to the nearest pixel; at density 1.5, dp(43) gives 64.5, which rounds to 65.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
