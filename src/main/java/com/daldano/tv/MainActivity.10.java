package com.daldano.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Home-screen activity that fills the header: greeting or app name, optional Shamsi and lunar
 * dates, clock visibility and the inputs button.
 */
public class MainActivity extends Activity implements AppAdapter.TileListener {

  public TextView greeting;
  public TextView shamsiDate;
  public TextView lunarDate;
  public View clockBlock;
  public View btnInputs;
  // Animated signal indicator on the inputs button; runs while an HDMI input is connected.
  public InputSignalDrawable inputSignal;
  public boolean headerResumed; // animate only while resumed
  public boolean reducedMotion;
  // Compact header: app name only.
  public boolean compactHeaderIcons;
  public boolean coocaaSources;
  public String sourcePanelService;
  public boolean festive;

  public final Handler handler;
  public final Runnable clockCheck;
  public boolean showInputsPill = true;
  public String greetingName = "";
  public Festival festival = Festival.NONE;
  public List<Cards.Card> cards = Collections.emptyList();
  public int greetingColor;
  public boolean lunar;
  public int lunarOffset;
  public boolean shamsi;

  /**
   * A row whose tag is not a String, or matches no card's pkg, gets empty state text. With
   * duplicate pkgs the first card wins.
   */
  public final void updateCardStates(LinearLayout layout) {
    List<?> shown = Cards.shown(cards);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View row = layout.getChildAt(i);
      // Rows are tagged with the package of the card they show.
      Cards.Card card = null;
      if (row.getTag() instanceof String) {
        String pkg = (String) row.getTag();
        for (Cards.Card c : cards) {
          if (c.pkg.equals(pkg)) {
            card = c;
            break;
          }
        }
      }
      TextView stateView = (TextView) row.findViewById(R.id.state);
      String state;
      if (card == null) {
        state = "";
      } else {
        // The cases depend on the declaration order of the card state enum, so reordering its
        // constants changes every label.
        switch (card.state.ordinal()) {
          case 1:
            state = getString(R.string.card_state_new_key);
            break;
          case 2:
            state = getString(R.string.card_state_new_label);
            break;
          case 3:
            // A card in this state is "shown" only if Cards.shown(cards) kept it, otherwise it is
            // over the limit.
            state = getString(shown.contains(card)
                ? R.string.card_state_shown : R.string.card_state_over_limit);
            break;
          case 4:
            state = getString(R.string.card_state_hidden);
            break;
          default:
            state = getString(R.string.card_state_new);
            break;
        }
      }
      stateView.setText(state);
    }
  }

  public final void updateClockVisibility() {
    // Hide the clock until the system time looks set; check again every second.
    boolean timeKnown = System.currentTimeMillis() >= 1735689600000L;
    clockBlock.setVisibility(timeKnown ? View.VISIBLE : View.INVISIBLE);
    // Drop any pending check first so repeated calls never stack several one-second callbacks.
    handler.removeCallbacks(clockCheck);
    if (timeKnown) {
      updateGreeting();
    } else {
      handler.postDelayed(clockCheck, 1000);
    }
  }

  public final void updateGreeting() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    Locale locale = getResources().getConfiguration().getLocales().get(0);
    String lang = locale.getLanguage();
    String country = locale.getCountry();
    int g;
    // Java may report Indonesian under the legacy code "in", so both codes are checked.
    if ("in".equals(lang) || "id".equals(lang)) {
      g = hour < 10
              ? R.string.good_morning
              : hour < 15
                  ? R.string.good_afternoon
                  : hour < 18 ? R.string.good_evening : R.string.good_night;
    } else if (("es".equals(lang) && "ES".equals(country))
        || "ca".equals(lang)) {
      // For example, 21:30 gives good_night here but good_evening in the default branch (hour <
      // 22).
      g = hour < 6
              ? R.string.good_night
              : hour < 12
                  ? R.string.good_morning
                  : hour < 21 ? R.string.good_afternoon : R.string.good_night;
    } else if ("da".equals(lang)) {
      // good_forenoon covers only hour 11.
      g = hour < 5
              ? R.string.good_night
              : hour < 11
                  ? R.string.good_morning
                  : hour < 12
                      ? R.string.good_forenoon
                      : hour < 18 ? R.string.good_afternoon
                              : hour < 22 ? R.string.good_evening
                                          : R.string.good_night;
    } else {
      g = hour < 5
              ? R.string.good_night
              : hour < 12
                  ? R.string.good_morning
                  : hour < 17
                      ? R.string.good_afternoon
                      : hour < 22 ? R.string.good_evening : R.string.good_night;
    }
    // Festive greeting replaces the normal line entirely (never appended).
    String festiveLine = "";
    if (festive) {
      Resources res = getResources();
      // A non-empty festival.greeting takes priority. Any other festival with an empty greeting
      // leaves festiveLine empty and falls back to the normal greeting.
      if (!festival.greeting.isEmpty()) {
        festiveLine = festival.greeting;
      } else if (festival.name.equals("dussehra")) {
        festiveLine = res.getString(R.string.festival_dussehra_greeting);
      } else if (festival.name.equals("diwali")) {
        festiveLine = res.getString(R.string.festival_diwali_greeting);
      }
    }
    // Compact header: the app name only, with "TV" in the accent blue.
    boolean compact =
        getResources().getBoolean(R.bool.compact_header_icons);
    // Compact mode ignores both the festive line and greetingName.
    if (compact) {
      SpannableString s = new SpannableString("DaldaNo");
      // Characters 3 to 5 of "DaldaNo" are "TV".
      s.setSpan(new ForegroundColorSpan(0xFF69B9F0), 3, 5,
          android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      greeting.setAllCaps(false);
      greeting.setLetterSpacing(-0.035f);
      greeting.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      greeting.setTextSize(26.4f);
      greeting.setTextColor(0xFFF5F5F7);
      greeting.setText(s);
      greeting.setContentDescription("DaldaNo");
    } else {
      if (!festiveLine.isEmpty()) {
        greeting.setText(festiveLine);
        // Tint the line in the festival accent, 25% toward white.
        // `accent == 0` means "no override" → a default amber.
        int a = festival.accent == 0 ? 0xFFFFB23C : festival.accent;
        // The accent's alpha is dropped and the tint is always opaque. For example, amber
        // 0xFFFFB23C gives r 255, g 178 + 19 = 197 and b 60 + 48 = 108, so the tint is 0xFFFFC56C.
        int r = (a >> 16) & 0xFF;
        int gr = (a >> 8) & 0xFF;
        int b = a & 0xFF;
        int tint = 0xFF000000
            | ((r + (int) ((255 - r) * 0.25f)) << 16)
            | ((gr + (int) ((255 - gr) * 0.25f)) << 8)
            | (b + (int) ((255 - b) * 0.25f));
        greeting.setTextColor(tint);
      } else {
        greeting.setText(
            greetingName.isEmpty() ? getString(g)
                                   : getString(R.string.greeting_with_name,
                                        getString(g), greetingName));
        greeting.setTextColor(greetingColor);
      }
    }
    if (shamsi) {
      // Gregorian → Solar Hijri (Jalali) date.
      Resources res = getResources();
      Calendar c = Calendar.getInstance();
      int gy = c.get(Calendar.YEAR);
      int gm = c.get(Calendar.MONTH); // 0-based
      int gd = c.get(Calendar.DAY_OF_MONTH);
      int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
      // From March on, this year's leap day is already past, so leap days are counted up to gy +
      // 1.
      int gy2 = gm + 1 > 2 ? gy + 1 : gy;
      int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100
          + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm];
      int jy = -1595 + 33 * (days / 12053);
      days %= 12053;
      jy += 4 * (days / 1461);
      days %= 1461;
      if (days > 365) {
        jy += (days - 1) / 365;
        days = (days - 1) % 365;
      }
      int jm;
      int jd;
      // days is 0-based within the year. The first six months have 31 days (6 × 31 = 186) and the
      // rest have 30. For example, days 186 gives month 7, day 1.
      if (days < 186) {
        jm = 1 + days / 31;
        jd = 1 + days % 31;
      } else {
        jm = 7 + (days - 186) / 30;
        jd = 1 + (days - 186) % 30;
      }
      shamsiDate.setText(jd + " " + res.getString(Shamsi.MONTHS[jm - 1]) + " " + jy);
    }
    if (lunar) {
      // Gregorian → lunisolar date in the configured time zone offset.
      Resources res = getResources();
      Calendar c = Calendar.getInstance();
      int dd = c.get(Calendar.DAY_OF_MONTH);
      int mm = c.get(Calendar.MONTH) + 1;
      int yy = c.get(Calendar.YEAR);
      double tz = lunarOffset;
      long dayNumber = Lunar.jdFromDate(dd, mm, yy);
      // k is an estimated new-moon index. The loop steps back until the new moon falls on or
      // before today, so monthStart begins the current lunar month.
      int k = (int) Math.floor((dayNumber - 2415021.076998695) / 29.530588853) + 1;
      long monthStart = Lunar.newMoonDay(k, tz);
      while (monthStart > dayNumber) {
        k--;
        monthStart = Lunar.newMoonDay(k, tz);
      }
      long a11 = Lunar.lunarMonth11(yy, tz);
      long b11;
      // a11 and b11 bracket monthStart with the month-11 starts on either side of it.
      if (a11 >= monthStart) {
        b11 = a11;
        a11 = Lunar.lunarMonth11(yy - 1, tz);
      } else {
        yy++;
        b11 = Lunar.lunarMonth11(yy, tz);
      }
      int lunarDay = (int) (dayNumber - monthStart + 1L);
      int diff = (int) Math.floor((monthStart - a11) / 29.0);
      int lunarMonth = diff + 11;
      int leap = 0;
      // More than 365 days between the two month-11 starts means 13 months, one of them a leap
      // month.
      if (b11 - a11 > 365L) {
        // Leap year: find the month without a change of solar term.
        int k11 = (int) Math.floor((a11 - 2415021.076998695) / 29.530588853 + 0.5);
        int last = Lunar.sunLongitude(Lunar.newMoonDay(k11 + 1, tz), tz);
        int leapOffset = 1;
        while (true) {
          int next = leapOffset + 1;
          int arc = Lunar.sunLongitude(Lunar.newMoonDay(k11 + next, tz), tz);
          // The cap at 14 ends the search even when no repeated longitude is found.
          if (arc == last || next >= 14) {
            break;
          }
          last = arc;
          leapOffset = next;
        }
        // Months from the leap month on are numbered one lower, and the leap month repeats the
        // previous number.
        if (diff >= leapOffset) {
          lunarMonth = diff + 10;
          if (diff == leapOffset) {
            leap = 1;
          }
        }
      }
      if (lunarMonth > 12) {
        lunarMonth -= 12;
      }
      // Months 11 and 12 seen early in the span still belong to the previous year.
      int lunarYear = lunarMonth >= 11 && diff < 4 ? yy - 1 : yy;
      String month = leap == 1
          ? res.getString(R.string.lunar_month_leap, lunarMonth)
          : String.valueOf(lunarMonth);
      String year = res.getString(R.string.lunar_year,
          res.getStringArray(R.array.lunar_stems)[Math.floorMod(lunarYear + 6, 10)],
          res.getStringArray(R.array.lunar_branches)[Math.floorMod(lunarYear + 8, 12)]);
      lunarDate.setText(res.getString(R.string.lunar_date_format, lunarDay, month, year));
    }
  }

  public final void updateInputsButton() {
    boolean show = liveTvIntent() != null || !sourcePanelService.isEmpty()
        || (coocaaSources && !CoocaaSources.list(this).isEmpty());
    // "Connected" = a visible HDMI passthrough input reporting INPUT_STATE_CONNECTED.
    boolean connected = false;
    TvInputManager tim = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
    if (tim != null) {
      try {
        for (TvInputInfo in : tim.getTvInputList()) {
          // Any visible passthrough input makes the button eligible, even while disconnected.
          if (!in.isPassthroughInput() || in.isHidden(this)) {
            continue;
          }
          show = true;
          if (in.getType() == TvInputInfo.TYPE_HDMI
              && tim.getInputState(in.getId())
                  == TvInputManager.INPUT_STATE_CONNECTED) {
            connected = true;
          }
        }
      } catch (RuntimeException ignored) {
        // keep current visibility/state if the platform call fails; never crash
      }
    }
    // Compact header: the button shows only while an HDMI input is connected; otherwise it
    // shows whenever any input source exists.
    boolean chipVisible = compactHeaderIcons ? connected : show;
    // With showInputsPill false the button is always gone.
    boolean pill = showInputsPill;
    btnInputs.setVisibility(
        (pill && chipVisible) ? View.VISIBLE : View.GONE);
    positionPondButtons();
    btnInputs.setContentDescription(
        getString(compactHeaderIcons ? R.string.hdmi_connected : R.string.inputs)); // a11y: state
    if (inputSignal != null) {
      // The animation runs only while resumed, with reduced motion off and system animators
      // enabled.
      boolean activeHdmi = pill && connected && headerResumed && !reducedMotion
          && ValueAnimator.areAnimatorsEnabled();
      if (activeHdmi) {
        // The isStarted check keeps repeated calls from restarting the animation mid-cycle.
        if (!inputSignal.animator.isStarted()) {
          inputSignal.animator.start();
        }
      } else {
        inputSignal.animator.cancel();
        inputSignal.phase = 0f;
        inputSignal.invalidateSelf(); // one steady frame
      }
    }
  }

}
