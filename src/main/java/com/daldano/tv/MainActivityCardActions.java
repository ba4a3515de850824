/*
 * Builds the home screen's two card views from the activity's card list: a prompt that asks about
 * one pending card, and a drop-down list of every card. Both are CardFeature.Step implementations
 * that read MainActivity state (cards, root, density) and return null from run(). The prompt's
 * clicks, Back, dismiss and keys go to separate listener classes, and click and cancel share one
 * decision guard. In the list, each row gets a SharedClickListener, and the activity fills in row
 * states once all rows exist. When R.bool.rtl_menu_bar is set, both views lay out right to left
 * and swap the order of some children.
 */
package com.daldano.tv;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MainActivityCardActions {
    private MainActivityCardActions() {}

    /** Shows the prompt for the pending card (states 1-3) whose package
     *  name sorts first. Escape counts as Keep. */
    static final class FirstCard implements CardFeature.Step {
        private final MainActivity activity;

        FirstCard(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public Object run() {
            MainActivity a = activity;
            Cards.Card card = null;
            // Keeps the pending card (state 1, 2 or 3) with the smallest package name. For
            // example, pending "b.x" then "a.y" gives "a.y". A later card whose package name is
            // equal is skipped by the >= 0 test, so on a tie the earlier card in list order wins.
            // Cards in any other state are ignored, and if none are pending no dialog is shown.
            for (Cards.Card other : a.cards) {
                int state = other.state;
                if (state != 1 && state != 2 && state != 3
                        || card != null && other.pkg.compareTo(card.pkg) >= 0) {
                    continue;
                }
                card = other;
            }
            if (card != null) {
                View body = a.getLayoutInflater().inflate(R.layout.dialog_card_prompt, a.root, false);
                boolean hebrew = a.getResources().getBoolean(R.bool.rtl_menu_bar);
                if (hebrew) body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                ((TextView) body.findViewById(R.id.title)).setText(
                        a.getString(R.string.card_prompt_title, card.appLabel));
                ((TextView) body.findViewById(R.id.body)).setText(card.state == 2
                        ? a.getString(R.string.card_prompt_resigned, card.appLabel)
                        : card.state == 3
                        ? a.getString(R.string.card_prompt_relabelled, card.appLabel)
                        : a.getString(R.string.card_prompt_body, card.appLabel));
                TextView names = body.findViewById(R.id.names);
                // Both labels are compared after Cards.fold, so labels that differ only in what
                // fold removes count as the same name.
                if (Cards.fold(card.label).equals(Cards.fold(card.appLabel))) {
                    names.setVisibility(View.GONE); // unchanged: one name, not two
                } else {
                    names.setText(a.getString(R.string.card_prompt_names,
                            card.label, card.appLabel));
                }
                // Only the first twelve digest characters, in groups of three.
                String prefix = card.digest.length() >= 12
                        ? card.digest.substring(0, 12) : card.digest;
                ((TextView) body.findViewById(R.id.identity)).setText(
                        a.getString(R.string.card_prompt_identity,
                                card.pkg, Cards.grouped(prefix, 3)));
                TextView btnKeep = body.findViewById(R.id.btnKeep);
                TextView btnShow = body.findViewById(R.id.btnShow);
                // Mirrored layout: re-add the buttons in swapped order and pin
                // the horizontal focus chain between them.
                if (hebrew) {
                    // The cast needs the buttons' parent to be a LinearLayout. Both buttons are
                    // removed and re-added, so the row ends up holding only these two.
                    LinearLayout row = (LinearLayout) btnKeep.getParent();
                    row.removeAllViews();
                    row.addView(btnShow);
                    row.addView(btnKeep);
                    // In the swapped row Show sits left of Keep. Each button names itself for its
                    // outer direction, so pressing past either edge keeps focus where it is.
                    btnKeep.setNextFocusLeftId(R.id.btnShow);
                    btnKeep.setNextFocusRightId(R.id.btnKeep);
                    btnShow.setNextFocusLeftId(R.id.btnShow);
                    btnShow.setNextFocusRightId(R.id.btnKeep);
                }
                Dialog prompt = new Dialog(a);
                prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
                prompt.setContentView(body);
                // A touch outside does not cancel, so Back is the only way to cancel and it goes
                // through the Keep path below.
                prompt.setCanceledOnTouchOutside(false);
                Window win = prompt.getWindow();
                if (win != null) {
                    // A colour of 0 is fully transparent, so only the inflated layout's own
                    // background shows.
                    win.setBackgroundDrawable(new ColorDrawable(0));
                    // The width is 440dp converted to pixels. At a density of 1.5 that is 660 px.
                    // The height follows the content.
                    win.setLayout((int) (440 * a.density), ViewGroup.LayoutParams.WRAP_CONTENT);
                    win.setDimAmount(0.6f);
                }
                // Show or Keep records the decision in cards.json and reloads the tiles. The
                // one-element array is the guard click and cancel share, so a card is decided
                // only once.
                CardDecisionClickListener finish = new CardDecisionClickListener(a, new boolean[1], prompt, card);
                btnKeep.setOnClickListener(finish);
                btnShow.setOnClickListener(finish);
                // Cancelling (Back) is handled as Keep.
                prompt.setOnCancelListener(new CardDecisionCancelListener(finish, btnKeep));
                prompt.setOnDismissListener(new ActivityDismissListener(a, prompt, 0));
                // Vertical arrows are swallowed; the outer edge of each button
                // is a dead end, and which edge is outer flips with the row.
                View.OnKeyListener walk = new CardKeyListener(hebrew);
                btnKeep.setOnKeyListener(walk);
                btnShow.setOnKeyListener(walk);
                // The open prompt is kept on the activity.
                a.cardPrompt = prompt;
                prompt.show();
                // Keep takes focus first, so an immediate OK press keeps the card.
                btnKeep.requestFocus();
            }
            return null;
        }
    }

    /** Drops the list of all cards below the settings button. */
    static final class ShowCards implements CardFeature.Step {
        private final MainActivity activity;

        ShowCards(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public Object run() {
            MainActivity a = activity;
            View anchor = a.findViewById(R.id.btnSettings);
            View content = a.getLayoutInflater().inflate(R.layout.popup_cards, a.root, false);
            boolean rtl = a.getResources().getBoolean(R.bool.rtl_menu_bar);
            if (rtl) content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            LinearLayout rows = content.findViewById(R.id.rows);
            PopupWindow popup = a.glassPopup(content, (int) (a.density * 400f));
            // Sorting a copy leaves the order of a.cards, which FirstCard walks, untouched.
            List<Cards.Card> sorted = new ArrayList<>(a.cards);
            // Rows are ordered by folded label using String.compareTo, so the order is by
            // character code and not by locale.
            Collections.sort(sorted, (x, y) -> Cards.fold(x.label).compareTo(Cards.fold(y.label)));
            for (Cards.Card card : sorted) {
                View row = a.getLayoutInflater().inflate(R.layout.item_card_row, rows, false);
                // Each row carries its package name as its tag.
                row.setTag(card.pkg);
                TextView title = row.findViewById(R.id.title);
                title.setText(card.label);
                if (rtl) {
                    // The state marker moves to the start of the line.
                    ViewGroup line = (LinearLayout) row.findViewById(R.id.title).getParent();
                    View state = row.findViewById(R.id.state);
                    line.removeView(state);
                    line.addView(state, 0);
                }
                TextView app = row.findViewById(R.id.app);
                if (Cards.fold(card.label).equals(Cards.fold(card.appLabel))) {
                    app.setVisibility(View.GONE);
                } else {
                    app.setText(a.getString(R.string.card_app_name, card.appLabel));
                }
                String pkg = card.pkg;
                ((TextView) row.findViewById(R.id.pkg)).setText(pkg);
                ((TextView) row.findViewById(R.id.digest)).setText(Cards.grouped(card.digest, 8));
                // Each toggle (DecideCardStep) refreshes every row's state, not only the clicked one.
                row.setOnClickListener(new SharedClickListener(a, pkg, rows));
                rows.addView(row);
            }
            // States are filled in only after every row has been added.
            a.updateCardStates(rows);
            // Measuring with unspecified specs gives the content's natural height, which caps the
            // popup height below.
            content.measure(0, 0);
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            // Room left below the anchor, but never less than 120dp.
            int below = a.root.getHeight() - (anchor.getHeight() + location[1]) - (int) (a.density * 34f);
            popup.setHeight(Math.min(content.getMeasuredHeight(),
                    Math.max(below, (int) (a.density * 120f))));
            a.dropIn(popup, content, anchor, rtl ? Gravity.START : Gravity.END);
            // Focus starts on the first row, which is the card whose folded label sorts lowest.
            rows.getChildAt(0).requestFocus();
            return null;
        }
    }

}
