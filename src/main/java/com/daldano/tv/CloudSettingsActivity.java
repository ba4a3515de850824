/*
 * Shows a modal update dialog over a dimmed backdrop. From it the user can check the cloud for a
 * newer build, download it and hand the verified package to the system installer. check() fetches
 * metadata on the TvCloud.IO executor, then posts back to the UI thread to swap the primary
 * button's label and click handler in turn: check, then upgrade, then install. The mandatory flag
 * hides the Later button and blocks dismissal. checking() and message() bracket each background
 * step, disabling and re-enabling the primary button while steering D-pad focus back to a usable
 * action.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class CloudSettingsActivity extends Activity {

    /**
     * When true, the user cannot leave: Later is hidden, backdrop taps are ignored and Back shows
     * a toast instead of finishing.
     */
    public boolean mandatory;
    /**
     * Set by checking() so that message() knows to move focus back to an action once the disabled
     * primary button is enabled again.
     */
    public boolean restoreUpdateFocus;
    public Button later;
    public Button check;
    public TextView status;
    public ProgressBar progress;
    /**
     * Package file returned by Sky.verified in install(), from which the FileProvider URI is
     * built.
     */
    public File verified;

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context here lets LauncherLocale supply the configuration before any
        // resources are resolved.
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0x88080b10);
        // Tapping the dimmed area outside the card dismisses the dialog only when the update is
        // optional.
        overlay.setOnClickListener(ignored -> {
            if (!mandatory) finish();
        });
        overlay.setFocusable(false);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(30), dp(26), dp(30), dp(24));
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(surface(0xf21c2129, 0x40ffffff, 1, 24));
        card.setElevation(dp(16));
        // The empty listener consumes taps on the card, so they never fall through to the backdrop
        // and close the dialog.
        card.setOnClickListener(ignored -> {
        });
        card.setFocusable(false);

        // The card is capped at 550 by 340 dp but shrinks to keep 24 dp side and 20 dp top and
        // bottom margins. For example, a 960 dp wide screen gets 550 dp, while a 500 dp wide one
        // gets 452 dp.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(Math.min(dp(550),
                getResources().getDisplayMetrics().widthPixels - dp(48)), Math.min(dp(340),
                getResources().getDisplayMetrics().heightPixels - dp(40)), Gravity.CENTER);
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        // The scroll view itself takes no focus, so D-pad focus goes straight to the buttons
        // inside it.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        scroll.setFillViewport(true);
        scroll.addView(card);
        overlay.addView(scroll, scrollParams);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        SpannableString logo = new SpannableString("DaldaNo");
        // Colours characters 3 and 4 of the logo in the accent blue; the end index 5 is exclusive.
        logo.setSpan(new ForegroundColorSpan(0xff64c7f5), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView heading = text("", 24, 0xfff5f5f7);
        heading.setText(logo);
        heading.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Width 0 with weight 1 lets the heading take the rest of the row, which pushes the
        // version label to the right edge.
        top.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(text(getString(R.string.cloud_current_version, "3.7.12"), 13, 0xffaeb7c4));
        card.addView(top);

        TextView title = text(getString(R.string.cloud_update_title), 27, 0xfff5f5f7);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(24);
        card.addView(title, titleParams);

        status = text(getString(R.string.cloud_update_intro), 16, 0xffbec8d6);
        // The minimum height keeps the card from jumping when the status text changes between one
        // and two lines.
        status.setMinHeight(dp(64));
        status.setPadding(0, dp(10), 0, dp(12));
        card.addView(status);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(0xff64c7f5));
        progress.setVisibility(View.GONE);
        card.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));

        LinearLayout actions = new LinearLayout(this);
        actions.setClipChildren(false);
        actions.setClipToPadding(false);
        actions.setGravity(Gravity.END);
        actions.setPadding(0, dp(18), 0, dp(20));
        later = action(R.string.cloud_later, false);
        later.setOnClickListener(ignored -> finish());
        actions.addView(later, new LinearLayout.LayoutParams(dp(150), dp(48)));
        check = action(R.string.cloud_check_update, true);
        // Weight 1 makes the primary button fill whatever width the 150 dp Later button leaves.
        // When Later is gone, it takes the whole row.
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        checkParams.leftMargin = dp(14);
        actions.addView(check, checkParams);
        card.addView(actions);

        // The initial mandatory state comes from TvCloud.required before any network call, so a
        // previously recorded forced update blocks dismissal at once.
        mandatory(TvCloud.required(this));
        check.setOnClickListener(ignored -> check());
        setContentView(overlay);
        check.requestFocus();
        // 34 is the version code of this build
        if (getSharedPreferences("daldano-cloud", MODE_PRIVATE).getLong("pendingVersion", 0)
                > 34L) {
            // A stored pendingVersion newer than this build means a package was already
            // downloaded, so the primary button goes straight to install(). Otherwise a true
            // "check" extra on the launching intent starts a check automatically.
            check.setText(R.string.cloud_install);
            check.setOnClickListener(ignored -> install());
        } else if (getIntent().getBooleanExtra("check", false)) check();
    }

    /**
     * The background switches to a brighter shape with a 2 dp light outline when focused, and a
     * dimmer one with a 1 dp outline otherwise. primary selects the blue palette instead of the
     * grey one.
     */
    public final Button action(int label, boolean primary) {
        Button output = new Button(this);
        output.setFocusableInTouchMode(true);
        output.setText(label);
        output.setTextSize(15);
        output.setAllCaps(false);
        output.setTextColor(0xfff5f5f7);
        output.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        StateListDrawable background = new StateListDrawable();
        // The focused state must be added before the empty state set, because StateListDrawable
        // picks the first matching entry and an empty set matches every state.
        background.addState(new int[]{android.R.attr.state_focused},
                surface(primary ? 0xff168fe5 : 0xff424750, 0xfff5f5f7, 2, 12));
        background.addState(new int[0],
                surface(primary ? 0xff117abf : 0xff2d323b, 0x33ffffff, 1, 12));
        output.setBackground(background);
        output.setPadding(dp(20), 0, dp(20), 0);
        // A focused button grows by 2.5% over 120 ms and shrinks back when it loses focus.
        output.setOnFocusChangeListener((view, focus) -> view.animate()
                .scaleX(focus ? 1.025f : 1).scaleY(focus ? 1.025f : 1)
                .setDuration(120).start());
        return output;
    }

    /**
     * corner and strokeDp are in dp and converted here; fill and stroke are ARGB colours.
     */
    public final GradientDrawable surface(int fill, int stroke, int strokeDp, int corner) {
        GradientDrawable output = new GradientDrawable();
        output.setColor(fill);
        output.setCornerRadius(dp(corner));
        output.setStroke(dp(strokeDp), stroke);
        return output;
    }

    /**
     * size is in scaled pixels, the unit the one-argument setTextSize uses.
     */
    public final TextView text(String value, int size, int color) {
        TextView output = new TextView(this);
        output.setText(value);
        output.setTextSize(size);
        output.setTextColor(color);
        return output;
    }

    /**
     * Keeps the mandatory field and the visibility of Later in step; every change to the flag goes
     * through here.
     */
    public final void mandatory(boolean value) {
        mandatory = value;
        later.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches update metadata off the UI thread and records it with TvCloud.remember before
     * deciding anything.
     */
    public final void check() {
        checking(R.string.cloud_checking);
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        TvCloud.IO.execute(() -> {
            try {
                JSONObject json = TvCloud.json();
                TvCloud.remember(CloudSettingsActivity.this, json);
                // getLong and getString throw on a missing key, which lands in the outer catch and
                // reports failure.
                long version = json.getLong("versionCode");
                long allowed = json.optLong("minSupportedVersionCode", 0);
                // Lunar.required combines the remote version, the minimum supported version (0
                // when absent) and forceUpdate into the mandatory flag.
                boolean required = Lunar.required(
                        version, allowed, json.optBoolean("forceUpdate", false));
                // At or below this build's version nothing is newer, so any stored requiredVersion
                // is cleared and the dialog becomes optional.
                if (version <= 34L) {
                    getSharedPreferences("daldano-cloud", MODE_PRIVATE)
                            .edit().putLong("requiredVersion", 0).apply();
                    runOnUiThread(() -> {
                        mandatory(false);
                        message(R.string.cloud_latest);
                    });
                    return;
                }
                String url = json.getString("url");
                String hash = json.getString("sha256");
                // Metadata whose URL lacks the release prefix TvCloud accepts, or whose hash is not
                // exactly 64 hex digits, is rejected and reported as a failure.
                if (!url.startsWith("https://api.x.example/tv/releases/")
                        || !hash.matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid update");
                runOnUiThread(() -> {
                    // The activity may have closed while the request ran; in that case preferences
                    // and views are left alone.
                    if (isFinishing() || isDestroyed()) return;
                    // requiredVersion holds the offered version only when the update is forced,
                    // and 0 otherwise.
                    getSharedPreferences("daldano-cloud", MODE_PRIVATE)
                            .edit().putLong("requiredVersion", required ? version : 0)
                            .apply();
                    mandatory(required);
                    message(R.string.cloud_update_available);
                    // Falls back to the numeric version code when versionName is absent.
                    String note = json.optString("versionName", Long.toString(version));
                    status.setText((required ? getString(R.string.cloud_required) + "\n" : "")
                            + getString(R.string.cloud_version_ready, note));
                    check.setText(R.string.cloud_upgrade_now);
                    // Replaces the click handler so the next press downloads instead of checking
                    // again. url, hash and version are captured from this response.
                    check.setOnClickListener(view -> {
                        checking(R.string.cloud_downloading);
                        progress.setIndeterminate(true);
                        progress.setVisibility(View.VISIBLE);
                        // The download reports back on the UI thread: install once it is verified,
                        // or a reset of the primary button to start a fresh check on any failure.
                        TvCloud.IO.execute(new BackgroundTask(CloudSettingsActivity.this, url, hash, version));
                    });
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    // On failure the mandatory state is recomputed from stored data rather than
                    // left as the check found it.
                    mandatory(TvCloud.required(CloudSettingsActivity.this));
                    message(R.string.cloud_failed);
                });
            }
        });
    }

    public final void checking(int value) {
        // Focus should return to the primary button if it has focus or if Later does not.
        // Disabling a focused button would otherwise leave focus stranded.
        restoreUpdateFocus = check.hasFocus() || !later.hasFocus();
        check.setEnabled(false);
        status.setText(value);
        // With check now disabled, focusAction moves focus to Later when it is visible.
        focusAction();
    }

    public final void message(int value) {
        // Returns early on a closing activity so no views are touched.
        if (isFinishing() || isDestroyed()) return;
        status.setText(value);
        progress.setVisibility(View.GONE);
        check.setEnabled(true);
        // Moves focus to an action when checking() asked for it, or when neither button currently
        // holds focus.
        if (restoreUpdateFocus || !check.hasFocus() && !later.hasFocus()) focusAction();
        restoreUpdateFocus = false;
    }

    /**
     * Needs the install-unknown-apps permission. Without it, this opens that settings screen and
     * leaves the primary button set to retry install().
     */
    public final void install() {
        try {
            verified = Sky.verified(this);
            if (!getPackageManager().canRequestPackageInstalls()) {
                message(R.string.cloud_install_permission);
                check.setText(R.string.cloud_install);
                check.setOnClickListener(ignored -> install());
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            // The FileProvider authority is the package name plus ".updates". The read-grant flag
            // lets the installer open the file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", verified);
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            message(R.string.cloud_install_confirm);
        } catch (Exception ignored) {
            // Any failure, including one from Sky.verified, drops the pending download record.
            // onCreate then no longer offers install, and the user starts over with a check.
            getSharedPreferences("daldano-cloud", MODE_PRIVATE).edit()
                    .remove("pendingHash").remove("pendingVersion").apply();
            message(R.string.cloud_failed);
            check.setText(R.string.cloud_check_update);
            check.setOnClickListener(ignored2 -> check());
        }
    }

    public final int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(24) gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The null test guards against a call before the buttons exist. Otherwise focus returns to
        // an action whenever the window regains focus with neither button focused.
        if (focused && check != null && !check.hasFocus()
                && !later.hasFocus()) focusAction();
    }

    /**
     * Prefers the primary button when it is visible and enabled, else Later when visible; if
     * neither qualifies, focus is left where it is.
     */
    public final void focusAction() {
        if (check.getVisibility() == View.VISIBLE && check.isEnabled()) {
            check.requestFocus();
        } else if (later.getVisibility() == View.VISIBLE) later.requestFocus();
    }

    @Override
    public final void onBackPressed() {
        // A stale mandatory flag is cleared when TvCloud.required no longer reports a requirement,
        // so Back can close the dialog.
        if (mandatory && !TvCloud.required(this)) mandatory(false);
        if (mandatory) Toast.makeText(this, R.string.cloud_required,
                Toast.LENGTH_SHORT).show();
        else super.onBackPressed();
    }
}
