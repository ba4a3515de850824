/*
 * Looks up the first card in the activity's card list with a matching package and passes it to
 * decideCard with true unless its state is 4. It then refreshes the card states in the layout. An
 * unmatched package does nothing, and run always returns null.
 */
package com.daldano.tv;

public final class DecideCardStep implements CardFeature.Step {
    public final MainActivity activity;
    public final String pkg;
    public final android.widget.LinearLayout layout;

    public DecideCardStep(MainActivity activity, String pkg, android.widget.LinearLayout layout) {
        this.activity = activity;
        this.pkg = pkg;
        this.layout = layout;
    }

    @Override
    public final Object run() {
        MainActivity m = this.activity;
        String want = this.pkg;
        Cards.Card found = null;
        for (Cards.Card card : m.cards) {
            if (card.pkg.equals(want)) {
                found = card;
                break;
            }
        }
        if (found != null) {
            m.decideCard(found, found.state != 4);
            m.updateCardStates(this.layout);
        }
        return null;
    }
}
