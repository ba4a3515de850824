package com.daldano.tv;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the shared selected set in step with the ticks of a multi-choice list: a tick adds the
 * chosen id, an untick removes it, and repeats change nothing because it is a set. The OK listener
 * later saves whatever the set holds.
 */
final class FolderAppCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    private final List choices;
    private final Set selected;

    FolderAppCheckListener(LinkedHashSet selected, ArrayList choices) {
        this.selected = selected;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which indexes choices, which is in the same order as the labels shown.
        Object choice = this.choices.get(which);
        if (isChecked) {
            this.selected.add((String) choice);
            return;
        }
        this.selected.remove(choice);
    }
}
