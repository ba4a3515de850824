/*
 * Builds the child lock's quiz screen as a vertical stack: a row with the teacher picture and a
 * speech line, then a rounded card inside a height-capped ScrollView. Callers fill the card in
 * order, with context() adding the category label and question() adding the prompt, the answer
 * buttons and the optional parent button. A chosen answer is reported by its index through the
 * IntConsumer. The helpers action, text, shape and dp give every piece the same colours and sizes.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

public final class ChildQuizView extends LinearLayout {
    /**
     * Holds every view that context(), question() and parentButton() add; it sits inside the
     * ScrollView, so long content scrolls instead of pushing the teacher row off screen.
     */
    public final LinearLayout card;
    /**
     * The teacher's speech line; context() swaps its text for the retry line after a failed
     * attempt.
     */
    public final TextView line;

    public ChildQuizView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout hero = new LinearLayout(context);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        ImageView sprite = new ImageView(context);
        sprite.setImageResource(R.drawable.child_lock_teacher);
        hero.addView(sprite, new LayoutParams(dp(118), dp(116)));
        line = text(context.getString(R.string.child_lock_teacher_line), 23);
        hero.addView(line, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(24), dp(16), dp(24), dp(20));
        card.setBackground(shape(0xCB19262B, 22, 0x70D8F0DD, 1));
        ScrollView scrollable = new ScrollView(context) {
            // Caps the card's height so the teacher row above it stays on screen.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // The cap is 90% of the screen height minus the 116 dp sprite row, and never below
                // 120 dp; 1080 px at density 2 gives 972 − 232 = 740 px.
                int heroBudget = getResources().getDisplayMetrics().heightPixels * 9 / 10;
                int cap = Math.max(dp(120), heroBudget - dp(116));
                // Under an exact or at-most parent spec the smaller size wins; an unspecified spec
                // leaves the screen-based cap alone.
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    cap = Math.min(cap, MeasureSpec.getSize(heightSpec));
                }
                // AT_MOST lets a short card wrap its content, while a tall one stops at the cap
                // and scrolls.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
            }
        };
        scrollable.setClipToPadding(false);
        scrollable.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(scrollable, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final void context(int grade, int attempt, boolean words) {
        Context context = getContext();
        // Only the speech line changes on retries; attempt 0 keeps the greeting set in the
        // constructor.
        if (attempt > 0) line.setText(R.string.child_lock_retry_line);
        // Each call appends a new label to the card, so calling it twice shows two labels.
        TextView label = text(context.getString(R.string.child_lock_category,
                context.getString(words ? R.string.child_lock_words : R.string.child_lock_math),
                context.getString(R.string.child_lock_grade, grade)), 14);
        label.setTextColor(0xFFD8FA9A);
        card.addView(label);
    }

    public final void question(ChildQuestions.Question question, IntConsumer answer, Runnable parent) {
        int picture;
        // Only these exact picture keys map to drawables; any other prompt, including an unknown
        // picture key, leaves picture at 0 and is shown as text.
        switch (question.prompt()) {
        case "picture:cat": picture = R.drawable.child_picture_cat; break;
        case "picture:sun": picture = R.drawable.child_picture_sun; break;
        case "picture:fish": picture = R.drawable.child_picture_fish; break;
        case "picture:bread": picture = R.drawable.child_picture_bread; break;
        case "picture:tree": picture = R.drawable.child_picture_tree; break;
        case "picture:ball": picture = R.drawable.child_picture_ball; break;
        case "picture:book": picture = R.drawable.child_picture_book; break;
        case "picture:moon": picture = R.drawable.child_picture_moon; break;
        case "picture:dog": picture = R.drawable.child_picture_dog; break;
        case "picture:red": picture = R.drawable.child_picture_red; break;
        case "picture:blue": picture = R.drawable.child_picture_blue; break;
        case "picture:green": picture = R.drawable.child_picture_green; break;
        case "picture:chair": picture = R.drawable.child_picture_chair; break;
        case "picture:yellow": picture = R.drawable.child_picture_yellow; break;
        case "picture:apple": picture = R.drawable.child_picture_apple; break;
        case "picture:egg": picture = R.drawable.child_picture_egg; break;
        case "picture:umbrella": picture = R.drawable.child_picture_umbrella; break;
        default: picture = 0;
        }
        TextView prompt = text(getContext().getString(
                picture == 0 ? R.string.child_lock_choose : R.string.child_lock_picture),
                17);
        card.addView(prompt);
        if (picture == 0) {
            // Long prompts get a smaller font: a 26-character prompt is drawn at 23 sp, while "7 +
            // 5" is drawn at 39 sp.
            TextView title = text(question.prompt(), question.prompt().length() > 25 ? 23 : 39);
            title.setPadding(0, dp(4), 0, dp(12));
            card.addView(title);
        } else {
            ImageView image = new ImageView(getContext());
            image.setImageResource(picture);
            image.setContentDescription(getContext().getString(R.string.child_lock_picture));
            card.addView(image, new LayoutParams(dp(95), dp(72)));
        }
        Button first = null;
        boolean wide = false;
        // One option longer than 42 characters switches every button to 14 sp, three lines and 72
        // dp height, so all buttons share one size.
        for (String option : question.options()) wide |= option.length() > 42;
        LinearLayout row = null;
        for (int index = 0; index < question.options().size(); index++) {
            // Even indexes open a new row, so options pair up two per row; three options give rows
            // [0, 1] and [2], and the lone last button fills its row through its weight of 1.
            if (index % 2 == 0) {
                row = new LinearLayout(getContext());
                card.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button option = action(question.options().get(index));
            option.setTextSize(wide ? 14 : 19);
            option.setMaxLines(wide ? 3 : 2);
            // A final copy of the index lets each listener report its own position.
            final int answerIndex = index;
            option.setOnClickListener(view -> answer.accept(answerIndex));
            // Zero width with weight 1 splits each row evenly between its buttons.
            LayoutParams bounds = new LayoutParams(0, dp(wide ? 72 : 51), 1);
            bounds.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(option, bounds);
            if (first == null) first = option;
        }
        parentButton(parent);
        // Focus starts on the first answer, giving the D-pad a starting point; with no options no
        // button is focused.
        if (first != null) first.requestFocus();
    }

    public final void parentButton(Runnable parent) {
        // A null callback means no parent button is shown.
        if (parent == null) return;
        Button button = action(getContext().getString(R.string.child_lock_parent));
        button.setOnClickListener(view -> parent.run());
        card.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(43)));
    }

    public final Button action(String label) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(ColorStateList.valueOf(Color.WHITE));
        button.setTextSize(19);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(12), 0, dp(12), 0);
        // StateListDrawable uses the first state set that matches, so the focused shape must be
        // added before the empty catch-all set, or focus would never show.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                shape(0xFF3C503D, 11, 0xFFDBFF9C, 3));
        background.addState(new int[]{}, shape(0xFF2B383C, 11, 0xFF647875, 1));
        button.setBackground(background);
        return button;
    }

    public final TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setTextColor(0xFFF7FAF2);
        view.setTextSize(sp);
        view.setText(value);
        return view;
    }

    public final GradientDrawable shape(int color, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel; at density 1.5, 43 dp is 64.5 and becomes 65 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
